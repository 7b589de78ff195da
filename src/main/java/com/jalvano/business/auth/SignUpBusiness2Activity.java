/*
 * Runs the second business sign-up step. It takes the Json record from step one, adds a required
 * description and a business type chosen from a spinner, and lets the user replace the logo
 * through the same camera-permission and cropper flow. onNext validates both inputs, writes them
 * and the logo URI into the record, and opens the agreement screen with request code 101. A
 * RESULT_OK from that screen is passed back and closes this one, which in turn lets step one
 * close. onSuccess can instead open the bank screen in a cleared task from a raw server reply.
 */
package com.jalvano.business.auth;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class SignUpBusiness2Activity extends MyBaseActivity {
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 321;
    private static final String TAG = "SignUpBusiness2Activity";

    /**
     * Sign-up record from step one; onNext adds this step's fields to it before forwarding it
     * serialised.
     */
    private Json data;
    private LoadingDialog loadingDialog;

    private ImageView profilePic;
    /**
     * Logo URI string; after onCreate it changes only when a crop succeeds in onActivityResult.
     */
    private String profileUri = "";
    /**
     * Spinner over the business_type string array; its selected index, not the label, is what gets
     * stored.
     */
    private AppCompatSpinner businessTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_business_2);
        // Without a parsable data extra the screen closes at once, before the views and the
        // spinner are set up.
        try {
            data = new Json(getIntent().getStringExtra(P.data));
            H.log(getLocalClassName(), data.toString());
        } catch (Exception e) {
            finishActivity();
            return;
        }
        loadingDialog = new LoadingDialog(this, false);
        profilePic = findViewById(R.id.profilePic);
        // Step one's logo, unless one is picked here.
        profileUri = data.getString(P.profile_image);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item_business,
                R.id.title, getResources().getStringArray(R.array.business_type));
        adapter.setDropDownViewResource(R.layout.spinner_item_select);
        businessTypes = findViewById(R.id.inputBusinessType);
        businessTypes.setAdapter(adapter);

    }

    public void onBack(View view) {
        finishActivity();
    }

    public void onForgot(View view) {
        openActivity(new Intent(this, ForgotActivity.class));
    }

    /**
     * Validation stops at the first failure: an empty description shows a message and focuses its
     * field, while the placeholder type only shows a message.
     */
    public void onNext(View view) {

        String desc = ((EditText) findViewById(R.id.etBusinessDesc)).getText().toString();
        if (desc.isEmpty()) {
            H.showMessage(this, getString(R.string.errBusinessDesc));
            findViewById(R.id.etBusinessDesc).requestFocus();
            return;
        }
        // position 0 is the placeholder entry of the spinner
        if (businessTypes.getSelectedItemPosition() == 0) {
            H.showMessage(this, getString(R.string.errBusinessType));
            return;
        }

        data.addString(P.business_desc, desc);
        // The type is stored as the selected index in text form: picking the third entry gives
        // position 2 and stores "2".
        data.addString(P.business_type, "" + businessTypes.getSelectedItemPosition());
        // This stays step one's logo, or an empty string, when no picture was chosen here.
        data.addString(P.profile_image, profileUri);

        // onActivityResult watches request code 101 to close this step after the agreement screen
        // succeeds.
        openActivity(new Intent(this, SignUpAgreementActivity.class)
                        .putExtra(P.from_add_account, getIntent().getBooleanExtra(P.from_add_account, false))
                        .putExtra(P.data, data.toString())
                , 101);

    }


    private void onError(String message) {
        MessageBox.showOkDialog(this, getString(R.string.failed), message);
    }

    /**
     * Parses a raw reply. When status is true, it opens the bank screen with the sign-up data in a
     * cleared task, so Back cannot return here.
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

        Intent intent = new Intent(this, SignUpBankActivity.class).putExtra(P.data, data.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        openActivity(intent);
        finish();
    }

    /**
     * Uses the same permission-then-crop flow as step one. Without camera permission it requests
     * it; otherwise it opens a 1:1 oval cropper whose result reaches onActivityResult.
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
                    // A denied or empty result explains why the camera is needed; choosing allow
                    // retries through onChangePic.
                    askForPermission();
                }
                break;
            }
        }
    }

    private void askForPermission() {

        MessageBox.showYesNoDialog(this,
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
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A cancelled crop leaves the step-one logo URI in place.
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                H.log(TAG, resultUri.toString());
                Picasso.get().load(resultUri).into(profilePic);
                profileUri = resultUri.toString();
            }

        }

        // Passing RESULT_OK on makes step one, which started this screen with the same code 101,
        // close as well.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finishActivity();
        }
    }
}
