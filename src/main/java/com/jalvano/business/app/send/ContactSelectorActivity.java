/*
 * Lets the user pick phone contacts, choose which of each contact's numbers and emails become
 * recipients, and returns them to the calling screen. onCreate opens the multi-contact picker,
 * going through the READ_CONTACTS permission request and a retry dialog when needed.
 * onActivityResult turns the picked contacts into one row per contact, with a check box for each
 * number and email. onDone reads the rows back into a JSON list of recipients and sets it as the
 * result. The picker answer and the check states survive recreation through the save and restore
 * methods, which rebuild the rows by replaying onActivityResult.
 */
package com.jalvano.business.app.send;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.wafflecopter.multicontactpicker.ContactResult;
import com.wafflecopter.multicontactpicker.LimitColumn;
import com.wafflecopter.multicontactpicker.MultiContactPicker;
import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorActivity extends MyBaseActivity implements CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes for the permission request and the picker; each handler compares against its
     * own code, so the two must stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 12221;
    private static final int PICK_CONTACT = 1213;
    /**
     * Holds one inflated row per picked contact, in picker order; onDone and checkBoxes both read
     * it by child index.
     */
    private LinearLayout list;
    // The picker's answer, kept so that a recreated screen can build the same rows again.
    private Intent picked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_selector);
        list = findViewById(R.id.list);

        // The picker opens straight away, so this screen only ever shows picker results.
        // Cancelling the picker closes the screen. A recreated screen does not ask again: its
        // rows come back in onRestoreInstanceState.
        if (savedInstanceState == null)
            showContactPicker();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The rows share their view ids, so the check boxes are saved here, in row order.
        List<CheckBox> boxes = checkBoxes();
        boolean[] checked = new boolean[boxes.size()];
        for (int i = 0; i < checked.length; i++)
            checked[i] = boxes.get(i).isChecked();
        outState.putParcelable(P.data, picked);
        outState.putBooleanArray(P.selected, checked);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The rows are built again from the saved picker answer, then get back their checks.
        picked = savedInstanceState.getParcelable(P.data);
        if (picked == null)
            return;
        // Replaying the picker result rebuilds the rows exactly as they were first built,
        // including the default checks, which the loop below then overwrites. The saved array came
        // from checkBoxes over the same picker data, so index i names the same box.
        onActivityResult(PICK_CONTACT, RESULT_OK, picked);
        List<CheckBox> boxes = checkBoxes();
        boolean[] checked = savedInstanceState.getBooleanArray(P.selected);
        for (int i = 0; i < boxes.size(); i++)
            boxes.get(i).setChecked(checked[i]);
    }

    /**
     * The number and email check boxes of all rows, in row order.
     */
    private List<CheckBox> checkBoxes() {
        // The order, numbers before emails within each contact, must be the same when saving and
        // restoring, because the saved flags carry no ids.
        List<CheckBox> boxes = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            LinearLayout numbers = list.getChildAt(i).findViewById(R.id.listNumbers);
            for (int j = 0; j < numbers.getChildCount(); j++)
                boxes.add((CheckBox) numbers.getChildAt(j).findViewById(R.id.selected));
            LinearLayout emails = list.getChildAt(i).findViewById(R.id.listEmails);
            for (int j = 0; j < emails.getChildCount(); j++)
                boxes.add((CheckBox) emails.getChildAt(j).findViewById(R.id.emailSelected));
        }
        return boxes;
    }

    private void showContactPicker() {
        // Without READ_CONTACTS the picker is not opened; the answer to the request comes back to
        // onRequestPermissionsResult, which calls this method again on a grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
        } else {
            // The picker's answer arrives in onActivityResult under PICK_CONTACT.
            new MultiContactPicker.Builder(this)
                    .hideScrollbar(false)
                    .showTrack(true)
                    .searchIconColor(Color.WHITE)
                    .setChoiceMode(0)
                    .handleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .bubbleColor(ContextCompat.getColor(this, R.color.colorPrimary))
                    .setTitleText(getString(R.string.select_contacts))
                    .setLoadingType(0)
                    .limitToColumn(LimitColumn.NONE)
                    .setActivityAnimations(android.R.anim.fade_in,
                            android.R.anim.fade_out,
                            android.R.anim.fade_in,
                            android.R.anim.fade_out)
                    .showPickerForResult(PICK_CONTACT);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // An empty grantResults, as when the request is interrupted, counts as a refusal
                // and leads to the explanation dialog.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showContactPicker();
                } else {
                    askForPermission();
                }
                return;
            }
        }
    }

    private void askForPermission() {
        // Allow starts the whole permission check again through showContactPicker; Cancel closes
        // the screen, so the user never lands on an empty list.
        MessageBox.showYesNoDialog(this, getString(R.string.permission_required), getString(R.string.contact_permission), getString(R.string.allow), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean isYes) {
                if (isYes) {
                    showContactPicker();
                } else {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == PICK_CONTACT) {
            if (resultCode == RESULT_OK) {
                // Stored before the rows are built so onSaveInstanceState can hand the same answer
                // to a recreated screen.
                picked = data;
                List<ContactResult> results = MultiContactPicker.obtainResult(data);

                // Row labels count from 1: the third picked contact is labelled with the person
                // string followed by 3.
                int i = 1;
                for (ContactResult contact : results) {
                    View v = LayoutInflater.from(this).inflate(R.layout.list_item_contact, null, false);
                    ((TextView) v.findViewById(R.id.person)).setText(getString(R.string.person) + (i++));
                    ((TextView) v.findViewById(R.id.name)).setText(contact.getDisplayName());

                    LinearLayout numberList = v.findViewById(R.id.listNumbers);
                    // Only the first number of a contact starts checked, so a contact with three
                    // numbers shows one checked box and two unchecked ones; emails below follow
                    // the same rule.
                    boolean first = true;
                    for (PhoneNumber n : contact.getPhoneNumbers()) {
                        View v2 = LayoutInflater.from(this).inflate(R.layout.list_item_contact_phone, null, false);
                        ((TextView) v2.findViewById(R.id.phone)).setText(getFormattedNumber(n.getNumber()));
                        ((CheckBox) v2.findViewById(R.id.selected)).setOnCheckedChangeListener(this);
                        if (first) {
                            ((CheckBox) v2.findViewById(R.id.selected)).setChecked(true);
                            first = false;
                        }
                        numberList.addView(v2);
                    }
                    // A contact with no numbers has its numbers section hidden rather than shown
                    // empty; emails below are handled the same way.
                    if (numberList.getChildCount() == 0) {
                        v.findViewById(R.id.boxNumbers).setVisibility(View.GONE);
                    }

                    LinearLayout emailList = v.findViewById(R.id.listEmails);
                    first = true;
                    for (String email : contact.getEmails()) {
                        View v2 = LayoutInflater.from(this).inflate(R.layout.list_item_contact_email, null, false);
                        ((TextView) v2.findViewById(R.id.email)).setText(email);
                        ((CheckBox) v2.findViewById(R.id.emailSelected)).setOnCheckedChangeListener(this);
                        if (first) {
                            ((CheckBox) v2.findViewById(R.id.emailSelected)).setChecked(true);
                            first = false;
                        }
                        emailList.addView(v2);
                    }
                    if (emailList.getChildCount() == 0) {
                        v.findViewById(R.id.boxEmails).setVisibility(View.GONE);
                    }

                    list.addView(v);
                }
            } else {
                // Cancelling the picker closes this screen without calling setResult, so the
                // caller gets the default cancelled result.
                onBack(null);
            }
        }
    }

    /**
     * Used only for display: it drops brackets, plus signs and hyphens but keeps spaces, so "+965
     * (123) 4567-8" shows as "965 123 45678". onDone later reads this shown text back through
     * filterNumber.
     */
    private String getFormattedNumber(String number) {
        String mobileNumber = number.replace("(", "");
        mobileNumber = mobileNumber.replace(")", "");
        mobileNumber = mobileNumber.replace("+", "");
        mobileNumber = mobileNumber.replace("-", "");
        return mobileNumber;
    }

    @Override
    public void onBackPressed() {
        // Reached from the back key, from onBack and from the permission dialog's Cancel.
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    public void onBack(View view) {
        onBackPressed();
    }

    /**
     * A contact's k-th recipient entry; the next one is made with the name of the first.
     */
    private static Json entry(JsonList entries, int k) {
        // Called with k counting up from 0 by one per checked item, so k is either an existing
        // index or exactly the next one. A new entry copies the contact's name so that each entry
        // stands alone as a recipient.
        if (k == entries.size()) {
            entries.add(new Json());
            entries.get(k).addString(P.name, entries.get(0).getString(P.name));
        }
        return entries.get(k);
    }

    public void onDone(View view) {
        JsonList result = new JsonList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            Json firstEntry = new Json();
            // The name is read from the row's text view, not from the picker data.
            firstEntry.addString(P.name, "" + ((TextView) v.findViewById(R.id.name)).getText());
            // Every checked number and email is kept: the n-th checked number and the n-th checked
            // email share the contact's n-th entry, each entry holds the name and becomes a
            // recipient of its own. A contact with nothing checked gets only its name.
            JsonList entries = new JsonList();
            entries.add(firstEntry);

            LinearLayout numberList = v.findViewById(R.id.listNumbers);
            // Example: numbers A and B checked and email E checked give two entries, {name, A, E}
            // and {name, B}.
            for (int j = 0, k = 0; j < numberList.getChildCount(); j++) {
                View v2 = numberList.getChildAt(j);
                if (((CheckBox) v2.findViewById(R.id.selected)).isChecked()) {
                    // filterNumber runs on the shown text, from which getFormattedNumber has
                    // already removed plus signs, so the stored mobile is at most eight characters
                    // with spaces removed.
                    entry(entries, k++).addString(P.mobile_number, filterNumber("" + ((TextView) v2.findViewById(R.id.phone)).getText()));
                }
            }

            LinearLayout emailList = v.findViewById(R.id.listEmails);
            // k starts again at 0, so emails fill the entries from the first one, pairing with the
            // numbers already placed there.
            for (int j = 0, k = 0; j < emailList.getChildCount(); j++) {
                View v2 = emailList.getChildAt(j);
                if (((CheckBox) v2.findViewById(R.id.emailSelected)).isChecked()) {
                    entry(entries, k++).addString(P.email, "" + ((TextView) v2.findViewById(R.id.email)).getText());
                }
            }

            H.log(getLocalClassName(), entries.toString());
            // The entries of all contacts go into one flat list; which contact an entry came from
            // shows only through its name.
            result.addAll(entries);
        }

        Intent intent = new Intent();
        // The caller receives the recipients as a JSON array string under P.data, with RESULT_OK.
        intent.putExtra(P.data, result.toString());
        setResult(RESULT_OK, intent);
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    // Strips formatting characters and keeps at most the last 8 digits
    private String filterNumber(String number) {
        number = number.replace("(", "");
        number = number.replace(")", "");
        number = number.replace("-", "");
        number = number.replace(" ", "");
        // Example: "965 1234-5678" loses its space and hyphen to become "96512345678", eleven
        // characters, and substring keeps "12345678". Numbers of eight characters or fewer pass
        // through whole.
        return (number.length() > 8 ? number.substring(number.length() - 8) : number).trim();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
