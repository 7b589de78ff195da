/*
 * Sets a new password for an account whose login reply required a change, then signs that account
 * in. onCreate parses the login response, passed as the P.data extra, into data. onSubmit checks
 * the two fields and posts them with the token and vendor_business_id taken from that response.
 * onSuccess, called back by Api, stores the account and then either closes in the add-account flow
 * or makes it the session account and opens HomeActivity.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

public class ChangePasswordActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private LoadingDialog loadingDialog;
    /**
     * Login response parsed in onCreate: the token sits at its top level, and vendor_business_id,
     * user_id and the user record sit under its nested P.data object. Both onSubmit and onSuccess
     * read from it.
     */
    private Json data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        loadingDialog = new LoadingDialog(this, false);

        try {
            data = new Json(getIntent().getStringExtra(P.data));
        } catch (Exception e) {
            e.printStackTrace();
            // An unparsable or missing extra leaves an empty Json so the screen still opens; the
            // later lookups then run against that empty object.
            data = new Json();
        }
        ((EditText)findViewById(R.id.inputNewPassword)).setHint(getString(R.string.new_password)+"*");
        ((EditText)findViewById(R.id.inputNewPassword1)).setHint(getString(R.string.confirm_new_pass)+"*");

    }

    public void onSubmit(View v) {
        String newPass = ((EditText) findViewById(R.id.inputNewPassword)).getText().toString();
        String confirmNewPass = ((EditText) findViewById(R.id.inputNewPassword1)).getText().toString();
        // Only emptiness and equality are checked on this screen; for example "abc" typed into
        // both fields passes, and no length or content rule is applied here.
        if (newPass.isEmpty()) {
            H.showMessage(this, getString(R.string.please_enter_new_password));
            findViewById(R.id.inputNewPassword).requestFocus();
            return;
        }
        if (!newPass.equals(confirmNewPass)) {
            H.showMessage(this, getString(R.string.please_enter_same_new_password));
            findViewById(R.id.inputNewPassword1).requestFocus();
            return;
        }

        Json request = S.getRequest();
        request.addString(P.token, data.getString(P.token));
        request.addString(P.vendor_business_id, data.getJson(P.data).getString(P.vendor_business_id));
        request.addString("new_password", newPass);
        request.addString("confirm_new_password", confirmNewPass);

        // The reply arrives in onSuccess or onError, and onLoading shows and hides the dialog
        // around the call.
        Api.newApi(this, S.url_set_password)
                .addJson(request)
                .onAllEvent(this)
                .run("change password");
    }

    @Override
    public void onSuccess(Json response) {
        // A false status keeps the user on this screen with the server's message, so they can try
        // another password.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message));
            return;
        }

        // The stored account reuses the token and user data from the original login response, not
        // anything from the set-password reply.
        Json account = new Json();
        account.addString(P.token, data.getString(P.token));
        account.addString(P.vendor_business_id, data.getJson(P.data).getString(P.vendor_business_id));
        account.addString(P.user_id, data.getJson(P.data).getString(P.user_id));
        account.addJson(P.user_data, data.getJson(P.data));

        S.addAccount(account);

        // In the add-account flow the current session entries are left as they are and the screen
        // simply closes.
        if (getIntent().getBooleanExtra(P.from_add_account, false)) {
            finishActivity();
        } else {
            App.session.addString(P.token, data.getString(P.token));
            App.session.addString(P.vendor_business_id, data.getJson(P.data).getString(P.vendor_business_id));
            App.session.addString(P.user_id, data.getJson(P.data).getString(P.user_id));
            App.session.addJson(P.user_data, data.getJson(P.data));

            Intent intent = new Intent(this, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the login screens, so Back from home does
            // not return to them.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            openActivity(intent);

            finish();
        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }
}
