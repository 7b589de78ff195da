/*
 * Lets the user pick a start and an end date with two platform date pickers, then hands both to a
 * listener as yyyy-MM-dd strings. Clicking either date field opens a DatePickerDialog. Its
 * callback stores the picked year, zero-based month and day in fields and writes a dd-MM-yyyy form
 * into that field. Apply checks that both dates were picked, builds the two strings from the
 * stored fields, calls the listener and dismisses. show() clears the fields and the text first, so
 * every opening starts with no dates chosen.
 */
package com.jalvano.business.app.home.bills;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.adoisstudio.helper.H;
import com.jalvano.business.R;

import java.util.Calendar;

public class AdvanceFilterDialog extends Dialog implements View.OnClickListener {
    /**
     * Receives the chosen range; set once in the constructor and called only from the Apply branch
     * of onClick.
     */
    private OnAdvanceFilterChangeListener listener;
    public AdvanceFilterDialog(Context context, OnAdvanceFilterChangeListener listener){
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_advance_filter);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
        // Clicking a date field opens the picker for it, routed through onClick.
        findViewById(R.id.inputStartDate).setOnClickListener(this);
        findViewById(R.id.inputEndDate).setOnClickListener(this);
    }

    @Override
    public void show() {
        // A year of 0 marks a date as not picked, and a picker never yields year 0, so Apply can
        // use startYear and endYear to tell whether each date was chosen.
        startYear = 0;
        startMonth = 0;
        startDay = 0;
        endYear = 0;
        endMonth = 0;
        endDay = 0;
        ((TextView)findViewById(R.id.inputStartDate)).setText("");
        ((TextView)findViewById(R.id.inputEndDate)).setText("");
        super.show();
    }

    /**
     * Picked date parts as the DatePicker reports them: months are zero-based, days are 1-based,
     * and a year of 0 means unset.
     */
    private int startYear = 0;
    private int startMonth = 0;
    private int startDay = 0;
    private int endYear = 0;
    private int endMonth = 0;
    private int endDay = 0;
    @Override
    public void onClick(View view){
        if(view.getId() == R.id.btnCancel){
            dismiss();
        } else if(view.getId() == R.id.btnApply){
            // Only the year is checked, because the picker callback sets year, month and day
            // together.
            if(startYear == 0) {
                H.showMessage(getContext(), getContext().getString(R.string.please_select_start_date));
            } else if(endYear == 0){
                H.showMessage(getContext(), getContext().getString(R.string.please_select_end_date));
            }
            else {
                String startDate = startYear + "";
                // The month is zero-based, so values below 9 are still one digit after adding 1
                // and need a leading zero: month 8 gives "09", month 9 gives "10".
                startDate += "-" + ((startMonth < 9) ? "0" : "") + (startMonth + 1);
                // The day is already 1-based, so padding is needed below 10: day 5 gives "05".
                startDate += "-" + ((startDay < 10) ? "0" : "") + (startDay);
                String endDate = endYear + "";
                endDate += "-" + ((endMonth < 9) ? "0" : "") + (endMonth + 1);
                endDate += "-" + ((endDay < 10) ? "0" : "") + (endDay);
                // The listener gets yyyy-MM-dd strings, in a different order from the dd-MM-yyyy
                // text shown in the fields.
                listener.onAdvanceFilterChanged(
                        startDate,
                        endDate
                );
                dismiss();
            }
        }
        else if(view.getId() == R.id.inputStartDate){
            selectStartDate();
        }
        else if(view.getId() == R.id.inputEndDate){
            selectEndDate();
        }
    }

    private void selectStartDate(){
        // The picker opens on today's date.
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // The raw parts are stored so Apply can rebuild the date in yyyy-MM-dd order.
                startDay = dayOfMonth;
                startMonth = month;
                startYear = year;

                // The display form is dd-MM-yyyy, with the same zero-padding rules as in onClick.
                String date = ((dayOfMonth < 10) ? "0" : "") + (dayOfMonth) + "-"
                        + ((month < 9) ? "0" : "") + (month + 1)  + "-"
                        + year;

                ((TextView)findViewById(R.id.inputStartDate)).setText(date);
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();

    }
    private void selectEndDate(){
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // Mirrors selectStartDate but fills the end fields and the end input.
                endDay = dayOfMonth;
                endMonth = month;
                endYear = year;

                String date = ((dayOfMonth < 10) ? "0" : "") + (dayOfMonth) + "-"
                        + ((month < 9) ? "0" : "") + (month + 1)  + "-"
                        + year;

                ((TextView)findViewById(R.id.inputEndDate)).setText(date);
            }
        },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        );
        datePickerDialog.show();
    }

    public interface OnAdvanceFilterChangeListener{
        public void onAdvanceFilterChanged(String startDate, String endDate);
    }

}
