/*
 * First step of vendor sign-up: collects personal details, checks them on the device, asks the
 * server whether the email can be used, then hands everything to SignUpBusiness1Activity. onNext
 * validates the fields in screen order, stores them in data and calls validateEmail. onSuccess
 * handles the only Api reply this screen receives and opens the next step with data as a string.
 * onActivityResult ticks the terms box when TACActivity returns OK (request 123) and closes this
 * screen with OK when the business step returns OK (request 101). The Firebase token is fetched in
 * onCreate and read from the session in onNext.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;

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
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class SignUpActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private LoadingDialog loadingDialog;
    private AppCompatSpinner gender;
    /**
     * Holds the sign-up fields built in onNext; it is replaced on each attempt and forwarded only
     * after the email check succeeds.
     */
    private Json data = new Json();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        loadingDialog = new LoadingDialog(this, false);

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_business, R.id.title, getResources().getStringArray(R.array.array_gender));
        genderAdapter.setDropDownViewResource(R.layout.spinner_item_select);
        gender = findViewById(R.id.inputGender);
        gender.setAdapter(genderAdapter);

        getFCMToken();
    }

    public void onBack(View v) {
        finishActivity();
    }

    public void onForgot(View v) {
        openActivity(new Intent(this, ForgotActivity.class));
    }

    /**
     * Checks stop at the first failure, which calls H.showMessage, focuses that field (except for
     * the terms box) and sends nothing.
     */
    public void onNext(View v) {
        String firstName = ((EditText) findViewById(R.id.etFirstName)).getText().toString();
        if (firstName.isEmpty()) {
            H.showMessage(this, getString(R.string.errFName));
            findViewById(R.id.etFirstName).requestFocus();
            return;
        }

        String lastName = ((EditText) findViewById(R.id.etLastName)).getText().toString();
        if (lastName.isEmpty()) {
            H.showMessage(this, getString(R.string.errLName));
            findViewById(R.id.etLastName).requestFocus();
            return;
        }

        String email = ((EditText) findViewById(R.id.etEmail)).getText().toString();
        if (!H.validateEmail(email)) {
            H.showMessage(this, getString(R.string.errEmail));
            findViewById(R.id.etEmail).requestFocus();
            return;
        }

        String phoneNo = ((EditText) findViewById(R.id.etPhoneNo)).getText().toString();
        // Only the length is checked: "1234567" fails and "12345678" passes.
        if (phoneNo.length() < 8) {
            H.showMessage(this, getString(R.string.errMobile));
            findViewById(R.id.etPhoneNo).requestFocus();
            return;
        }

        String password = ((EditText) findViewById(R.id.etPassword)).getText().toString();
        // Needs at least 3 characters, including both a digit and an English letter: "ab1" passes,
        // while "abc" and "a1" fail.
        if ((password.length() < 3) || !validateAlphaNum(password)) {
            H.showMessage(this, getString(R.string.errPassword));
            findViewById(R.id.etPassword).requestFocus();
            return;
        }

        if (!((CheckBox) findViewById(R.id.checkboxTnc)).isChecked()) {
            H.showMessage(this, getString(R.string.errAgreeTitle));
            return;
        }

        data = S.getRequest();
        // Read at this moment, so it carries whatever getFCMToken has stored in the session so
        // far.
        data.addString(P.fcm_token, App.session.getString(P.fcm_token));
        data.addString(P.first_name, firstName);
        data.addString(P.last_name, lastName);
        data.addString(P.email, email);
        data.addString(P.personal_number, phoneNo);
        // Sends the spinner index, for example "0" for the first entry of array_gender, not its
        // label.
        data.addString(P.gender, gender.getSelectedItemPosition() + "");
        data.addString(P.password, password);
        // confirm_password repeats password because this form has only one password field.
        data.addString(P.confirm_password, password);

        // The collected data moves on only after this server check succeeds, in onSuccess.
        validateEmail(email);
    }

    /**
     * Counts digits, then English letters (case-insensitive), in two passes. Only whether each
     * count is non-zero matters, so symbols and other scripts are allowed but add to neither
     * count.
     */
    private boolean validateAlphaNum(String password) {
        int digitCount = 0, letterCount = 0;
        for (int i = 0; i < password.length(); i++) {
            if ("0123456789".contains("" + password.charAt(i)))
                digitCount++;
        }

        for (int i = 0; i < password.length(); i++) {
            if ("qwertyuiopasdfghjklzxcvbnm".contains(("" + password.charAt(i)).toLowerCase()))
                letterCount++;
        }

        return digitCount != 0 && letterCount != 0;
    }

    private void validateEmail(String email) {
        Json request = S.getRequest();
        request.addString(P.token, S.token);
        request.addString(P.email, email);

        Api.newApi(this, S.url_validate_email)
                .addJson(request)
                .onAllEvent(this)
                .run("Validate Email");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // A failed check shows the server message and leaves the form as entered.
        if (!response.getBoolean(P.status)) {
            H.showMessage(this, response.getString(P.message));
            return;
        }

        // Request code 101 lets onActivityResult close this screen once the business step
        // completes.
        openActivity(new Intent(this, SignUpBusiness1Activity.class)
                .putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false))
                .putExtra(P.data, data.toString()), 101);
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }


    /**
     * Same token fetch as on the login screen: a failed task only logs, and the session's token is
     * left unchanged.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 123 is TACActivity's result: accepting the terms there ticks the box here.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            ((CheckBox) findViewById(R.id.checkboxTnc)).setChecked(true);
        }
        // The OK from the business step is passed up to whichever screen opened sign-up, and then
        // this screen closes.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finishActivity();
        }
    }

    public void onTnc(View v) {
        openActivity(new Intent(this, TACActivity.class), 123);
    }
}
