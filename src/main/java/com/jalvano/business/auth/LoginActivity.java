/*
 * Signs a vendor user in with email and password, then routes to the next screen based on the
 * server's reply. onCreate requests the Firebase instance token in the background and stores it in
 * the session; onLogin later reads it into the login request. onSuccess sends unverified phones to
 * VerifyOTPActivity and required password changes to ChangePasswordActivity. Otherwise it saves
 * the account and either closes (add-account flow) or fills the session and opens HomeActivity.
 * The P.from_add_account extra is carried into every route, so later screens know which flow they
 * belong to.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class LoginActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loadingDialog = new LoadingDialog(this, false);

        // Arabic is written right to left, so both inputs are right-aligned to match.
        if(App.getInstance().isLangArabic()) {
            ((EditText)findViewById(R.id.inputEmail)).setGravity(Gravity.RIGHT);
            ((EditText)findViewById(R.id.inputPassword)).setGravity(Gravity.RIGHT);
        }

        // Started here, before any submit, so that onLogin can read the token from the session
        // once this task has completed.
        getFCMToken();
    }

    public void onBack(View v) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Passes whatever email has been typed so far, even if it is empty or invalid, so
     * ForgotActivity can fill it in.
     */
    public void onForgot(View v) {
        String email = ((EditText) findViewById(R.id.inputEmail)).getText().toString();
        openActivity(new Intent(this, ForgotActivity.class).putExtra(P.email, email));
    }

    public void onLogin(View v) {
        String email = ((EditText) findViewById(R.id.inputEmail)).getText().toString();
        if (!H.validateEmail(email)) {
            H.showMessage(this, getString(R.string.errEmail));
            findViewById(R.id.inputEmail).requestFocus();
            return;
        }

        String pass = ((EditText) findViewById(R.id.inputPassword)).getText().toString();
        // Only a minimum length of 4 is enforced here: "abc" is rejected and "abcd" is sent.
        if (pass.length() < 4) {
            H.showMessage(this, getString(R.string.errPassword));
            findViewById(R.id.inputPassword).requestFocus();
            return;
        }

        Json request = S.getRequest();
        request.addString(P.email, email);
        request.addString(P.password, pass);
        request.addString(P.fcm_token, App.session.getString(P.fcm_token));

        Api.newApi(this, S.url_login)
                .addJson(request)
                .onAllEvent(this)
                .run("Login");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // A false status shows the server message and keeps the entered credentials for another
        // try.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message), getString(R.string.ok));
            return;
        }

        // The phone check comes first. A reply with is_mobile_verified 0 goes to OTP even when
        // change_password is 1, and that change_password value is forwarded with the other extras.
        if (response.getInt(P.is_mobile_verified) == 0) {
            Intent intent = new Intent(this, VerifyOTPActivity.class);
            intent.putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false));
            intent.putExtra(P.token, response.getString(P.token));
            intent.putExtra(P.vendor_business_id, response.getJson(P.data).getString(P.vendor_business_id));
            intent.putExtra(P.phone, response.getJson(P.data).getString(P.phone));
            intent.putExtra(P.user_name, response.getJson(P.data).getString(P.first_name));
            intent.putExtra(P.change_password, response.getInt(P.change_password));
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

            // Outside the add-account flow, this screen stays in the back stack under the next
            // one.
            if (getIntent().getBooleanExtra(P.from_add_account, false))
                finish();
            return;
        } else if (response.getInt(P.change_password) == 1) {
            Intent intent = new Intent(this, ChangePasswordActivity.class);
            intent.putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false));
            // The whole response is passed as a string; ChangePasswordActivity parses it back and
            // reads the token and the nested data object from it.
            intent.putExtra(P.data, response.toString());
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            if (getIntent().getBooleanExtra(P.from_add_account, false))
                finish();
            return;
        }

        // Reached only when the phone is verified and no password change is required.
        Json account = new Json();
        account.addString(P.token, response.getString(P.token));
        account.addString(P.vendor_business_id, response.getJson(P.data).getString(P.vendor_business_id));
        account.addString(P.user_id, response.getJson(P.data).getString(P.user_id));
        account.addJson(P.user_data, response.getJson(P.data));

        S.addAccount(account);
        S.setDefaultAccount(account);

        // In the add-account flow the new account is stored and made default, but the session
        // entries are not rewritten, and control returns to the screen that opened login.
        if (getIntent().getBooleanExtra(P.from_add_account, false)) {
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            finish();
        } else {

            App.session.addString(P.token, response.getString(P.token));
            App.session.addString(P.vendor_business_id, response.getJson(P.data).getString(P.vendor_business_id));
            App.session.addString(P.user_id, response.getJson(P.data).getString(P.user_id));
            App.session.addJson(P.user_data, response.getJson(P.data));

            Intent intent = new Intent(this, HomeActivity.class);
            // Clearing the task removes login and the screens before it, so Back from home exits
            // instead of returning here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }


    /**
     * Asks Firebase for the instance ID asynchronously. On failure the exception goes to H.log and
     * the session's P.fcm_token entry is not touched.
     */
    private void getFCMToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(
                new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            H.log("fcm getInstanceId failed", task.getException().toString());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        H.log("FCM Token", token);
                        App.session.addString(P.fcm_token, token);
                    }
                });
    }
}
