/*
 * Collects bank details as the last sign-up step, then sends the whole form and signs the user in.
 * onCreate parses the earlier form from the intent and requests the bank names through the helper
 * Api, whose callbacks onLoading, onSuccess(Json) and onError() fill the spinner or report
 * failure. onSubmit checks the conditions checkbox, adds the bank key, beneficiary name and IBAN
 * to the form, and calls submitForm. submitForm posts the form as multipart data with OkHttp and
 * hands the reply to the private onSuccess(String) on the main thread. On success the token and
 * user data go into App.session and HomeActivity starts in a new task.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatSpinner;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class SignUpBankActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    private static final String TAG = "SignUpBankActivity";
    private Json form;
    private LoadingDialog loadingDialog;
    private AppCompatSpinner spinnerBank;
    /**
     * Bank entries from the server: P.key is sent and P.value is shown. It is empty until the load
     * succeeds, so until then only the placeholder can be picked.
     */
    private JsonList banks = new JsonList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_bank);
        // The P.data extra holds the sign-up form of the earlier steps, which onSubmit completes
        // and sends. Without it the screen closes.
        try {
            form = new Json(getIntent().getStringExtra(P.data));
        } catch (Exception e) {
            finishActivity();
            return;
        }
        loadingDialog = new LoadingDialog(this, false);
        // bank_names list
        spinnerBank = findViewById(R.id.spinnerBank);
        // A placeholder-only adapter lets the spinner show a prompt while the bank list loads;
        // onSuccess(Json) replaces it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_business, R.id.title);
        adapter.setDropDownViewResource(R.layout.spinner_item_select);
        adapter.add(getString(R.string.select_bank_name));
        spinnerBank.setAdapter(adapter);

        load();
    }

    private void load() {
        // The reply arrives through this class's OnAllApiEventListener methods, not a return
        // value.
        Json request = S.getRequest();
        Api.newApi(this, S.url_bank_names)
                .addJson(request)
                .onAllEvent(this)
                .run("Bank name");
    }

    /**
     * Closes with plain finish and the shared slide animation; the form is not sent.
     */
    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onForgot(View view) {
        startActivity(new Intent(this, ForgotActivity.class));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onSubmit(View view) {
        // An unchecked box only shows a message, and the form is left unchanged.
        if (!((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
            H.showMessage(this, getString(R.string.you_must_accept_the_conditions));
            return;
        }
        // Position 0 is the placeholder, so the list index is position - 1. For example, spinner
        // position 3 maps to banks.get(2). With no real choice, an empty bank name is sent.
        String bankName =spinnerBank.getSelectedItemPosition() > 0 ?
                        banks.get(spinnerBank.getSelectedItemPosition() - 1).getString(P.key)
                        : "";
        // Beneficiary name and IBAN are taken as typed, with no check for empty input.
        String beneficiaryName = ((EditText) findViewById(R.id.etBeneficiaryName)).getText().toString();
        String iban = ((EditText) findViewById(R.id.etIBAN)).getText().toString();

        // add to form
        form.addString(P.bank_name, bankName);
        form.addString(P.benificiary_name, beneficiaryName);
        form.addString(P.iban_type, iban);

        // The bank fields are added to form before submitForm, because submitForm reads them back
        // from form.
        submitForm();
    }

    private void submitForm() {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Session and device values come from App and S, not from the form.
        multipartBody.addFormDataPart(P.fcm_token, App.session.getString(P.fcm_token));
        multipartBody.addFormDataPart("token", S.getToken());
        multipartBody.addFormDataPart("device_code", App.device_id);
        multipartBody.addFormDataPart("lang", App.getInstance().getLang());
        MediaType MEDIA_TYPE_ALL = MediaType.parse("*/*");

        multipartBody.addFormDataPart(P.first_name, form.getString(P.first_name));
        multipartBody.addFormDataPart(P.last_name, form.getString(P.last_name));
        multipartBody.addFormDataPart(P.email, form.getString(P.email));
        multipartBody.addFormDataPart(P.password, form.getString(P.password));
        multipartBody.addFormDataPart(P.confirm_password, form.getString(P.confirm_password));
        multipartBody.addFormDataPart(P.business_name, form.getString(P.business_name));
        multipartBody.addFormDataPart(P.business_phone, form.getString(P.business_phone));
        multipartBody.addFormDataPart(P.business_email, form.getString(P.business_email));
        multipartBody.addFormDataPart(P.business_type, form.getString(P.business_type));
        // These three values were written into form by onSubmit just before this call.
        multipartBody.addFormDataPart(P.bank_name, form.getString(P.bank_name));
        multipartBody.addFormDataPart(P.benificiary_name, form.getString(P.benificiary_name));
        multipartBody.addFormDataPart(P.iban_type, form.getString(P.iban_type));
        // There is no empty check here: any profile_image that cannot form a file URI throws and
        // is only logged, and the request goes without a photo part.
        try {
            final File inFile = new File(URI.create(form.getString(P.profile_image)));
            multipartBody.addFormDataPart(P.photo, inFile.getName(), RequestBody.create(MEDIA_TYPE_ALL, new File(URI.create(form.getString(P.profile_image)))));
        } catch (Exception e) {
            H.log(TAG, "File error for " + form.getString(P.profile_image) + "\n" + e.toString());
        }


        Request request = new Request.Builder()
                .url(S.url_sign_up)
                .post(multipartBody.build())
                .build();

        // Shown before enqueue and hidden in both callbacks, so it covers the whole request.
        loadingDialog.setVisibility(true);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                loadingDialog.setVisibility(false);
                H.log(TAG, "onFailure: " + call + "\n" + e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.setVisibility(false);
                // Read off the main thread, since the body can be consumed only once. Any HTTP
                // status reaches onSuccess(String); only the JSON status field decides success.
                final String body = response.body().string();
                H.log(TAG, "Response Data: " + body);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(body);
                    }
                });
            }
        });
    }


    private void onError(String message) {
        MessageBox.showOkDialog(this, getString(R.string.failed), message);
    }

    /**
     * Handles the multipart sign-up reply. It is separate from the Api callback onSuccess(Json),
     * which handles the bank list.
     */
    private void onSuccess(String responseText) {
        Json resp;
        try {
            H.log("lend= " + responseText.length(), responseText);
            resp = new Json(responseText);
        } catch (Exception e) {
            MessageBox.showOkDialog(this, getString(R.string.failed), "Invalid JSON format.");
            return;
        }

        if (!resp.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), resp.getString(P.message));
            return;
        }
        // Token, ids and the whole data object are saved in the session before HomeActivity is
        // started directly, with no OTP step in this path.
        App.session.addString(P.token, resp.getString(P.token));
        App.session.addString(P.vendor_business_id, resp.getJson(P.data).getString(P.vendor_business_id));
        App.session.addString(P.user_id, resp.getJson(P.data).getString(P.user_id));
        App.session.addJson(P.user_data, resp.getJson(P.data));

        Intent intent = new Intent(this, HomeActivity.class );
        // Starts a new, cleared task, which also removes this screen and the earlier sign-up
        // screens from the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    public void onLoading(boolean isLoading) {
        // The Api helper reports when a request starts and ends, and the dialog follows that
        // state.
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // A false status shows the message and leaves the placeholder-only spinner in place.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message));
            return;
        }

        // The adapter is rebuilt with the placeholder first so that position - 1 in onSubmit lines
        // up with banks. For example, with two banks, position 0 is the placeholder, 1 is banks[0]
        // and 2 is banks[1].
        banks = response.getJsonList("bank_name");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_business, R.id.title);
        adapter.setDropDownViewResource(R.layout.spinner_item_select);
        adapter.add(getString(R.string.select_bank_name));
        for (Json bank : banks) {
            adapter.add(bank.getString(P.value));
        }
        spinnerBank.setAdapter(adapter);
    }

    @Override
    public void onError() {
        // After a failed bank-list request the spinner keeps only the placeholder, so a submit
        // would send an empty bank name.
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    public void onSkip(View view) {
        // Leaves this step without adding bank data or sending the form.
        finishActivity();
    }
}
