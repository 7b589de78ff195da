/*
 * Screen for creating or editing one item under a web link, whose integer id comes from the
 * launching intent. onCreate reads that id and any edit data, setData adds a price cap and fills
 * the form when editing, and onSave checks the form and posts it as a multipart request to a save
 * or update URL. A cropped image, reached through a camera-permission check, is held as a URI
 * string in imageUri and attached as a file part. The server's JSON reply is handled on the UI
 * thread, and a true status sets RESULT_OK and closes the screen.
 */
package com.jalvano.business.app.home.weblinks;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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

public class AddWebLinkItemActivity extends MyBaseActivity {

    private static final String TAG = "AddWebLinkItem";

    private LoadingDialog loadingDialog;
    /**
     * Parsed item JSON when launched in edit mode; it stays null for a new item, and onSave uses
     * that null to choose between creating and updating.
     */
    private Json editItem = null;
    private EditText inputPrice;

    /**
     * Parent web link id from the intent; 0 is the getIntExtra default and means the id was
     * absent.
     */
    private int webLinkId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_web_link_item);

        loadingDialog = new LoadingDialog(this, false);
        webLinkId = getIntent().getIntExtra(P.id, 0);

        // Edit data is parsed before the id check; if parsing throws, the screen closes through
        // finishActivity and returns, so setData never runs.
        if (getIntent().getBooleanExtra(P.edit_mode, false)) {
            try {
                editItem = new Json(getIntent().getStringExtra(P.data));

            } catch (Exception e) {
                e.printStackTrace();
                finishActivity();
                return;

            }
        }

        // An id of 0 closes the screen even in edit mode, since every request sends web_link_id.
        if (webLinkId == 0) {
            finish();
            return;
        }

        setData();
    }

    private void setData() {
        inputPrice = findViewById(R.id.inputPrice);
        inputPrice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cap applies only when the limit is positive; zero or less leaves the price
                // unlimited. With a limit of 50, typing 75 rewrites the field to the limit's text
                // and shows a message with the formatted limit. The setText call runs this watcher
                // again, but the new text is no longer above the limit, so it stops there.
                if (S.max_amount_limit > 0) {
                    if (H.getDouble(inputPrice.getText().toString()) > S.max_amount_limit) {
                        inputPrice.setText(S.max_amount_limit + "");
                        // setText puts the cursor back at the start, so it is moved to the end to
                        // let typing continue.
                        inputPrice.setSelection(inputPrice.length());

                        H.showMessage(AddWebLinkItemActivity.this, getString(R.string.amount_cannot_be_more_than) + " " + S.formatKD(S.max_amount_limit + ""));
                    }
                }
            }
        });

        // For a new item the fields stay empty and the button keeps its default label.
        if (editItem == null) {
            return;
        }

        ((Button)findViewById(R.id.btnSave)).setText(R.string.update);

        editItem.exploreSelf();

        ((EditText)findViewById(R.id.inputNameEng)).setText(editItem.getString(P.item_name_eng));
        ((EditText)findViewById(R.id.inputNameAr)).setText(editItem.getString(P.item_name_ar));
        ((EditText)findViewById(R.id.inputPrice)).setText(editItem.getString(P.price));
        ((EditText)findViewById(R.id.inputQty)).setText("" + editItem.getInt(P.quantity));
        ((EditText)findViewById(R.id.inputDescEng)).setText(editItem.getString("desc_eng"));
        ((EditText)findViewById(R.id.inputDescAr)).setText(editItem.getString("desc_ar"));

        ((SwitchCompat)findViewById(R.id.enableQty)).setChecked(editItem.getInt(P.enable_quantity) == 1);
        // setChecked does not fire the click handler, so the quantity box is synced to the switch
        // by hand here.
        onStockClicked(((SwitchCompat)findViewById(R.id.enableQty)));

        // An existing image gets the same picker-icon and remove-button state as a fresh crop.
        if (!editItem.getString(P.image).isEmpty()) {
            ImageView itemImage = findViewById(R.id.itemImage);
            Picasso.get().load(editItem.getString(P.image)).into(itemImage);

            findViewById(R.id.selectIcon).setVisibility(View.GONE);
            findViewById(R.id.btnRemoveImage).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The transition is set after super.onBackPressed so it applies to the closing screen.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Click handler that takes the same path as the system back button.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * Checks run in order: English name, Arabic name, a price above zero, then a nonzero stock
     * when the switch is on. The first failure shows a message, focuses its field and returns
     * before any request is built.
     */
    public void onSave(View view) {
        String item_name_eng = ((EditText)findViewById(R.id.inputNameEng)).getText().toString();
        String item_name_ar = ((EditText)findViewById(R.id.inputNameAr)).getText().toString();

        if (item_name_eng.isEmpty()) {
            H.showMessage(this, getString(R.string.please_enter_english_name));
            findViewById(R.id.inputNameEng).requestFocus();
            return;
        }
        if (item_name_ar.isEmpty()) {
            H.showMessage(this, getString(R.string.please_enter_arabic_name));
            findViewById(R.id.inputNameAr).requestFocus();
            return;
        }

        String price = ((EditText)findViewById(R.id.inputPrice)).getText().toString();

        // The price is sent as the typed text, not the parsed number, so "12.500" goes out as
        // "12.500".
        if (H.getDouble(price) <= 0) {
            H.showMessage(this, getString(R.string.please_enter_valid_price));
            findViewById(R.id.inputPrice).requestFocus();
            return;
        }

        // The quantity is parsed and sent even when stock tracking is off.
        int qty = H.getInt(((EditText)findViewById(R.id.inputQty)).getText().toString());

        if (((SwitchCompat)findViewById(R.id.enableQty)).isChecked()) {
            // Only 0 is rejected here; the check is skipped entirely when the switch is off.
            if (qty == 0) {
                H.showMessage(this, getString(R.string.please_enter_stock));
                findViewById(R.id.inputQty).requestFocus();
                return;
            }
        }

        String desc_eng = ((EditText)findViewById(R.id.inputDescEng)).getText().toString();
        String desc_ar = ((EditText)findViewById(R.id.inputDescAr)).getText().toString();

        // A new client is built on each save.
        OkHttpClient okHttpClient = new OkHttpClient();

        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Token, device, language and session fields go with every request, for create and update
        // alike.
        builder.addFormDataPart("token", S.getToken());
        builder.addFormDataPart("device_code", App.device_id);
        builder.addFormDataPart("lang", App.getInstance().getLang());

        builder.addFormDataPart(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        builder.addFormDataPart(P.user_id, App.session.getString(P.user_id));
        builder.addFormDataPart(P.web_link_id, "" + webLinkId);

        // Whether editItem is present decides between create and update. It controls both this id part
        // and the URL chosen below.
        if (editItem != null) {
            builder.addFormDataPart(P.web_link_item_id, editItem.getString(P.web_link_item_id));
        }

        builder.addFormDataPart(P.item_name_eng, item_name_eng);
        builder.addFormDataPart(P.item_name_ar, item_name_ar);

        builder.addFormDataPart(P.price, price);
        builder.addFormDataPart(P.quantity, "" + qty);
        // The flag is sent as "1" or "0", the same encoding setData reads back with == 1.
        builder.addFormDataPart(P.enable_quantity, ((SwitchCompat)findViewById(R.id.enableQty)).isChecked() ? "1" : "0");

        builder.addFormDataPart("desc_eng", desc_eng);
        builder.addFormDataPart("desc_ar", desc_ar);

        // Wildcard media type for the image part, since the cropped file's type is not checked.
        MediaType MEDIA_TYPE = MediaType.parse("*/*");

        // An empty imageUri means no new image was cropped in this session. An image shown from
        // the edit-mode editItem never sets imageUri, so it is not uploaded again.
        if (!imageUri.isEmpty()) {
            try {
                builder.addFormDataPart("image", new File(URI.create(imageUri)).getName(),
                        RequestBody.create(MEDIA_TYPE, new File(URI.create(imageUri))));

            } catch (Exception e) {
                // A failure here is only logged; the request still goes out, just without an image
                // part.
                H.log(TAG, "File error for " + imageUri + "\n" + e.toString());
            }
        }

        Request request = new Request.Builder()
                .url((editItem == null) ?
                    S.url_save_web_link_item :
                    S.url_update_web_link_item)
                .post(builder.build())
                .build();

        // The dialog is shown before enqueueing and hidden at the start of each callback.
        loadingDialog.setVisibility(true);

        okHttpClient.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls back on a background thread, so the dialog work in onError runs
                // through runOnUiThread.
                loadingDialog.setVisibility(false);
                H.log(TAG, "onFailure: " + call + "\n" + e);
                AddWebLinkItemActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onError(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.setVisibility(false);
                // string() reads the body with blocking I/O, so it is done here, off the UI
                // thread. Any HTTP response, including an error status, reaches onSuccess, which
                // then relies on the JSON status field.
                final String data = response.body().string();
                H.log(TAG, "Response Data: " + data);
                AddWebLinkItemActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(data);
                    }
                });
            }
        });
    }

    private void onError(String message) {
        MessageBox.showOkDialog(this, getString(R.string.failed), message);
    }

    /**
     * Each failure path shows a dialog and leaves the screen open with the form intact, so the
     * user can save again.
     */
    private void onSuccess(String response) {
        Json result;

        try {
            H.log("length = " + response.length(), response);
            result = new Json(response);

        } catch (Exception e) {
            MessageBox.showOkDialog(this, getString(R.string.failed), "Invalid JSON format.");
            return;
        }
        if (!result.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), result.getString(P.message));
            return;
        }

        // Tells the launching screen that the save succeeded before this one closes.
        setResult(RESULT_OK);
        finishActivity();
    }

    /**
     * Request code that links requestPermissions to the matching case in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 463;

    public void onSelectImage(View view) {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this, new String[]{
                                Manifest.permission.CAMERA},
                        MY_PERMISSIONS_REQUEST_CAMERA);

        } else {
            // With permission held, the cropper opens; its result arrives in onActivityResult
            // under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity().start(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // After a grant this re-enters onSelectImage, where the check now passes; the
                    // null view is fine because onSelectImage never reads it.
                    onSelectImage(null);

                } else {
                    // On denial a dialog explains the need; Allow re-enters onSelectImage, which
                    // asks again, and Skip does nothing.
                    askForPermission();
                }
            }

        }
    }

    private void askForPermission() {
        MessageBox.showYesNoDialog(this, getString(R.string.permission_required), getString(R.string.camera_permission), getString(R.string.allow), getString(R.string.skip), new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean yes) {
                if (yes) {
                    onSelectImage(null);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Other request codes are ignored, and a cancelled crop leaves the current image and
        // imageUri unchanged.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK) {
                Uri croppedUri = result.getUri();

                ImageView itemImage = findViewById(R.id.itemImage);
                Picasso.get().load(croppedUri).into(itemImage);

                findViewById(R.id.selectIcon).setVisibility(View.GONE);
                findViewById(R.id.btnRemoveImage).setVisibility(View.VISIBLE);

                // Stored as a string so onSave can rebuild a File with URI.create; a URI without
                // the file scheme makes the File constructor throw, and onSave catches that.
                imageUri = croppedUri.toString();
            }
        }
    }

    /**
     * Empty until a crop succeeds, and emptied again by onRemoveImage.
     */
    private String imageUri = "";

    /**
     * Clears only local state; with imageUri empty, the next save sends no image part.
     */
    public void onRemoveImage(View view) {
        imageUri = "";
        ((ImageView)findViewById(R.id.itemImage)).setImageBitmap(null);

        findViewById(R.id.selectIcon).setVisibility(View.VISIBLE);
        findViewById(R.id.btnRemoveImage).setVisibility(View.GONE);
    }

    /**
     * Casts the view to SwitchCompat, so it must be the switch itself; setData calls it directly
     * with that switch.
     */
    public void onStockClicked(View view) {
        findViewById(R.id.qtyBox).setVisibility(
                ((SwitchCompat)view).isChecked() ?
                View.VISIBLE : View.GONE);
    }
}
