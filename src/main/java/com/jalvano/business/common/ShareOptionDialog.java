package com.jalvano.business.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.jalvano.business.R;

/**
 * Asks how to send a payment link: 1 WhatsApp, 2 SMS. chatType 0 (one recipient) offers both;
 * chatType 1 (several recipients) offers SMS only, as a WhatsApp chat has one number. Cancel
 * closes it without calling the listener.
 */
public class ShareOptionDialog extends Dialog implements View.OnClickListener {

    public interface OnShareOptionListener {
        void onOptionChoose(int option);
    }

    private OnShareOptionListener listener;

    public ShareOptionDialog(Context context, int chatType, OnShareOptionListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.listener = listener;
        setContentView(R.layout.dialog_share_option);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(0, 0, 0, 0)));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.BOTTOM);

        findViewById(R.id.btnWhatsapp).setVisibility(chatType == 1 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnWhatsapp).setOnClickListener(this);
        findViewById(R.id.btnSms).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.btnWhatsapp) {
            listener.onOptionChoose(1);
        } else if (v.getId() == R.id.btnSms) {
            listener.onOptionChoose(2);
        }
    }
}
