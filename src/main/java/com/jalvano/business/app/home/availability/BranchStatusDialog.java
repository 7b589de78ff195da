/*
 * Shows a bottom sheet with available, busy and cancel buttons and reports the choice as a status
 * string through the listener. The sheet then dismisses itself whichever button was pressed.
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

public class BranchStatusDialog extends Dialog implements View.OnClickListener {

    public interface OnAvailabilityStatusChangeListener {
        void onStatusChanged(String status);
    }

    private OnAvailabilityStatusChangeListener listener;

    public BranchStatusDialog(Context context, OnAvailabilityStatusChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.listener = listener;
        setContentView(R.layout.dialog_branch_availability_status);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btnAvailable).setOnClickListener(this);
        findViewById(R.id.btnBusy).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    /**
     * Available sends "1" and busy sends "0"; cancel sends nothing and only closes the sheet.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnAvailable) {
            listener.onStatusChanged("1");
        } else if (v.getId() == R.id.btnBusy) {
            listener.onStatusChanged("0");
        }

        // Reached on every click, so the sheet closes after the listener has run.
        dismiss();
    }
}
