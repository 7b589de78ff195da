/*
 * Asks the server to start a password reset for an email address. onCreate fills in the address
 * when an email extra is given, as LoginActivity does. onSend checks the address format and posts
 * it. The Api callbacks show the server message in a dialog whatever the outcome, and the screen
 * stays open.
 */
package com.jalvano.business.auth;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class ForgotActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot);

        loadingDialog = new LoadingDialog(this, false);

        String email = getIntent().getStringExtra(P.email);
        // Without the extra, as when SignUpActivity opens this screen, the field starts blank.
        if (email != null) {
            ((EditText) findViewById(R.id.inputEmail)).setText(email);
        }
    }

    public void onBack(View v) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onSend(View v) {
        String email = ((EditText) findViewById(R.id.inputEmail)).getText().toString();
        if (!H.validateEmail(email)) {
            H.showMessage(this, getString(R.string.errEmail));
            findViewById(R.id.inputEmail).requestFocus();
            return;
        }

        Json request = S.getRequest();
        request.addString(P.email, email);

        Api.newApi(this, S.url_forgot_password)
                .addJson(request)
                .onAllEvent(this)
                .run("Forgot Password");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // Success and failure both show the response's message field; they differ only in the
        // dialog title.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message), getString(R.string.ok));
            return;
        }
        // The screen stays open after success; the user leaves through onBack.
        MessageBox.showOkDialog(this, getString(R.string.done), response.getString(P.message), getString(R.string.ok));
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork), getString(R.string.ok));
    }
}
