/*
 * Shows a bottom sheet of availability choices and reports the chosen one as a status code string
 * through the listener. Every click dismisses the sheet, and the cancel button reports nothing.
 */
package com.jalvano.business.app.home.availability;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvano.business.R;

public class AvailabilityStatusDialog extends Dialog implements View.OnClickListener {

    public interface OnAvailabilityStatusChangeListener {
        void onStatusChanged(String status);
    }

    private OnAvailabilityStatusChangeListener listener;

    public AvailabilityStatusDialog(Context context, OnAvailabilityStatusChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.listener = listener;
        setContentView(R.layout.dialog_availability_status);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btnAvailable).setOnClickListener(this);
        findViewById(R.id.btnUnavailable).setOnClickListener(this);
        findViewById(R.id.btnUnavailable1hr).setOnClickListener(this);
        findViewById(R.id.btnUnavailable2hr).setOnClickListener(this);
        findViewById(R.id.btnUnavailable4hr).setOnClickListener(this);
        findViewById(R.id.btnUnavailableNextDay).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

    }

    /**
     * Maps available to "1", unavailable to "0", and the 1 hr, 2 hr, 4 hr and next-day buttons to
     * "2" through "5" in that order. Any other view, such as cancel, sends no code.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAvailable) {
            listener.onStatusChanged("1");
        } else if (v.getId() == R.id.btnUnavailable) {
            listener.onStatusChanged("0");
        } else if (v.getId() == R.id.btnUnavailable1hr) {
            listener.onStatusChanged("2");
        } else if (v.getId() == R.id.btnUnavailable2hr) {
            listener.onStatusChanged("3");
        } else if (v.getId() == R.id.btnUnavailable4hr) {
            listener.onStatusChanged("4");
        } else if (v.getId() == R.id.btnUnavailableNextDay) {
            listener.onStatusChanged("5");
        }

        // Runs on every click, after any listener call, so the caller's work starts before the
        // sheet closes.
        dismiss();
    }
}
