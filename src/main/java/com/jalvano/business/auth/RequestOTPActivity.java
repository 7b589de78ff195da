/*
 * Lets the user confirm or edit a phone number and ask the server to send a new OTP to it.
 * onCreate takes the token, vendor id, phone and name from intent extras and closes at once if any
 * of them is absent. onRequest posts them with the number as edited. After a successful reply and
 * the OK tap, the activity finishes with RESULT_OK and the number as the P.phone extra.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class RequestOTPActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private LoadingDialog loadingDialog;
    /**
     * onCreate replaces these empty initial values with the extras; a null extra ends the activity
     * before any request can use it.
     */
    private String token = "";
    private String vendorId = "";
    private String phone = "";
    private String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_otp);
        loadingDialog = new LoadingDialog(this, false);

        token = getIntent().getStringExtra(P.token);
        vendorId = getIntent().getStringExtra(P.vendor_business_id);
        phone = getIntent().getStringExtra(P.phone);
        name = getIntent().getStringExtra(P.user_name);
        if (token == null || vendorId == null || phone == null || name == null) {
            finish();
            return;
        }

        ((EditText) findViewById(R.id.inputMobile)).setText(phone);
        ((TextView) findViewById(R.id.userName)).setText(name);
    }

    public void onRequest(View v) {
        String enteredPhone = ((EditText) findViewById(R.id.inputMobile)).getText().toString();
        // Only the length is checked: 7 characters are rejected, and 8 or more are sent.
        if (enteredPhone.length() < 8) {
            H.showMessage(this, getString(R.string.please_enter_valid_phone));
            return;
        }

        Json request = S.getRequest();
        request.addString(P.token, token);
        request.addString(P.vendor_business_id, vendorId);
        request.addString(P.phone, enteredPhone);


        Api.newApi(this, S.url_resend_otp)
                .addJson(request)
                .onAllEvent(this)
                .run("request otp");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message));
            return;
        }

        // The caller's result is set only after the user taps OK in this dialog; leaving with Back
        // before that keeps the default canceled result.
        MessageBox.showOkDialog(this, getString(R.string.done), response.getString(P.message), new MessageBox.OnOkListener() {
            @Override
            public void onOk() {
                Intent result = new Intent();
                // Read from the field again at tap time, which holds the number that was just
                // sent.
                result.putExtra(P.phone, ((EditText)findViewById(R.id.inputMobile)).getText().toString());
                setResult(RESULT_OK, result);
                finish();
                overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            }
        });
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    public void onBack(View v) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }
}
