/*
 * Bottom sheet for choosing which service type of bills to list. Each option sends one of
 * BillsActivity's service type codes to the listener, and the dialog then dismisses. Cancel
 * dismisses without a callback. The e-store and API options appear only when S.enable_api is 1.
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
import com.jalvano.business.common.S;

public class FilterBillsDialog extends Dialog implements View.OnClickListener {
    private OnBillsTypeClickListener listener;
    public FilterBillsDialog(Context context, OnBillsTypeClickListener listener){
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_filter_bills);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);
        // Visibility is read only here in the constructor, so a later change to S.enable_api does
        // not show in a dialog that already exists.
        findViewById(R.id.btnEStore).setVisibility(S.enable_api == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnEStoreLine).setVisibility(S.enable_api == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnApi).setVisibility(S.enable_api == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnApiLine).setVisibility(S.enable_api == 1 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnAllBills).setOnClickListener(this);
        findViewById(R.id.btnInvoice).setOnClickListener(this);
        findViewById(R.id.btnWebLink).setOnClickListener(this);
        findViewById(R.id.btnEStore).setOnClickListener(this);
        findViewById(R.id.btnApi).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        if(view.getId() == R.id.btnAllBills){
            // The codes are the strings "0" to "4" defined in BillsActivity.
            listener.onBillTypeChanged(BillsActivity.SERVICE_TYPE_ALL);
        }
        else if(view.getId() == R.id.btnInvoice){
            listener.onBillTypeChanged(BillsActivity.SERVICE_TYPE_INVOICE);
        }
        else if(view.getId() == R.id.btnWebLink){
            listener.onBillTypeChanged(BillsActivity.SERVICE_TYPE_WEBLINK);
        }
        else if(view.getId() == R.id.btnEStore){
            listener.onBillTypeChanged(BillsActivity.SERVICE_TYPE_ESTORE);
        }
        else if(view.getId() == R.id.btnApi){
            listener.onBillTypeChanged(BillsActivity.SERVICE_TYPE_API);
        }

        // Dismisses after every click, so cancel needs no branch of its own.
        dismiss();
    }

    public interface OnBillsTypeClickListener{
        public void onBillTypeChanged(String serviceType);
    }
}
