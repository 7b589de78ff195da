/*
 * Renders a form described by a Json stored in the app session under the key passed in the intent,
 * with one row per field Json, and posts the edited values back. onCreate loads the form and the
 * intent flags, and setup builds the rows through addField; each row keeps its Json as the view
 * tag. A select option can add its own child fields to a second list through onItemSelected.
 * onSubmit validates the rows, rebuilds submitEntries through addValue and may ask for
 * confirmation, then sends either a JSON request through Api or a multipart POST through OkHttp.
 * On success, updateData writes the submitted values into the form and stores it back in the
 * session before the activity finishes with RESULT_OK.
 */
package com.jalvano.business.app.profile;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.google.android.material.textfield.TextInputLayout;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.auth.MultiSelectionDialog;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as its own Api listener for the JSON submit path and as the item listener of the select
 * spinners built by addField.
 */
public class EditDetailActivity extends MyBaseActivity implements Api.OnAllApiEventListener, AdapterView.OnItemSelectedListener{
    private static String TAG = "EditDetailActivity";
    /**
     * Form description read from the session; its field list drives the rows built in setup, and
     * updateData writes submitted values into it before storing it back under sessionKey.
     */
    private Json form;

    /**
     * Request code for the camera intent started in takeSelfie; REQUEST_CAMERA_ACCESS is the code
     * passed with the camera permission request there.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 2536;
    private static final int REQUEST_CAMERA_ACCESS = 4562;


    /**
     * Collected values of the last submit, one Json per value holding type, key_name and value.
     * onSubmit replaces it before each send, and both senders and updateData read it.
     */
    private JsonList submitEntries = new JsonList();
    /**
     * Target of the submit. It is built as "" plus the extra, so an absent extra becomes the text
     * "null" rather than a null reference. It also decides whether the warning view is hidden and
     * whether is_validate is added for the bank-details URL.
     */
    private String submitUrl = "";
    /**
     * key_name of the image field being picked. selectImage sets it and onActivityResult reads it,
     * so only one pick can be pending at a time.
     */
    private String imageKey = "";
    private LinearLayout fieldList,childFieldList,bankCheckboxLayout;
    private LoadingDialog loadingDialog;
    /**
     * Session key the form was read from; updateData writes the form back under the same key.
     */
    private String sessionKey = "";
    /**
     * True sends through submitApi, false through the multipart submitForm.
     */
    private boolean isApi = false;
    /**
     * When set and a change is detected, onSubmit asks for confirmation before sending, under the
     * condition described there.
     */
    private boolean warn = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_detail);

        // Every intent and session read sits in one try, so a failure at any step closes the
        // screen with the same exit animation as a normal back.
        try {
            sessionKey = getIntent().getStringExtra(P.data);
            // Without a session key there is nothing to load, so the screen closes before any view
            // is built.
            if (sessionKey==null){
                finish();
                overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                return;
            }
            form = App.session.getJson(sessionKey);
            form.exploreSelf();
            ((TextView)findViewById(R.id.title)).setText(""+getIntent().getStringExtra(P.title));
            // String concatenation turns a missing url extra into "null" instead of null, so the
            // later contains and equalsIgnoreCase calls on submitUrl cannot throw.
            submitUrl = ""+getIntent().getStringExtra(P.url);
            isApi = getIntent().getBooleanExtra(P.is_api,false);
            warn = getIntent().getBooleanExtra(P.warn,false);
        }catch (Exception e){
            e.printStackTrace();
            finish();
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            return;
        }

        // Notification-update screens hide the warning banner; the test is a substring match on
        // the URL.
        if (submitUrl.contains("update-notification"))
            findViewById(R.id.warning)
                    .setVisibility(View.GONE);

        // One dialog serves both submitForm and onLoading as the progress indicator.
        loadingDialog = new LoadingDialog(this,false);
        // Runs only after form and the flags are read, since setup and addField depend on them.
        setup();
    }

    /**
     * fieldList holds the top-level fields, childFieldList the child fields of the chosen select option, and
     * bankCheckboxLayout only the bank checkbox.
     */
    private void setup() {
        fieldList = findViewById(R.id.list);
        childFieldList = findViewById(R.id.list1);
        bankCheckboxLayout = findViewById(R.id.list2);

        // Rows appear in the order of the form's field list. That order is also the order of
        // validation and of the entries in submitEntries.
        for (Json field : form.getJsonList(P.field))
            addField(field,fieldList);

        // onSubmit checks the checkbox inside the first child of this layout, so this must stay
        // the only view added to it.
        if (getIntent().getBooleanExtra(P.from_bank_details,false)){
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_bank_checkbox, null, false);
            bankCheckboxLayout.addView(customTabView);
            bankCheckboxLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks a layout by inputType, ignoring case, and the first matching branch wins: a file field
     * keyed user_profile is caught before the general file branch. An inputType with no branch
     * adds no row, so that field is neither validated nor submitted. Every row gets its Json as
     * tag, which validate, addValue, clearImage and onActivityResult read back. A mandatory value
     * of 1 appends an asterisk to the label.
     */
    private void addField(Json j, LinearLayout parent){
        if (j.getString(P.inputType).equalsIgnoreCase("file") && j.getString(P.key_name).equalsIgnoreCase("user_profile")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_file1, null, false);

            ((TextView) customTabView.findViewById(R.id.title))
                    .setText(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));

            // This button opens the crop picker through selectImage, the same path the general
            // file row uses.
            customTabView.findViewById(R.id.btnTakeSelfie)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectImage(j);
                        }
                    });

            customTabView.setTag(j);
            parent.addView(customTabView);
        }else if (j.getString(P.inputType).equalsIgnoreCase("date")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_date, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            EditText field = customTabView.findViewById(R.id.field);

            // Only the first 10 characters are shown, which matches the 10-character yyyy-MM-dd
            // text the picker writes; a 19-character date-time value loses its last 9 characters.
            if (j.getString(P.value).length() > 10)
                field.setText(j.getString(P.value).substring(0, 10));
            else
                field.setText(j.getString(P.value));

            // Only editable date fields get a picker; a read-only one keeps the loaded text.
            if (j.getInt(P.editable) == 1) {
                // A one-element array lets the click listener create the dialog lazily and keep
                // it, since a plain local variable would have to be final. Later opens reuse the
                // dialog and so start on the last picked date.
                DatePickerDialog[] datePickerDialog = new DatePickerDialog[1];
                customTabView.findViewById(R.id.itemBox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The current date seeds the picker only when the dialog is first created.
                        Calendar calendar = Calendar.getInstance();
                        if (datePickerDialog[0] == null)
                            datePickerDialog[0] = new DatePickerDialog(
                                    EditDetailActivity.this, new DatePickerDialog.OnDateSetListener() {
                                @Override
                                public void onDateSet(DatePicker view, int year,
                                                      int monthOfYear, int dayOfMonth) {
                                    // DatePicker months start at 0, so the month is raised by one
                                    // and both parts are zero-padded: month index 2 and day 5 give
                                    // "-03-05".
                                    monthOfYear++;
                                    String date = year + "-" + (monthOfYear < 10 ? "0" : "") + monthOfYear + "-" + (dayOfMonth < 10 ? "0" : "") + dayOfMonth;
                                    field.setText(date);
                                }
                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

                        // The limits are set again on each open from the current clock. birth_date
                        // cannot go past today, and civil_id_expiry_date cannot go before it.
                        if (j.getString(P.key_name).equals("birth_date"))
                            datePickerDialog[0].getDatePicker().setMaxDate(new Date().getTime());
                        if (j.getString(P.key_name).equals("civil_id_expiry_date"))
                            datePickerDialog[0].getDatePicker().setMinDate(new Date().getTime());
                        datePickerDialog[0].show();
                    }
                });
            }

            // Arabic layouts align the text to the right.
            if (App.getInstance().isLangArabic())
                ((EditText) customTabView.findViewById(R.id.field)).setGravity(Gravity.RIGHT);

            customTabView.setTag(j);
            parent.addView(customTabView);

        }else if (j.getString(P.inputType).equalsIgnoreCase("toggle")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_toggle, null, false);

            ((TextView) customTabView.findViewById(R.id.title))
                    .setText(j.getString(P.title) + (j.getInt(P.mandatory) == 1 ? "*" : ""));

            ((SwitchCompat) customTabView.findViewById(R.id.field)).setChecked(j.getInt(P.value)!=0);
            // A read-only toggle still submits its current state in addValue.
            customTabView.findViewById(R.id.field).setEnabled(j.getInt(P.editable)==1);


            // A toggle may carry one child element, an extra text box shown only while the switch
            // is on. addValue sends its text under the child's key_name even while it is hidden.
            if (j.has(P.child_elements)){
                Json json = j.getJson(P.child_elements);

                ((TextInputLayout) customTabView.findViewById(R.id.field_hint)).setHint(json.getString(P.placeholder) + "" + (json.getInt(P.mandatory)==1?"*":""));
                ((EditText)customTabView.findViewById(R.id.field1)).setText(json.getString(P.value));
                ((EditText)customTabView.findViewById(R.id.field1)).setEnabled(json.getInt(P.editable)==1);

                // Initial visibility follows the loaded switch state, and the listener below keeps
                // it in step.
                customTabView.findViewById(R.id.field_hint).setVisibility(((SwitchCompat) customTabView.findViewById(R.id.field)).isChecked()?View.VISIBLE:View.GONE);

                if (App.getInstance().isLangArabic())
                    ((EditText)customTabView.findViewById(R.id.field1))
                            .setGravity(Gravity.RIGHT);

                ((SwitchCompat) customTabView.findViewById(R.id.field)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        customTabView.findViewById(R.id.field_hint).setVisibility(isChecked?View.VISIBLE:View.GONE);
                    }
                });
            }

            customTabView.setTag(j);
            parent.addView(customTabView);
        }else if (j.getString(P.inputType).equalsIgnoreCase("text")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_text, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));
            ((EditText) customTabView.findViewById(R.id.field)).setEnabled(j.getInt(P.editable)==1);

            if (App.getInstance().isLangArabic())
                ((EditText) customTabView.findViewById(R.id.field)).setGravity(Gravity.RIGHT);

            customTabView.setTag(j);
            parent.addView(customTabView);
        } else if (j.getString(P.inputType).equalsIgnoreCase("password")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_password, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));
            ((EditText) customTabView.findViewById(R.id.field)).setEnabled(j.getInt(P.editable)==1);

            if (App.getInstance().isLangArabic())
                ((EditText) customTabView.findViewById(R.id.field)).setGravity(Gravity.RIGHT);

            customTabView.setTag(j);
            parent.addView(customTabView);
        } else if (j.getString(P.inputType).equalsIgnoreCase("integer")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_integer, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));
            ((EditText) customTabView.findViewById(R.id.field)).setEnabled(j.getInt(P.editable)==1);

            customTabView.setTag(j);
            parent.addView(customTabView);
        } else if (j.getString(P.inputType).equalsIgnoreCase("email")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_email, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));
            ((EditText) customTabView.findViewById(R.id.field)).setEnabled(j.getInt(P.editable)==1);

            if (App.getInstance().isLangArabic())
                ((EditText) customTabView.findViewById(R.id.field)).setGravity(Gravity.RIGHT);

            customTabView.setTag(j);
            parent.addView(customTabView);
        } else if (j.getString(P.inputType).equalsIgnoreCase("phonenumber")) {
            // This layout's hint view is used as a plain TextView. When the field is mandatory,
            // validate requires 6 to 8 characters here.
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_phone, null, false);

            ((TextView) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));
            ((EditText) customTabView.findViewById(R.id.field)).setEnabled(j.getInt(P.editable)==1);

            customTabView.setTag(j);
            parent.addView(customTabView);
        }  else if(j.getString(P.inputType).equalsIgnoreCase("file")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_file, null, false);

            // Picasso loads the stored value into the preview. Any exception from the load is
            // swallowed and leaves the preview blank.
            ImageView imagePreview = customTabView.findViewById(R.id.preview);
            try {
                Picasso.get()
                        .load(j.getString(P.value))
                        .into(imagePreview);
            }catch(Exception ignored){}

            ((TextView) customTabView.findViewById(R.id.title)).setText(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            customTabView.findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage(j);
                }
            });

            // Cancel affects only the pending pick on this screen. The field's stored value is
            // untouched, so the change check in onSubmit sees nothing for this field.
            customTabView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clearImage(j);
                }
            });
            customTabView.setTag(j);
            parent.addView(customTabView);
        } else if(j.getString(P.inputType).equalsIgnoreCase("select")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_select, null, false);

            ((TextView) customTabView.findViewById(R.id.field_hint)).setText(j.getString(P.placeholder) + "" + (j.getInt(P.mandatory)==1?"*":""));

            AppCompatSpinner spinner = customTabView.findViewById(R.id.field);
            spinner.setEnabled(j.getInt(P.editable)==1);
            // Adapter positions are offset by one: position 0 holds the placeholder and option i
            // sits at i + 1. validate, addValue and onItemSelected all rely on this offset.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item_business, R.id.title);
            adapter.add(j.getString(P.placeholder));
            adapter.setDropDownViewResource(R.layout.spinner_item_select);

            JsonList options = j.getJsonList(P.select_value);
            // The spinner shows each option's value text, while submission uses its key.
            for (Json option : options)
                adapter.add(option.getString(P.value));


            spinner.setAdapter(adapter);
            // Preselects the option whose key equals the stored value, ignoring case. A stored "2"
            // that matches the option at index 1 selects position 2; with no match the placeholder
            // stays selected.
            for (int i = 0; i< options.size(); i++)
                if (options.get(i).getString(P.key).equalsIgnoreCase(j.getString(P.value))) {
                    spinner.setSelection(i + 1);
                    break;
                }

            // The listener is attached after the preselection. The spinner's own tag also carries
            // the Json, because onItemSelected reads it from the AdapterView.
            spinner.setOnItemSelectedListener(EditDetailActivity.this);
            spinner.setTag(j);
            customTabView.setTag(j);
            parent.addView(customTabView);

        }  else if(j.getString(P.inputType).equalsIgnoreCase("select1")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_select1, null, false);

            ((TextInputLayout) customTabView.findViewById(R.id.field_hint))
                    .setHint(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((EditText) customTabView.findViewById(R.id.field)).setText(j.getString(P.value));

            // select1 has no branch in validate or addValue, so this row never blocks submission
            // and contributes no entry; its text shows the stored value.
            customTabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AreaSelectionDialog(EditDetailActivity.this)
                            .show();
                }
            });

            if (App.getInstance().isLangArabic())
                ((EditText) customTabView.findViewById(R.id.field)).setGravity(Gravity.RIGHT);

            customTabView.setTag(j);
            parent.addView(customTabView);

        } else if(j.getString(P.inputType).equalsIgnoreCase("multiselect")) {
            View customTabView = LayoutInflater.from(this)
                    .inflate(R.layout.list_item_edit_multi_select, null, false);

            ((TextView) customTabView.findViewById(R.id.title))
                    .setText(j.getString(P.title) + (j.getInt(P.mandatory)==1?"*":""));
            ((TextView) customTabView.findViewById(R.id.field)).setHint(j.getString(P.placeholder));

            // The tag is set before the listener, so a click reads the Json as it stands then. The
            // dialog reopens with the options marked selected, the user's last choice.
            customTabView.setTag(j);

            // Options whose key appears in the comma-separated stored value are flagged selected,
            // and the label joins their display values with ", ". With a stored "a,c" and options
            // a, b and c, options a and c are flagged.
            JsonList options = j.getJsonList(P.select_value);
            String selected = "";

            for (Json option : options)
                if (isSelected(option.getString(P.key),j.getString(P.value))) {
                    option.addBool(P.selected, true);
                    if (selected.isEmpty())
                        selected = option.getString(P.value);
                    else
                        selected = selected + ", " + option.getString(P.value);
                }

            // The flagged list is stored back in the field, so the tag already holds it for the
            // click handler, validate and addValue.
            j.addJsonList(P.select_value,options);
            ((TextView) customTabView.findViewById(R.id.field)).setText(selected);

            customTabView.findViewById(R.id.field).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds the flagged keys joined with "," and no spaces, the same form
                    // isSelected splits, and passes them to the dialog.
                    Json json = (Json) customTabView.getTag();
                    String keys = "";
                    for (Json option : json.getJsonList(P.select_value))
                        if (option.getBoolean(P.selected))
                            keys = keys.isEmpty() ? option.getString(P.key) : keys + "," + option.getString(P.key);
                    showMultiSelectDialog(customTabView,keys);
                }
            });
            parent.addView(customTabView);

        }
    }

    /**
     * Matches key exactly, ignoring case, against each part of a comma-separated list. Parts are
     * not trimmed, so in "a, b" the part " b" does not match "b". An empty list splits into one
     * empty part, which matches only an empty key.
     */
    private boolean isSelected(String key, String keys) {
        String[] keyParts = keys.split(",");
        boolean found = false;
        for(String s : keyParts)
        {
            if(s.equalsIgnoreCase(key)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * The result comes back to onActivityResult under the crop library's request code. imageKey
     * must be set before the activity starts so the result can find its field.
     */
    private void selectImage(Json json) {
        H.log(TAG, "Selecting image for : " + json.getString(P.key_name));
        imageKey = json.getString(P.key_name);
        CropImage.activity()
                .start(EditDetailActivity.this);
    }

    /**
     * Checks the camera permission first; without it, the permission is requested and nothing else
     * happens, so the user must start again after granting. With it, the photo target is a file
     * from createImageFile, shared through FileProvider as the capture output, and the intent is
     * started with REQUEST_IMAGE_CAPTURE.
     */
    private void takeSelfie(Json json) {
        Context context = getApplicationContext();
        int permission= ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA);
        if (permission == PackageManager.PERMISSION_GRANTED){
            H.log(TAG, "taking image for : " + json.getString(P.key_name));
            imageKey = json.getString(P.key_name);

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException ex) {
                    // Error occurred while creating the File
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    Uri photoURI = FileProvider.getUriForFile(this,
                            "com.example.android.fileprovider",
                            photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                }
            }

        }else{
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_ACCESS);
        }
    }



    /**
     * Takes the Json the row was built with, empties its image_uri and puts that same Json on each
     * matching view.
     */
    private void clearImage(Json json) {
        for (int k=0; k<fieldList.getChildCount(); k++){
            View view = fieldList.getChildAt(k);
            Json json1 = (Json) view.getTag();

            // Every view in fieldList and childFieldList whose key_name matches is cleared. With image_uri
            // empty, addValue sends no file part for this field.
            if (json.getString(P.key_name).equals(json1.getString(P.key_name))){
                ImageView imagePreview = view.findViewById(R.id.preview);
                imagePreview.setImageDrawable(null);
                json.addString(P.image_uri, "");
                view.setTag(json);
            }
        }

        for (int k=0; k<childFieldList.getChildCount(); k++){
            View view = childFieldList.getChildAt(k);
            Json json1 = (Json) view.getTag();

            if (json.getString(P.key_name).equals(json1.getString(P.key_name))){
                ImageView imagePreview = view.findViewById(R.id.preview);
                imagePreview.setImageDrawable(null);
                json.addString(P.image_uri, "");
                view.setTag(json);
            }
        }
    }


    /**
     * Absolute path of the last file made by createImageFile.
     */
    String currentPhotoPath;

    /**
     * Names the file from the current time to the second. createTempFile adds its own unique part
     * between prefix and suffix, so two calls in the same second still get different files. If
     * getExternalFilesDir returns null, createTempFile falls back to the default temporary
     * directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The dialog's listener replaces the field's option list with the one the dialog returns.
     * Validate and addValue therefore read the new selected flags from the row's tag, and the
     * label is rebuilt from the flagged values.
     */
    private void showMultiSelectDialog(View view, String selectedKeys){
        Json field =  (Json) view.getTag();
        MultiSelectionDialog dialog = new MultiSelectionDialog(this)
                .setData(field.getJsonList(P.select_value),selectedKeys)
                .setSelectionListener(new MultiSelectionDialog.OnMultipleSelectionListener() {
                    @Override
                    public void onSelected(JsonList selected) {
                        H.log("----here---",selected.toString());
                        field.addJsonList(P.select_value,selected);
                        String selectedValues = "";
                        for (Json option : selected)
                            if (option.getBoolean(P.selected)){
                                if (selectedValues.isEmpty())
                                    selectedValues = option.getString(P.value);
                                else
                                    selectedValues = selectedValues + ", " + option.getString(P.value);
                            }

                        ((TextView) view.findViewById(R.id.field)).setText(selectedValues);
                    }
                });
        dialog.show();
    }

    /**
     * Closes without saving; the session copy of the form is left as it was.
     */
    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Checks one row using the Json in its tag. A field with mandatory 0 passes at once, so a
     * non-mandatory email or phone is never checked for format. Mandatory file and toggle fields
     * have no branch and pass. On failure a message names the field, focus moves to it, and
     * onSubmit stops at this row.
     */
    private boolean validate(View view) {


        Json field = (Json) view.getTag();

        if (field.getInt(P.mandatory)==0)
            return true;

        // These fields only need some text. The value is not trimmed, so spaces alone pass.
        if (field.getString(P.inputType).equalsIgnoreCase("text") ||
                field.getString(P.inputType).equalsIgnoreCase("date") ||
                field.getString(P.inputType).equalsIgnoreCase("password") ||
                field.getString(P.inputType).equalsIgnoreCase("integer")) {
            String value = ((EditText) view.findViewById(R.id.field)).getText().toString();
            if (value.isEmpty()) {
                H.showMessage(this, getString(R.string.missing_info) + " : " + field.getString(P.title));
                view.findViewById(R.id.field).requestFocus();
                return false;
            }
        }else if (field.getString(P.inputType).equalsIgnoreCase("email")) {
            String value = ((EditText) view.findViewById(R.id.field)).getText().toString();
            if (!H.validateEmail(value)) {
                H.showMessage(this, getString(R.string.errEmail) + " : " + field.getString(P.title));
                view.findViewById(R.id.field).requestFocus();
                return false;
            }
        }else if (field.getString(P.inputType).equalsIgnoreCase("phonenumber")){
            String value = ((EditText) view.findViewById(R.id.field)).getText().toString();
            // Only the length is checked, counting any characters: 6, 7 or 8 characters pass,
            // while 5 or 9 fail.
            if (value.length()<6 || value.length()>8) {
                H.showMessage(this, getString(R.string.errMobile) + " : " + field.getString(P.title));
                view.findViewById(R.id.field).requestFocus();
                return false;
            }
        }else if (field.getString(P.inputType).equalsIgnoreCase("select")) {
            // Position 0 is the placeholder, so anything below 1 means no option was chosen.
            if (((AppCompatSpinner) view.findViewById(R.id.field)).getSelectedItemPosition() < 1){
                H.showMessage(this, getString(R.string.missing_info) + " : " + field.getString(P.title));
                view.findViewById(R.id.field).requestFocus();
                return false;
            }
        }else if (field.getString(P.inputType).equalsIgnoreCase("multiselect")) {
            // Reads the selected flags that addField and the dialog listener keep in the field's
            // option list.
            boolean anySelected = false;
            JsonList options = field.getJsonList(P.select_value);
            for (Json option : options)
                if (option.getBoolean(P.selected)) {
                    anySelected = true;
                    break;
                }

            if (!anySelected){
                H.showMessage(this, getString(R.string.missing_info) + " : " + field.getString(P.title));
                view.findViewById(R.id.field).requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Appends one entry per field to submitEntries. Entries of type "text" become plain form parts, while
     * "file" entries hold a file URI that submitForm reads.
     */
    private void addValue(View view) {
        Json field = (Json) view.getTag();

        if (field.getString(P.inputType).equalsIgnoreCase("text") ||
                field.getString(P.inputType).equalsIgnoreCase("date") ||
                field.getString(P.inputType).equalsIgnoreCase("password") ||
                field.getString(P.inputType).equalsIgnoreCase("integer") ||
                field.getString(P.inputType).equalsIgnoreCase("email") ||
                field.getString(P.inputType).equalsIgnoreCase("phonenumber")) {
            // Text-like rows submit the text as typed, untrimmed.
            String value = ((EditText) view.findViewById(R.id.field)).getText().toString();
            Json json1 = new Json();
            json1.addString(P.type, "text");
            json1.addString(P.key_name, field.getString(P.key_name));
            json1.addString(P.value, value);
            submitEntries.add(json1);
        }else if (field.getString(P.inputType).equalsIgnoreCase("toggle")) {
            boolean value = ((SwitchCompat) view.findViewById(R.id.field)).isChecked();
            Json json1 = new Json();
            json1.addString(P.type, "text");
            json1.addString(P.key_name, field.getString(P.key_name));
            // The switch is sent as "1" or "0". A loaded value in another form, such as "2", shows
            // as on and so counts as changed in onSubmit even when the switch is untouched.
            json1.addString(P.value, value?"1":"0");
            submitEntries.add(json1);

            if (field.has(P.child_elements)){
                String childValue = ((EditText)view.findViewById(R.id.field1)).getText().toString();
                Json json2 = new Json();
                json2.addString(P.type, "text");
                json2.addString(P.key_name, field.getJson(P.child_elements).getString(P.key_name));
                json2.addString(P.value, childValue);
                submitEntries.add(json2);
            }

        }else if(field.getString(P.inputType).equalsIgnoreCase("file")) {
            // A file row without a newly picked image adds nothing, so its old image is neither
            // resent nor compared.
            if (field.getString(P.image_uri).isEmpty())
                return;
            Json json1 = new Json();
            json1.addString(P.type, "file");
            json1.addString(P.key_name, field.getString(P.key_name));
            json1.addString(P.value, field.getString(P.image_uri));
            submitEntries.add(json1);
        }
        else if(field.getString(P.inputType).equalsIgnoreCase("select")) {
            // Spinner position p maps to option p - 1, so position 3 sends the key of option 2.
            // The placeholder at 0 sends an empty value.
            int position = ((Spinner) view.findViewById(R.id.field)).getSelectedItemPosition();
            Json json1 = new Json();
            json1.addString(P.type, "text");
            json1.addString(P.key_name, field.getString(P.key_name));
            if (position>0){
                JsonList options = field.getJsonList(P.select_value);
                Json option = options.get(position - 1);
                json1.addString(P.value, option.getString(P.key));
            }else
                json1.addString(P.value, "");
            submitEntries.add(json1);
        }else if(field.getString(P.inputType).equalsIgnoreCase("multiselect")) {
            // Keys are joined with "," and no spaces, the form isSelected splits when the screen
            // opens again.
            String selected = "";
            JsonList options = field.getJsonList(P.select_value);
            for (Json option : options)
                if (option.getBoolean(P.selected)) {
                    if (selected.isEmpty())
                        selected = option.getString(P.key);
                    else
                        selected = selected + "," + option.getString(P.key);
                }

            Json json1 = new Json();
            json1.addString(P.type, "text");
            json1.addString(P.key_name, field.getString(P.key_name));
            json1.addString(P.value, selected);
            submitEntries.add(json1);

        }
    }

    /**
     * Order matters: all rows are validated first, then the bank condition is checked, and only
     * then are values collected and compared, so a failed check never sends a partial
     * submitEntries.
     */
    public void onSubmit(View view) {
        //validate
        for (int k=0; k<fieldList.getChildCount(); k++)
            if (!validate(fieldList.getChildAt(k)))
                return;

        for (int k=0; k<childFieldList.getChildCount(); k++)
            if (!validate(childFieldList.getChildAt(k)))
                return;

        // When the screen is opened from bank details, the checkbox in bankCheckboxLayout must be ticked before
        // anything is sent.
        if (getIntent().getBooleanExtra(P.from_bank_details,false)&&
                bankCheckboxLayout.getChildCount()>0
                &&!((CheckBox)bankCheckboxLayout.getChildAt(0).findViewById(R.id.checkbox))
                .isChecked()){
            H.showMessage(this,getString(R.string.you_must_accept_the_conditions));
            return;
        }

        // A fresh list on each attempt keeps entries from an earlier cancelled or failed submit
        // from being sent twice.
        submitEntries = new JsonList();

        for (int k=0; k<fieldList.getChildCount(); k++)
            addValue(fieldList.getChildAt(k));

        for (int k=0; k<childFieldList.getChildCount(); k++)
            addValue(childFieldList.getChildAt(k));

        // Compare each original field value with the collected one by key_name; one difference is
        // enough. For file fields the collected value is the new image URI, so picking any image
        // counts as a change. Images never picked are absent from submitEntries and are never compared.
        boolean isChanged = false;
        // Key names match ignoring case, while values must be exactly equal. Entries from child
        // rows affect this check only if their key_name also names a top-level field.
        for (Json original : form.getJsonList(P.field)) {
            for (Json submitted : submitEntries)
                if (submitted.getString(P.key_name).equalsIgnoreCase(original.getString(P.key_name))) {
                    Log.e("++++",original.getString(P.key_name) + " = "+original.getString(P.value));
                    Log.e("-----",submitted.getString(P.key_name) + " = " + submitted.getString(P.value));
                    if (!original.getString(P.value).equals(submitted.getString(P.value))){
                        isChanged = true;
                        break;
                    }
                }
            if (isChanged)
                break;
        }

        // The confirmation is asked only when the caller set warn, something changed and
        // ProfileActivity.profileStatus is 3. Otherwise submission goes ahead without asking.
        if (warn && isChanged && ProfileActivity.profileStatus == 3)
            MessageBox.showYesNoDialog(this, "",
                    getString(R.string.warning_edit_message),
                    getString(R.string.continue_text),
                    getString(R.string.cancel),
                    new MessageBox.OnYesNoListener() {
                        @Override
                        public void onYesNo(boolean yes) {
                            if (yes){
                                if (isApi)
                                    submitApi();
                                else
                                    submitForm();
                            }
                        }
                    });
        else{
            // Without the confirmation condition, the chosen sender runs at once. With it, only a
            // yes answer sends, and a no leaves the screen as it is.
            if (isApi)
                submitApi();
            else
                submitForm();
        }
    }

    /**
     * Builds the JSON request from the shared base request, the business id from the session and
     * each entry as a string pair. File entries go in the same way, as their URI text. Results
     * come back through onLoading, onSuccess(Json) and onError.
     */
    private void submitApi() {
        Json request = S.getRequest();
        request.addString(P.vendor_business_id,App.session.getString(P.vendor_business_id));
        // The bank-details endpoint also gets is_validate set to "1".
        if (submitUrl.equalsIgnoreCase(S.url_save_bank_details))
            request.addString("is_validate","1");
        for (Json json : submitEntries)
            request.addString(json.getString(P.key_name),json.getString(P.value));
        Api.newApi(this,submitUrl)
                .addJson(request).onAllEvent(this).run("Save changes");
    }

    /**
     * Posts a multipart form: token, device code, language and business id first, then each entry,
     * text as a plain part and file as a file part read from its URI. OkHttp runs the callbacks
     * off the main thread, so the dialogs are shown through runOnUiThread.
     */
    private void submitForm() {
        H.log(TAG, "Request Form Data: " + submitEntries.toJSONArray().toString());
        OkHttpClient client = new OkHttpClient();

        // Making Form Data Body
        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        builder.addFormDataPart("token", S.getToken());
        builder.addFormDataPart("device_code", App.device_id);
        builder.addFormDataPart("lang", App.getInstance().getLang());
        builder.addFormDataPart(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        // Every file part is sent with the wildcard media type, whatever the image format.
        MediaType MEDIA_TYPE = MediaType.parse("*/*");
        for (Json field : submitEntries)
            if (field.getString(P.type).equals("text")) {
                builder.addFormDataPart(field.getString(P.key_name), field.getString(P.value));
            } else if (field.getString(P.type).equals("file")) {
                // The File constructor needs a file URI. Any exception skips only this part, and
                // the request is still sent without it.
                try {
                    File file = new File(URI.create(field.getString(P.value)));
                    builder.addFormDataPart(field.getString(P.key_name), file.getName(),
                            RequestBody.create(MEDIA_TYPE, new File(URI.create(field.getString(P.value)))));
                }catch (Exception e){
                    H.log(TAG, "File error for " + field.getString(P.key_name) + "\n" + e.toString());
                }
            }

        RequestBody requestBody = builder.build();
        Request request = new Request.Builder()
                .url(submitUrl)
                .post(requestBody)
                .build();

        // Shown before the call is queued and hidden again in both callbacks.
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
                // The body is read whatever the HTTP status; onSuccess then decides from the
                // status field in the JSON.
                String body = response.body().string();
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
    /**
     * Shows the exception text passed on from OkHttp's failure callback.
     */
    private void onError(String error) {
        MessageBox.showOkDialog(this, getString(R.string.failed), error);
    }

    /**
     * Handles the multipart response as onSuccess(Json) does for the Api path. A parse failure or
     * a false status shows a dialog and keeps the screen open; otherwise the form is updated and
     * the activity finishes with RESULT_OK.
     */
    private void onSuccess(String body){
        Json json;
        try {
            H.log("lend= "+body.length(),body);
            json = new Json(body);
        }catch (Exception e){
            MessageBox.showOkDialog(this, getString(R.string.failed), "Invalid JSON format.");
            return;
        }

        if (!json.getBoolean(P.status)){
            MessageBox.showOkDialog(this, getString(R.string.failed), json.getString(P.message));
            return;
        }

        updateData(json);
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Writes each submitted value back into the matching top-level field by exact key_name, then
     * stores the Json in the session under the same key. Fields with nothing in submitEntries keep their
     * old value. Entries for child fields match no top-level field and are dropped.
     */
    private void updateData(Json response) {
        // After a file upload the field's value becomes the local image URI that was sent, so a
        // reopened screen previews the image from that URI.
        JsonList updatedFields = new JsonList();
        for (Json field : form.getJsonList(P.field)) {
            for (Json entry : submitEntries)
                if (entry.getString(P.key_name).equals(field.getString(P.key_name))) {
                    field.addString(P.value, entry.getString(P.value));
                    break;
                }
            updatedFields.add(field);
        }
        form.addJsonList(P.field,updatedFields);
        App.session.addJson(sessionKey,form);
    }

    /**
     * Same exit as onBack, without saving.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only crop results are handled. imageKey, set by selectImage, decides which field gets
        // the image; every matching view in fieldList and childFieldList gets the preview and the URI.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // A result other than RESULT_OK, such as a cancelled crop, changes nothing.
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                H.log(TAG, resultUri.toString());
                for (int k=0; k<fieldList.getChildCount(); k++){
                    View view = fieldList.getChildAt(k);
                    Json field = (Json) view.getTag();
                    if (field.getString(P.key_name).equals(imageKey)) {
                        ImageView imagePreview = view.findViewById(R.id.preview);
                        Picasso.get().load(resultUri).into(imagePreview);
                        field.addString(P.image_uri, resultUri.toString());
                        view.setTag(field);
                    }
                }

                for (int k=0; k<childFieldList.getChildCount(); k++){
                    View view = childFieldList.getChildAt(k);
                    Json field = (Json) view.getTag();
                    if (field.getString(P.key_name).equals(imageKey)) {
                        ImageView imagePreview = view.findViewById(R.id.preview);
                        Picasso.get().load(resultUri).into(imagePreview);
                        field.addString(P.image_uri, resultUri.toString());
                        view.setTag(field);
                    }
                }
            }
        }
    }


    /**
     * Drives the loading dialog for the Api path.
     */
    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    /**
     * Api counterpart of onSuccess(String). A false status shows the server message and keeps the
     * screen open for another try.
     */
    @Override
    public void onSuccess(Json json) {
        if (!json.getBoolean(P.status)){
            MessageBox.showOkDialog(this, getString(R.string.failed), json.getString(P.message));
            return;
        }

        updateData(json);
        setResult(RESULT_OK);
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * The Api path gives no detail here, so a generic network message is shown.
     */
    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    /**
     * Position 0, the placeholder, matches no option and only empties childFieldList. Position p
     * adds the child elements of option p - 1: position 2 builds option 1's children through
     * addField, so they get the same row types, tags and validation as top-level fields.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Json json = null;
        try {
            json = (Json) parent.getTag();
        }catch (Exception ignored){}

        // A spinner without a Json tag is ignored.
        if (json == null)
            return;

        // All select spinners share this listener and the one childFieldList. Choosing in any select
        // replaces every child field shown before, including values already typed into them. A
        // Spinner also calls this once after its adapter is set, which fills childFieldList for a
        // preselected option.
        childFieldList.removeAllViews();
        JsonList options = json.getJsonList(P.select_value);
        for (int i=0; i< options.size(); i++)
            if (i==position-1){
                for (Json child : options.get(i).getJsonList(P.child_elements)) {
                    addField(child, childFieldList);
                }
                break;
            }
    }

    /**
     * Child rows are left as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
