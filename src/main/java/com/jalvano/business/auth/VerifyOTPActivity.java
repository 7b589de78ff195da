/*
 * Reads the token, business id, phone and name from the intent, shows the name and phone, and
 * sends the entered code along with the token and business id. A successful answer either goes on,
 * as a raw string, to ChangePasswordActivity, or is stored as an account and made the default. In
 * add-account mode the screen then returns RESULT_OK to its caller; otherwise it writes the login
 * into the session and restarts at Home. A number change goes through RequestOTPActivity for a
 * result, which replaces the shown phone.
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
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

/**
 * Checks the code sent by SMS after login or sign-up. The server answers with the full login, which
 * is then saved the same way LoginActivity saves it, or handed to ChangePasswordActivity.
 */
public class VerifyOTPActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    /**
     * Matched only in onActivityResult, to pick out the number-change result.
     */
    private static final int REQUEST_CHANGE_NUMBER = 102;

    private LoadingDialog loadingDialog;
    private String token = "";
    private String vendorId = "";
    private String phone = "";
    private String name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);
        loadingDialog = new LoadingDialog(this, false);

        // Each extra passes through S.formatNull before use, and the fields start as empty
        // strings.
        token = S.formatNull(getIntent().getStringExtra(P.token));
        vendorId = S.formatNull(getIntent().getStringExtra(P.vendor_business_id));
        phone = S.formatNull(getIntent().getStringExtra(P.phone));
        name = S.formatNull(getIntent().getStringExtra(P.user_name));

        ((TextView) findViewById(R.id.userName)).setText(name);
        ((TextView) findViewById(R.id.phone)).setText(phone);
    }

    public void onBack(View v) {
        finishActivity();
    }

    public void onVerify(View v) {
        String otp = ((EditText) findViewById(R.id.inputOTP)).getText().toString().trim();
        // An empty code, after trimming, is never sent; the field gets focus for another try.
        if (otp.isEmpty()) {
            H.showMessage(this, getString(R.string.auth_err_otp));
            findViewById(R.id.inputOTP).requestFocus();
            return;
        }

        Json request = S.getRequest();
        request.addString(P.token, token);
        request.addString(P.vendor_business_id, vendorId);
        request.addString("otp", otp);

        Api.newApi(this, S.url_verify_otp)
                .addJson(request)
                .onAllEvent(this)
                .run("verify otp");
    }

    /**
     * RequestOTPActivity needs all four values; it sends a new code and returns the number used.
     */
    public void onChangeNumber(View v) {
        openActivity(new Intent(this, RequestOTPActivity.class)
                .putExtra(P.token, token)
                .putExtra(P.vendor_business_id, vendorId)
                .putExtra(P.phone, phone)
                .putExtra(P.user_name, name), REQUEST_CHANGE_NUMBER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without data is ignored. On success the old code is cleared, since it was sent
        // for the previous number.
        if (requestCode == REQUEST_CHANGE_NUMBER && resultCode == RESULT_OK && data != null) {
            phone = S.formatNull(data.getStringExtra(P.phone));
            ((TextView) findViewById(R.id.phone)).setText(phone);
            ((EditText) findViewById(R.id.inputOTP)).setText("");
        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // A refused code shows the server's message and keeps this screen open for another try.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message));
            return;
        }

        // Taken from this screen's own intent and handed on to ChangePasswordActivity, so that
        // screen knows the mode as well.
        boolean addAccount = getIntent().getBooleanExtra(P.from_add_account, false);

        // A password change asked for at login still has to happen after the code is accepted.
        if (response.getInt(P.change_password) == 1 || getIntent().getIntExtra(P.change_password, 0) == 1) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.putExtra(P.from_add_account, addAccount);
            intent.putExtra(P.data, response.toString());
            openActivity(intent);
            // This screen closes, so Back from the password screen does not come back to code
            // entry.
            finish();
            return;
        }

        // The token comes from the top level of the response, while both ids and the user data
        // come from its data object.
        Json account = new Json();
        account.addString(P.token, response.getString(P.token));
        account.addString(P.vendor_business_id, response.getJson(P.data).getString(P.vendor_business_id));
        account.addString(P.user_id, response.getJson(P.data).getString(P.user_id));
        account.addJson(P.user_data, response.getJson(P.data));

        // The account is added and made the default in both modes.
        S.addAccount(account);
        S.setDefaultAccount(account);

        // In add-account mode the session token and ids are not written here; the caller gets
        // RESULT_OK instead.
        if (addAccount) {
            setResult(RESULT_OK);
            finishActivity();
        } else {
            // Only the normal login path writes the token, ids and user data into the session
            // before Home starts.
            App.session.addString(P.token, response.getString(P.token));
            App.session.addString(P.vendor_business_id, response.getJson(P.data).getString(P.vendor_business_id));
            App.session.addString(P.user_id, response.getJson(P.data).getString(P.user_id));
            App.session.addJson(P.user_data, response.getJson(P.data));

            // CLEAR_TASK also removes the login screen left below this one.
            Intent intent = new Intent(this, HomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }
}
