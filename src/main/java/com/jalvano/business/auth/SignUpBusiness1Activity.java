/*
 * Collects the first business sign-up step: business name in two languages, phone, email, signer
 * type and an optional cropped logo, all added to the Json record passed in by the previous
 * screen. onNext checks the fields locally, then validateEmail asks the server whether the email
 * is acceptable. The Api callbacks onLoading, onSuccess(Json) and onError drive the loading
 * dialog, and on a true status they open the second step with the grown record and request code
 * 101. When that step reports RESULT_OK, this screen passes RESULT_OK back and closes, so the
 * chain unwinds. A separate multipart path, submitForm with onSuccess(String), posts the full
 * record and opens OTP verification.
 */
package com.jalvano.business.auth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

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

public class SignUpBusiness1Activity extends MyBaseActivity implements Api.OnAllApiEventListener {
    /**
     * Request code that onRequestPermissionsResult matches to pick out the answer to the camera
     * prompt.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 321;
    private static final String TAG = "SignUpBusiness1Activity";

    /**
     * Sign-up record carried between screens: it arrives as the P.data string extra, gains this
     * step's fields in onNext, and goes to the next step serialised.
     */
    private Json data;
    private LoadingDialog loadingDialog;

    private ImageView profilePic;
    /**
     * File URI string of the cropped logo, set in onActivityResult; it stays empty until a crop
     * succeeds, and it is written as P.profile_image either way.
     */
    private String profileUri = "";
    /**
     * Signer type sent as P.signing_as: "1" for owner, "2" for on behalf; onCreate selects "1".
     */
    private String signupType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_business_1);
        // A missing or malformed data extra ends the screen before any view is wired up, because
        // every later step reads from data.
        try {
            data = new Json(getIntent().getStringExtra(P.data));
            H.log(getLocalClassName(), data.toString());
        } catch (Exception e) {
            finishActivity();
            return;
        }
        loadingDialog = new LoadingDialog(this, false);
        profilePic = findViewById(R.id.profilePic);
        // Applies the default owner selection so the button highlight matches signupType from the
        // start.
        onBusinessOwnerPressed(null);
    }


    public void onBack(View view) {
        finishActivity();
    }

    public void onForgot(View view) {
        openActivity(new Intent(this, ForgotActivity.class));
    }

    /**
     * Checks fields in screen order and stops at the first failure, focusing that field; for
     * example, a seven-character phone such as 1234567 fails the length check of 8. Values are
     * written into data only after all checks pass, so a rejected attempt leaves the record
     * unchanged.
     */
    public void onNext(View view) {

        String businessName = ((EditText) findViewById(R.id.etBusinessName)).getText().toString();
        if (businessName.isEmpty()) {
            H.showMessage(this, getString(R.string.errBusinessName));
            findViewById(R.id.etBusinessName).requestFocus();
            return;
        }

        String businessNameAr = ((EditText) findViewById(R.id.etBusinessNameAr)).getText().toString();
        if (businessNameAr.isEmpty()) {
            H.showMessage(this, getString(R.string.errBusinessNameAr));
            findViewById(R.id.etBusinessNameAr).requestFocus();
            return;
        }
        String phone = ((EditText) findViewById(R.id.etPhone)).getText().toString();
        if (phone.length() < 8) {
            H.showMessage(this, getString(R.string.errMobile));
            findViewById(R.id.etPhone).requestFocus();
            return;
        }
        String email = ((EditText) findViewById(R.id.etEmail)).getText().toString();
        if (!H.validateEmail(email)) {
            H.showMessage(this, getString(R.string.errEmail));
            findViewById(R.id.etEmail).requestFocus();
            return;
        }

        data.addString(P.business_name, businessName);
        data.addString(P.business_name_ar, businessNameAr);
        data.addString(P.business_phone, phone);
        data.addString(P.business_email, email);
        data.addString(P.signing_as, signupType);
        data.addString(P.profile_image, profileUri);
        // Bank fields are set blank here; submitForm reads all three when building its form.
        data.addString(P.bank_name, "");
        data.addString(P.benificiary_name, "");
        data.addString(P.iban_type, "");

        // The next screen opens only from the server's answer in onSuccess(Json), not here.
        validateEmail(email);
    }

    /**
     * Posts the session token and the email to the business-email check; the outcome comes back
     * through this activity's Api listener methods.
     */
    private void validateEmail(String email) {

        Json request = S.getRequest();
        request.addString(P.token, S.token);
        request.addString(P.business_email, email);
        Api.newApi(this, S.url_validate_business_email)
                .addJson(request)
                .onAllEvent(this)
                .run("Validate Business Email");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    @Override
    public void onSuccess(Json json) {
        // A false status means the server rejected the email, so its message is shown and the user
        // stays on this step.
        if (!json.getBoolean(P.status)) {
            H.showMessage(this, json.getString(P.message));
            return;
        }
        // Request code 101 lets onActivityResult close this screen once the next step finishes
        // with RESULT_OK; the from_add_account flag is forwarded unchanged.
        openActivity(new Intent(this, SignUpBusiness2Activity.class)
                .putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false))
                .putExtra(P.data, data.toString()), 101);
    }

    @Override
    public void onError() {
        // Network failure of the email check. data already holds the new fields, so a retry
        // through onNext overwrites them.
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    /**
     * Builds a multipart form from every field gathered in data, plus device and session values,
     * and posts it asynchronously with OkHttp. The callbacks run off the main thread, so each
     * result is handed to the UI thread through runOnUiThread before dialogs or screens are
     * touched.
     */
    private void submitForm() {
        OkHttpClient client = new OkHttpClient();

        MultipartBody.Builder formBody = new MultipartBody.Builder().setType(MultipartBody.FORM);
        formBody.addFormDataPart(P.fcm_token, App.session.getString(P.fcm_token));
        formBody.addFormDataPart("token", S.token);
        formBody.addFormDataPart("device_code", App.device_id);
        formBody.addFormDataPart("lang", App.getInstance().getLang());

        MediaType MEDIA_TYPE_ALL = MediaType.parse("*/*");

        formBody.addFormDataPart(P.first_name, data.getString(P.first_name));
        formBody.addFormDataPart(P.last_name, data.getString(P.last_name));
        formBody.addFormDataPart(P.email, data.getString(P.email));
        formBody.addFormDataPart(P.personal_number, data.getString(P.personal_number));
        formBody.addFormDataPart(P.password, data.getString(P.password));
        formBody.addFormDataPart(P.confirm_password, data.getString(P.confirm_password));
        formBody.addFormDataPart(P.business_name, data.getString(P.business_name));
        formBody.addFormDataPart(P.business_desc, data.getString(P.business_desc));
        formBody.addFormDataPart(P.business_phone, data.getString(P.business_phone));
        formBody.addFormDataPart(P.business_email, data.getString(P.business_email));
        formBody.addFormDataPart(P.business_type, data.getString(P.business_type));
        formBody.addFormDataPart(P.bank_name, data.getString(P.bank_name));
        formBody.addFormDataPart(P.benificiary_name, data.getString(P.benificiary_name));
        formBody.addFormDataPart(P.iban_type, data.getString(P.iban_type));

        // If profile_image is not a usable file URI, the exception is only logged and the form is
        // sent without a photo part.
        try {
            File photoFile = new File(URI.create(data.getString(P.profile_image)));
            formBody.addFormDataPart(P.photo, photoFile.getName(),
                    RequestBody.create(MEDIA_TYPE_ALL, new File(URI.create(data.getString(P.profile_image)))));

        } catch (Exception e) {
            H.log(TAG, "File error for " + data.getString(P.profile_image) + "\n" + e.toString());
        }

        Request request = new Request.Builder()
                .url(S.url_sign_up)
                .post(formBody.build())
                .build();

        H.log("Signup", "Signup Data: " + data.toString());
        loadingDialog.setVisibility(true);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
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
                // The body is read into a string here, on the callback thread, so the UI-thread
                // code receives plain text.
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
     * Handles the raw sign-up reply. Unparseable text and a false status both end in a dialog. A
     * true status opens OTP verification with the token, plus vendor_business_id, phone and
     * first_name taken from the reply's data object.
     */
    private void onSuccess(String responseText) {
        Json json;
        try {
            H.log("lend= " + responseText.length(), responseText);
            json = new Json(responseText);
        } catch (Exception e) {
            MessageBox.showOkDialog(this, getString(R.string.failed), "Invalid JSON format.");
            return;
        }

        if (!json.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), json.getString(P.message));
            return;
        }

        Intent intent = new Intent(this, VerifyOTPActivity.class);
        intent.putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false));
        // Outside the add-account flow the task is cleared so Back cannot return into sign-up;
        // when an account is being added, the existing stack is kept.
        if (!getIntent().getBooleanExtra(P.from_add_account, false))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(P.token, json.getString(P.token));
        intent.putExtra(P.from_signup, true);
        intent.putExtra(P.vendor_business_id, json.getJson(P.data).getString(P.vendor_business_id));
        intent.putExtra(P.phone, json.getJson(P.data).getString(P.phone));
        intent.putExtra(P.user_name, json.getJson(P.data).getString(P.first_name));
        startActivity(intent);
        // RESULT_OK lets the screen that started this one close too, as this class itself does for
        // code 101.
        setResult(RESULT_OK);
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        finish();
    }

    /**
     * Without camera permission this only asks for it, and onRequestPermissionsResult calls back
     * here once it is granted. With permission, the cropper opens with a 1:1 oval crop and answers
     * in onActivityResult.
     */
    public void onChangePic(View view) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            CropImage.activity().setCropShape(CropImageView.CropShape.OVAL).setAspectRatio(1, 1).start(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    onChangePic(null);
                } else {
                    // A denial, or an empty result from a cancelled prompt, shows an explanation;
                    // choosing allow asks again through onChangePic.
                    askForPermission();
                }
                break;
            }
        }
    }

    private void askForPermission() {

        MessageBox.showYesNoDialog(SignUpBusiness1Activity.this,
                getString(R.string.permission_required),
                getString(R.string.camera_permission),
                getString(R.string.allow),
                getString(R.string.skip),
                new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        if (isYes) {
                            onChangePic(null);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        //for image selection
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Only a successful crop updates the preview and profileUri; a cancelled crop keeps
            // the earlier picture.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                H.log(TAG, resultUri.toString());
                Picasso.get().load(resultUri).into(profilePic);
                profileUri = resultUri.toString();
            }

        }

        // The next step finished with RESULT_OK, so this screen passes it on and closes.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finishActivity();
        }
    }

    /**
     * Owner sets "1" and behalf sets "2"; the chosen button gets the highlight drawable and the
     * other a transparent background.
     */
    public void onBusinessOwnerPressed(View view) {
        signupType = "1";
        findViewById(R.id.btnTypeAll).setBackgroundResource(R.drawable.btn_bg_owner_selected);
        findViewById(R.id.btnTypeSettled).setBackgroundResource(R.color.trans);
    }

    public void onBehalfPressed(View view) {
        signupType = "2";
        findViewById(R.id.btnTypeAll).setBackgroundResource(R.color.trans);
        findViewById(R.id.btnTypeSettled).setBackgroundResource(R.drawable.btn_bg_owner_selected);
    }

    public void onSelectType(View view) {

    }
}
