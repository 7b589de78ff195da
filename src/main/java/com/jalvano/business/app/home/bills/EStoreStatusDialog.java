/*
 * Bottom sheet that moves an e-store order to preparing or out for delivery. The constructor hides
 * the option that matches the current status. A click on either option reports its status code to
 * the listener before dismissing, while cancel only dismisses.
 */
package com.jalvano.business.app.home.bills;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvano.business.R;

public class EStoreStatusDialog extends Dialog implements View.OnClickListener {

    private OnEStoreStatusChangeListener listener;

    public EStoreStatusDialog(Context context, OnEStoreStatusChangeListener listener, int status){
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_estore_status);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        // Status 1 hides out-for-delivery and status 2 hides preparing, each together with its
        // divider line; any other value shows both.
        findViewById(R.id.btnOutForDelivery).setVisibility(status == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnOutForDeliveryLine).setVisibility(status == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnPreparing).setVisibility(status == 2 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnPreparingLine).setVisibility(status == 2 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnPreparing).setOnClickListener(this);
        findViewById(R.id.btnOutForDelivery).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        if(view.getId() == R.id.btnPreparing){
            listener.onEStoreStatusChanged(BillsActivity.STATUS_PREPARING);
        }
        else if(view.getId() == R.id.btnOutForDelivery){
            listener.onEStoreStatusChanged(BillsActivity.STATUS_OUT_FOR_DELIVERY);
        }

        // Runs for every click, including cancel, which triggers no listener call.
        dismiss();
    }

    public interface OnEStoreStatusChangeListener{
        public void onEStoreStatusChanged(String status);
    }
}
