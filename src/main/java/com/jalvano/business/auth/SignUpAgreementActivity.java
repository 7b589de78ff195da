/*
 * Submits the finished vendor sign-up to the server and sends the user on to OTP verification.
 * onCreate parses the form JSON from the launching intent and closes the screen if it cannot.
 * onNext checks the acceptance switch, then calls submitForm, which builds a multipart request
 * from session values, device values and the parsed form, and enqueues it with OkHttp. The network
 * callbacks run off the main thread and pass their result to onError or onSuccess through
 * runOnUiThread. onSuccess parses the reply and either shows the server message or opens
 * VerifyOTPActivity.
 */
package com.jalvano.business.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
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

/**
 * Final sign-up step. It receives the collected form as a JSON string in the P.data extra, posts
 * it as a multipart form to S.url_sign_up with the T&C switch as the gate, and on success moves
 * on to OTP verification.
 */
public class SignUpAgreementActivity extends MyBaseActivity {

    /**
     * Sign-up form built by the earlier screens; submitForm reads every form field from it, so it
     * must be parsed before onNext can run.
     */
    private Json data;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up_agreement);

        // If the extra cannot be parsed, the screen closes and returns before loadingDialog is
        // created.
        try {
            data = new Json(getIntent().getStringExtra(P.data));
        } catch (Exception e) {
            finishActivity();
            return;
        }

        loadingDialog = new LoadingDialog(this, false);
    }

    public void onBack(View view) {
        finishActivity();
    }

    public void onNext(View view) {
        // An unchecked switch only shows a message, and nothing is sent.
        if (!((SwitchCompat) findViewById(R.id.btnAccept)).isChecked()) {
            H.showMessage(this, getString(R.string.err_pls_accept_tnc));
            return;
        }

        submitForm();
    }


    private void submitForm() {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder multipartBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // These identifying values come from the session and App, not from the form, so they
        // reflect this device at send time.
        multipartBody.addFormDataPart(P.fcm_token, App.session.getString(P.fcm_token));
        multipartBody.addFormDataPart("token", S.token);
        multipartBody.addFormDataPart("device_code", App.device_id);
        multipartBody.addFormDataPart("lang", App.getInstance().getLang());
        multipartBody.addFormDataPart(P.device_type, data.getString(P.device_type));

        // Wildcard media type used only for the optional photo part below.
        MediaType MEDIA_TYPE_ALL = MediaType.parse("*/*");

        multipartBody.addFormDataPart(P.first_name, data.getString(P.first_name));
        multipartBody.addFormDataPart(P.last_name, data.getString(P.last_name));
        multipartBody.addFormDataPart(P.email, data.getString(P.email));
        multipartBody.addFormDataPart(P.gender, data.getString(P.gender));
        multipartBody.addFormDataPart(P.personal_number, data.getString(P.personal_number));
        multipartBody.addFormDataPart(P.password, data.getString(P.password));
        multipartBody.addFormDataPart(P.confirm_password, data.getString(P.confirm_password));
        multipartBody.addFormDataPart(P.business_name, data.getString(P.business_name));
        multipartBody.addFormDataPart(P.business_name_ar, data.getString(P.business_name_ar));
        multipartBody.addFormDataPart(P.business_desc, data.getString(P.business_desc));
        multipartBody.addFormDataPart(P.business_phone, data.getString(P.business_phone));
        multipartBody.addFormDataPart(P.business_email, data.getString(P.business_email));
        multipartBody.addFormDataPart(P.business_type, data.getString(P.business_type));
        multipartBody.addFormDataPart(P.signing_as, data.getString(P.signing_as));
        multipartBody.addFormDataPart(P.bank_name, data.getString(P.bank_name));
        multipartBody.addFormDataPart(P.benificiary_name, data.getString(P.benificiary_name));
        multipartBody.addFormDataPart(P.iban_type, data.getString(P.iban_type));
        // An empty profile_image means no photo part is added. A string that is not a valid file
        // URI makes URI.create or File throw; that is logged and the form is still sent without a
        // photo.
        try {
            if (!data.getString(P.profile_image).isEmpty()) {
                final File inFile = new File(URI.create(data.getString(P.profile_image)));
                multipartBody.addFormDataPart(P.photo, inFile.getName(), RequestBody.create(MEDIA_TYPE_ALL, new File(URI.create(data.getString(P.profile_image)))));
            }
        } catch (Exception e) {
            H.log(getLocalClassName(), "File error for " + data.getString(P.profile_image) + "\n" + e.toString());
        }
        Request request = new Request.Builder()
                .url(S.url_sign_up)
                .post(multipartBody.build())
                .build();

        // Shown just before enqueue and hidden in both callbacks, so it stays up for the whole
        // request.
        loadingDialog.setVisibility(true);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // Runs on OkHttp's background thread, so only the dialog change happens here and
                // the message dialog is posted to the main thread.
                loadingDialog.setVisibility(false);
                H.log(getLocalClassName(), "onFailure: " + call + "\n" + e);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(e.toString());
                    }
                });
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.setVisibility(false);
                // The body is read here, off the main thread, because an OkHttp response body can
                // be consumed only once. Any HTTP status reaches onSuccess; success is decided
                // only by the JSON status field.
                final String body =  response.body().string();
                H.log(getLocalClassName(), "Response Data: " + body);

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
     * Parses the reply on the main thread; a body that is not JSON shows a generic error and
     * stops.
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

        // A false status shows the server's message and keeps the user on this screen to try
        // again.
        if (!resp.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), resp.getString(P.message));
            return;
        }
        Intent intent = new Intent(this, VerifyOTPActivity.class);
        // The add-account flag is forwarded unchanged. Without it, the OTP screen starts in a new,
        // cleared task so back cannot return to the sign-up screens; with it, the current stack is
        // kept.
        intent.putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false));
        if (!getIntent().getBooleanExtra(P.from_add_account, false))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(P.token, resp.getString(P.token));
        intent.putExtra(P.from_signup, true);
        // Expects a data object in the reply holding vendor_business_id, phone and first_name.
        intent.putExtra(P.vendor_business_id, resp.getJson(P.data).getString(P.vendor_business_id));
        intent.putExtra(P.phone, resp.getJson(P.data).getString(P.phone));
        intent.putExtra(P.user_name, resp.getJson(P.data).getString(P.first_name));
        openActivity(intent);
        // RESULT_OK tells the calling screen that sign-up finished, and this screen then closes.
        setResult(RESULT_OK);
        finishActivity();

    }
}
