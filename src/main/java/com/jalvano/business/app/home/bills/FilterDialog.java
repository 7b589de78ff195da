/*
 * Lets the user pick a year and a month, and reports them as a "year-MM" string plus the
 * zero-based month index. The year spinner holds the current year and the two years before it.
 * Each year selection rebuilds the month spinner through setupMonth: the current year lists only
 * the months up to now, and any other year lists every month name. Apply sends both values to the
 * listener and closes the dialog, while Cancel only closes it.
 */
package com.jalvano.business.app.home.bills;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.annotation.NonNull;

import com.jalvano.business.R;

import java.util.Calendar;

public class FilterDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    public interface OnFilterChangeListener {
        void onFilterChanged(String date, int monthNum);
    }

    private OnFilterChangeListener listener;
    private Spinner spinnerMonth;
    private Spinner spinnerYear;
    private ArrayAdapter<String> adapterMonth;

    public FilterDialog(@NonNull Context context, OnFilterChangeListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_filter);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        spinnerMonth = findViewById(R.id.spinnerMonth);
        spinnerYear = findViewById(R.id.spinnerYear);

        // Years are added newest first, so position 0 is always the current year, which setupMonth
        // relies on. For current year Y the list reads Y, Y-1, Y-2.
        ArrayAdapter<String> adapterYear = new ArrayAdapter<>(context, R.layout.list_item_spinner_selected);
        int year  = Calendar.getInstance().get(Calendar.YEAR);
        adapterYear.add(year + "");
        adapterYear.add((year - 1) + "");
        adapterYear.add((year - 2) + "");
        adapterYear.setDropDownViewResource(R.layout.list_item_spinner_item);
        spinnerYear.setAdapter(adapterYear);
        spinnerYear.setOnItemSelectedListener(this);

        adapterMonth  = new ArrayAdapter<>(getContext(), R.layout.list_item_spinner_selected);
        adapterMonth.setDropDownViewResource(R.layout.list_item_spinner_item);
        spinnerMonth.setAdapter(adapterMonth);
        // This fills the month list before any selection callback runs. Just after setAdapter, the
        // year spinner is at position 0, so the current-year month list is built.
        setupMonth();
        findViewById(R.id.btnApply).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 0, 0,0)));
        // This later setLayout replaces the one made right after setContentView, so the window
        // fills the screen both ways behind the translucent backdrop.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnCancel) {
            dismiss();
        }
        else if (view.getId() == R.id.btnApply) {
            // The month index sent here is the raw spinner position, zero-based (the first month
            // is 0), while the string adds 1.
            listener.onFilterChanged(getSelectedYearMonth(), spinnerMonth.getSelectedItemPosition());
            dismiss();
        }
    }

    private String getSelectedYearMonth() {
        String year = spinnerYear.getSelectedItem() + "";
        int month = spinnerMonth.getSelectedItemPosition() + 1;
        // Months are padded to two digits: position 2 becomes month 3, giving "03", so year Y
        // yields "Y-03".
        String monthText = (month < 10) ? ("0" + month) : ("" + month);

        return year + "-" + monthText;
    }

    private void setupMonth() {
        adapterMonth.clear();
        int yearPosition = spinnerYear.getSelectedItemPosition();
        if (yearPosition == 0) {
            // current year: only months up to the current one
            int currentMonth = Calendar.getInstance().get(Calendar.MONTH);
            String[] monthNames = getContext().getResources().getStringArray(R.array.array_month);
            // Calendar.MONTH is zero-based and the bound is inclusive, so currentMonth + 1 names
            // are added. In the fourth month, indices 0 to 3 are added.
            for (int i = 0; i <= currentMonth; i++) {
                adapterMonth.add(monthNames[i]);
            }
        }
        else {
            String[] monthNames = getContext().getResources().getStringArray(R.array.array_month);
            for (String monthName: monthNames) {
                adapterMonth.add(monthName);
            }
        }
        adapterMonth.notifyDataSetChanged();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Only the year spinner has this listener, so any year selection, including the one the
        // spinner fires on first layout, rebuilds the month list.
        setupMonth();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
