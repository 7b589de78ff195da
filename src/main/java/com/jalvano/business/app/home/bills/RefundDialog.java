/*
 * Collects a refund amount and a message for a bill, and reports them with a refund type. The
 * amount field starts at the bill's balance amount. Every edit runs updateButton, which caps the
 * value at the balance and turns on the full-payment switch when the amount equals the bill's
 * amount. Confirm caps the amount again, picks type "1" or "2", passes the amount, type and
 * message to the listener, and closes the dialog.
 */
package com.jalvano.business.app.home.bills;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.jalvano.business.R;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

class RefundDialog extends Dialog implements TextWatcher {

    public interface OnRefundDialogListener {
        void onRefund(String amount, String type, String msg);
    }

    private OnRefundDialogListener listener;
    private Json bill;

    public RefundDialog(@NonNull Context context, Json bill, OnRefundDialogListener listener) {
        super(context);
        setCancelable(true);
        setContentView(R.layout.dialog_refund);

        this.listener = listener;
        // The bill is kept because updateButton and onRefund read balance_amount and amount on
        // every call.
        this.bill = bill;
        ((EditText) findViewById(R.id.inputAmount)).setText("" + bill.getDouble(P.balance_amount));

        ((TextView) findViewById(R.id.textBalanceAmout)).setText(S.formatKD("" + bill.getDouble(P.balance_amount)));
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onRefund(); }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { dismiss(); }
        });
        ((EditText) findViewById(R.id.inputAmount)).addTextChangedListener(this);
        // This first run comes before the switch listener is attached, so its setChecked call does
        // not trigger that listener.
        updateButton();
        ((SwitchCompat) findViewById(R.id.fullPayment)).setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Switching off a full amount sets it to 0, and the text watcher then updates the
                // switch again; a typed partial amount, which turns the switch off, stays. Switching
                // on leaves the amount unchanged.
                if (!isChecked && H.getDouble(((EditText) findViewById(R.id.inputAmount)).getText() + "") == bill.getDouble(P.amount))
                    ((EditText) findViewById(R.id.inputAmount)).setText("0");
            }
        });
        // A translucent dark backdrop, with the window stretched to fill the screen.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(50, 0, 0,0)));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void onRefund() {
        double amount = H.getDouble(((EditText) findViewById(R.id.inputAmount)).getText() + "");
        // Any input above the balance is capped: a balance of 5.0 with 8 typed gives 5.0.
        amount = amount > bill.getDouble(P.balance_amount) ? bill.getDouble(P.balance_amount) : amount;
        // "1" = full refund, "2" = partial refund
        String type = amount == bill.getDouble(P.amount) ? "1" : "2";
        String msg = ((EditText) findViewById(R.id.inputMessage)).getText() + "";

        // The amount is sent as Java's double text, so 5 becomes "5.0".
        listener.onRefund(amount + "", type, msg);
        dismiss();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

    @Override
    public void afterTextChanged(Editable editable) {
        // Every edit lands here, including the setText calls made by this class.
        updateButton();
    }

    /**
     * The switch compares the capped amount with the bill's amount, not its balance. With amount
     * 10 and balance 6, no entry can turn the switch on.
     */
    private void updateButton() {
        double amount = H.getDouble(((EditText) findViewById(R.id.inputAmount)).getText() + "");

        // Rewriting the field re-enters afterTextChanged, but that second pass sees an amount
        // equal to the balance and does not rewrite again. The cursor is then moved to the end of
        // the new text.
        if (amount > bill.getDouble(P.balance_amount)) {
            amount = bill.getDouble(P.balance_amount);
            ((EditText) findViewById(R.id.inputAmount)).setText(amount + "");
            ((EditText) findViewById(R.id.inputAmount)).setSelection(((EditText) findViewById(R.id.inputAmount)).getText().length());
        }
        ((SwitchCompat) findViewById(R.id.fullPayment)).setChecked(amount == bill.getDouble(P.amount));
    }
}
