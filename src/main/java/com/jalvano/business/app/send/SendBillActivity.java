/*
 * Collects a bill's amount, description, recipients, optional expiry date, payment methods and who
 * pays the service charge, then posts it to S.url_send_bills and opens SuccessActivity when the
 * server reports success. Recipients live as inflated rows in the list layout; addMore,
 * removeEmptyForms and onClick add and remove rows, and getUsers turns them into the request's
 * user array. The isKnet and isCredit flags and the vendor/customer radios are shared by the click
 * handlers, updateOptions and getPaymentMethod, and updateOptions runs again on every amount edit
 * to refresh check images, the fee preview and the loan due amount. Defaults come from intent
 * extras (duplicate or loan) and then from the saved invoice settings or the session.
 */
package com.jalvano.business.app.send;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;

public class SendBillActivity extends MyBaseActivity implements View.OnClickListener, Api.OnAllApiEventListener, TextWatcher {
    /**
     * Request code passed to ContactSelectorActivity by onImportContact and matched in
     * onActivityResult.
     */
    public final int PICK_CONTACT = 2015;
    private LoadingDialog loadingDialog;
    private EditText amount;
    private SwitchCompat canExpire, isArabic;
    private LinearLayout list;
    private View btnKnet, btnCredit;
    private View paymentPayBy;
    /**
     * Replaced only when the intent carries from_loan and its data parses; getUsers reads name and
     * name_ar from it for vendor type 4.
     */
    private Json loan = new Json();
    private View imageKnet, imageCC;
    /**
     * The two payment-method flags are flipped by onKnet and onCreditCard, and read by
     * updateOptions for the fee preview and by getPaymentMethod for the request code.
     */
    private boolean isKnet = false;
    private boolean isCredit = false;
    private RadioButton radioCustomer, radioVendor;
    private View warningBox;
    /**
     * name and phone are set in onSend from the first recipient; desc holds the description text
     * at send time.
     */
    private String name = "", phone = "", desc = "";
    /**
     * Counter for row tags, pre-incremented so the first row gets 101; each row and its delete
     * button share one value, which is how onClick finds the row to remove.
     */
    private int tagId = 100;
    /**
     * Shown and hidden by onAdvancePressed.
     */
    private View boxAdvance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_bill);
        loadingDialog = new LoadingDialog(this, false);
        amount = findViewById(R.id.amount);
        list = findViewById(R.id.list);
        canExpire = findViewById(R.id.canExpire);
        isArabic = findViewById(R.id.isArabic);
        imageKnet = findViewById(R.id.imageKnet);
        imageCC = findViewById(R.id.imageCC);
        boxAdvance = findViewById(R.id.boxAdvance);
        // Starts with no rows so that every recipient row is created through addMore and carries a
        // tag.
        list.removeAllViews();
        // A duplicated bill prefills the first row, the amount and the description from the
        // extras; otherwise one blank row is added.
        if (getIntent().getBooleanExtra(P.is_duplicate,false)){
            addMore(S.formatNull(getIntent().getStringExtra(P.name)), S.formatNull(getIntent().getStringExtra(P.phone)), S.formatNull(getIntent().getStringExtra(P.email)));
            amount.setText("" + getIntent().getStringExtra(P.amount));
            ((EditText) findViewById(R.id.description)).setText("" + getIntent().getStringExtra(P.description));
        } else
            addMore("", "", "");

        // On focus a lone "0" is cleared so typing does not append to it; on blur any text that
        // H.getDouble reads as 0 is put back to "0".
        amount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (amount.getText().toString().equals("0"))
                        amount.setText("");
                } else {
                    if (H.getDouble(amount.getText().toString()) == 0)
                        amount.setText("0");
                }
                H.log(getLocalClassName(), "focus " + hasFocus);
            }
        });


        // Clamps the amount to S.max_amount_limit when a positive limit is set: typing past the
        // limit replaces the text with the limit, moves the cursor to the end and shows a message.
        // The setText re-enters this watcher, but the new value no longer exceeds the limit, so it
        // stops there.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (S.max_amount_limit > 0 && H.getDouble(amount.getText().toString()) > S.max_amount_limit) {
                    amount.setText("" + S.max_amount_limit);
                    amount.setSelection(amount.length());
                    H.showMessage(SendBillActivity.this, getString(R.string.amount_cannot_be_more_than) + " " + S.formatKD("" + S.max_amount_limit));
                    return;
                }
            }
        });


        // The tag holds the machine-format expiry sent as link_expired_on; an empty tag means no
        // date, which onSend rejects while canExpire is checked.
        findViewById(R.id.selectedDate).setTag("");
        H.log("sendbill", App.session.getJson(P.credit_card_payment).toString());
        btnKnet = findViewById(R.id.btnKnet);
        btnCredit = findViewById(R.id.btnCredit);
        radioCustomer = findViewById(R.id.radioCustomer);
        radioVendor = findViewById(R.id.radioVendor);
        warningBox = findViewById(R.id.warningMessageBox);
        paymentPayBy = findViewById(R.id.paymentPaidBy);

        // Merchants whose credit card settings have is_credit_card 0 get no credit card button,
        // and getPaymentMethod then always answers KNET.
        Json creditCardPayment = App.session.getJson(P.credit_card_payment);
        if (creditCardPayment.getInt(P.is_credit_card) == 0)
            findViewById(R.id.btnCredit).setVisibility(View.GONE);

        // The switch label names the invoice language that unchecked means, which is the app's own
        // language; onToggleLanguage flips it when checked.
        if (App.getInstance().isLangArabic()) {
            ((TextView) findViewById(R.id.selectedDate)).setGravity(Gravity.RIGHT);

            isArabic.setText("  عربى");
        } else {

            isArabic.setText("English  ");
        }

        // Loan path: the loan JSON comes from the data extra. On a parse error the method returns
        // here, so the amount watcher and the invoice defaults below are never set up.
        if (getIntent().getBooleanExtra("from_loan", false)) {
            try {
                loan = new Json(getIntent().getStringExtra(P.data));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            findViewById(R.id.add_more_box).setVisibility(View.GONE);

            // Row 0 exists because addMore ran above; its contact fields are locked to the loan's
            // values and its extra loan fields are shown.
            list.getChildAt(0).findViewById(R.id.name).setEnabled(false);
            list.getChildAt(0).findViewById(R.id.phone).setEnabled(false);
            list.getChildAt(0).findViewById(R.id.email).setEnabled(false);

            list.getChildAt(0).findViewById(R.id.extra_options).setVisibility(View.VISIBLE);

            fillForm(loan);


        } else {
            // Normal path: focus goes to the amount and only the regular add-more box is shown.
            amount.requestFocus();
            findViewById(R.id.add_more_box1).setVisibility(View.GONE);
            findViewById(R.id.add_more_box).setVisibility(View.VISIBLE);
        }

        // Registered after fillForm, so the amount fillForm set does not reach updateOptions
        // through this watcher; the onKnet or onCreditCard calls below refresh it instead.
        amount.addTextChangedListener(this);
        H.log("Service charge to", "" + App.session.getInt(P.service_charge_to));

        // Saved invoice settings preset the form. The language switch is checked only when the
        // default invoice language differs from the app language, and onToggleLanguage(null)
        // updates its label.
        if (S.isInvoiceSettingExist()) {
            Json invoiceSetting = S.getInvoiceSetting();

            if (invoiceSetting.getString(P.invoice_lang).equalsIgnoreCase("ar")) {
                if (!App.getInstance().isLangArabic()) {
                    isArabic.setChecked(true);
                    onToggleLanguage(null);
                }
            } else if (invoiceSetting.getString(P.invoice_lang).equalsIgnoreCase("eng")) {
                if (App.getInstance().isLangArabic()) {
                    isArabic.setChecked(true);
                    onToggleLanguage(null);
                }
            }

            // onCanExpire first fills the S.minutes default, which is then replaced by now plus
            // the configured days; with days 7 the expiry is a week from now at the current time
            // of day. The tag uses a 24-hour English-locale format, the visible text a 12-hour
            // one.
            if (invoiceSetting.getBoolean(P.can_expire)) {
                canExpire.setChecked(invoiceSetting.getBoolean(P.can_expire));
                onCanExpire(null);
                Calendar endDate = Calendar.getInstance();
                endDate.add(Calendar.DATE, invoiceSetting.getInt(P.days));
                findViewById(R.id.selectedDate).setTag(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(endDate.getTime()));
                ((TextView) findViewById(R.id.selectedDate)).setText(new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss a").format(endDate.getTime()));
            }

            // "v" means the vendor pays the service charge; any other value selects the customer.
            if (invoiceSetting.getString(P.service_charge_applied_to).equalsIgnoreCase("v")) {
                radioVendor.setChecked(true);
                radioCustomer.setChecked(false);
            } else {
                radioVendor.setChecked(false);
                radioCustomer.setChecked(true);
            }


            // isKnet starts false, so one onKnet call selects KNET; each call also runs
            // updateOptions.
            if (invoiceSetting.getBoolean(P.knet_enabled)) {
                onKnet(null);
            }

            // Credit card is preselected only when the merchant supports it and the settings
            // enable it.
            if (creditCardPayment.getInt(P.is_credit_card) != 0)
                if (invoiceSetting.getBoolean(P.credit_enabled)) {
                    onCreditCard(null);
                }
        } else {

            // Without invoice settings the session's service_charge_to picks the preselected
            // method: 1 for KNET, 2 for credit card, anything else leaves both unselected.
            if (App.session.getInt(P.service_charge_to) == 1) {
                onKnet(null);
            } else if (App.session.getInt(P.service_charge_to) == 2) {
                onCreditCard(null);
            }
        }


    }

    /**
     * Keeps the label on the invoice language that onSend will send: in the Arabic app checked
     * means English, in the English app checked means Arabic.
     */
    public void onToggleLanguage(View v) {
        Log.e("lang", "" + isArabic.isChecked());
        if (App.getInstance().isLangArabic()) {
            if (isArabic.isChecked())
                isArabic.setText("English  ");
            else
                isArabic.setText("  عربى");


        } else {
            if (isArabic.isChecked())
                isArabic.setText("  عربى");
            else
                isArabic.setText("English  ");

        }
    }

    /**
     * Fills only when there is exactly one row. The shown name prefers name_ar in the Arabic app
     * and name otherwise, falling back to the other when the preferred one is empty; the amount
     * becomes total_amount_to_pay.
     */
    public void fillForm(Json loan) {
        Log.e("========", "" + loan.toString());
        if (list.getChildCount() == 1) {
            View thisView = list.getChildAt(0);
            if (App.getInstance().isLangArabic()) {
                ((EditText) thisView.findViewById(R.id.name)).setText(loan.getString("name_ar").isEmpty() ? loan.getString(P.name) : loan.getString("name_ar"));
            } else {
                ((EditText) thisView.findViewById(R.id.name)).setText(loan.getString(P.name).isEmpty() ? loan.getString("name_ar") : loan.getString(P.name));
            }

            ((EditText) thisView.findViewById(R.id.phone)).setText(loan.getString(P.mobile));
            ((EditText) thisView.findViewById(R.id.civil_id)).setText(loan.getString(P.civil_id));
            ((EditText) thisView.findViewById(R.id.account_no)).setText(loan.getString(P.account_number));
            ((EditText) thisView.findViewById(R.id.late_amount)).setText(loan.getString("late_fee_due"));
            ((EditText) thisView.findViewById(R.id.emi_amount)).setText(loan.getString(P.emi_amount));
            ((EditText) thisView.findViewById(R.id.due_amount)).setText(loan.getString("due_amount"));
            amount.setText(loan.getString("total_amount_to_pay"));

            // In the Arabic app the row's fields are right-aligned.
            if (App.getInstance().isLangArabic()) {
                ((EditText) thisView.findViewById(R.id.name)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.email)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.phone)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.civil_id)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.account_no)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.late_amount)).setGravity(Gravity.RIGHT);
                ((TextView) thisView.findViewById(R.id.emi_amount_title)).setGravity(Gravity.RIGHT);
                ((EditText) thisView.findViewById(R.id.emi_amount)).setGravity(Gravity.RIGHT);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // When every row has a name, leaving asks for confirmation first, except for vendor type
        // 4, which leaves directly. isValidContacts(false) shows no message but still moves focus
        // to the first unnamed row.
        if (isValidContacts(false) && App.session.getInt(P.vendor_type) != 4) {
            MessageBox.showYesNoDialog(this, getString(R.string.are_u_sure_want_to_discard), "", getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                @Override
                public void onYesNo(boolean yes) {
                    if (yes) {
                        finish();
                        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                    }
                }
            });


        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }

    }

    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * Adds a row only when every existing row has a name; otherwise isValidContacts shows the
     * error.
     */
    public void onAddMore(View v) {
        if (isValidContacts(true)) {
            addMore("", "", "");
        }
    }

    /**
     * With a single row whose name, phone and email are all blank, that row is filled and given a
     * fresh tag instead of adding a new one. This branch returns before updateBackground, so
     * callers that need the backgrounds refreshed call it themselves.
     */
    private void addMore(String customerName, String customerPhone, String customerEmail) {
        if (list.getChildCount() == 1) {
            View thisView = list.getChildAt(0);
            String name = ((EditText) thisView.findViewById(R.id.name)).getText().toString();
            String phone = ((EditText) thisView.findViewById(R.id.phone)).getText().toString();
            String email = ((EditText) thisView.findViewById(R.id.email)).getText().toString();
            if (name.trim().isEmpty() && phone.trim().isEmpty() && email.trim().isEmpty()) {
                ((EditText) thisView.findViewById(R.id.name)).setText(customerName);
                ((EditText) thisView.findViewById(R.id.phone)).setText(customerPhone);
                ((EditText) thisView.findViewById(R.id.email)).setText(customerEmail);
                thisView.setTag(++tagId);
                thisView.findViewById(R.id.btnDelete).setTag(tagId);
                thisView.findViewById(R.id.btnDelete).setOnClickListener(this);
                return;
            }
        }

        // New rows always show their delete button; once there are two or more rows, the first
        // row's button is shown too.
        View v = LayoutInflater.from(this).inflate(R.layout.list_item_bill, null, false);
        v.setTag(++tagId);
        v.findViewById(R.id.btnDelete).setTag(tagId);
        v.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
        v.findViewById(R.id.btnDelete).setOnClickListener(this);
        ((EditText) v.findViewById(R.id.name)).setText(customerName);
        ((EditText) v.findViewById(R.id.phone)).setText(customerPhone);
        ((EditText) v.findViewById(R.id.email)).setText(customerEmail);

        // In the Arabic app only the phone field of an added row is right-aligned.
        if (App.getInstance().isLangArabic()) {
            ((EditText) v.findViewById(R.id.phone)).setGravity(Gravity.RIGHT);
        }
        list.addView(v);

        if (list.getChildCount() > 1)
            list.getChildAt(0).findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
        updateBackground();
    }

    /**
     * True only when every row's name is non-empty; the name is not trimmed, so spaces count. The
     * first row without a name gets focus, and the message appears only when showError is true.
     */
    private boolean isValidContacts(boolean showError) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View thisView = list.getChildAt(i);
            String name = ((EditText) thisView.findViewById(R.id.name)).getText().toString();
            String phone = ((EditText) thisView.findViewById(R.id.phone)).getText().toString();
            String email = ((EditText) thisView.findViewById(R.id.email)).getText().toString();
            if (name.isEmpty()) {
                thisView.findViewById(R.id.name).requestFocus();
                if (showError)
                    H.showMessage(SendBillActivity.this, getString(R.string.please_enter_name));
                return false;
            }
        }
        return true;
    }

    /**
     * A single row hides its delete button so the list never drops to zero rows through it. Rows
     * alternate backgrounds by index: rows 0, 1, 2 get transparent, shaded, transparent.
     */
    private void updateBackground() {
        if (list.getChildCount() == 1)
            list.getChildAt(0).findViewById(R.id.btnDelete).setVisibility(View.GONE);

        for (int i = 0; i < list.getChildCount(); i++) {
            if (i % 2 == 0) {
                list.getChildAt(i).findViewById(R.id.container).setBackgroundResource(R.color.trans);
            } else {
                list.getChildAt(i).findViewById(R.id.container).setBackgroundResource(R.drawable.background_contact);
            }
        }
    }

    public void onImportContact(View v) {
        startActivityForResult(new Intent(this, ContactSelectorActivity.class), PICK_CONTACT);
    }

    /**
     * Removes rows whose trimmed name, phone and email are all empty, starting at index 1 so the
     * first row is always kept. After each removal it restarts from the top, because removeViewAt
     * shifts the later indices.
     */
    private void removeEmptyForms() {
        for (int i = 1; i < list.getChildCount(); i++) {
            View thisView = list.getChildAt(i);
            String name = ((EditText) thisView.findViewById(R.id.name)).getText().toString();
            String phone = ((EditText) thisView.findViewById(R.id.phone)).getText().toString();
            String email = ((EditText) thisView.findViewById(R.id.email)).getText().toString();
            if (name.trim().isEmpty() && phone.trim().isEmpty() && email.trim().isEmpty()) {
                list.removeViewAt(i);
                removeEmptyForms();
                return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns a JSON list of users with name, mobile_number and email. Blank rows
        // are cleared first, and addMore may reuse a lone blank first row.
        if (requestCode == PICK_CONTACT && resultCode == RESULT_OK) {
            JsonList users = new JsonList(data.getStringExtra(P.data));
            removeEmptyForms();
            for (Json user : users) {
                addMore(user.getString(P.name), user.getString(P.mobile_number), user.getString(P.email));
            }
            // Needed because addMore returns without recoloring when it reuses the first row.
            updateBackground();
        }
    }


    /**
     * Only delete buttons are handled: the button's tag is compared with each row's tag, and the
     * matching row is removed and the list recolored.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnDelete) {
            int id = (Integer) v.getTag();
            for (int i = 0; i < list.getChildCount(); i++) {
                View thisView = list.getChildAt(i);
                int thisId = (Integer) thisView.getTag();
                if (id == thisId) {
                    list.removeViewAt(i);
                    updateBackground();
                    return;
                }
            }
        }
    }

    /**
     * Validates rows in order and stops at the first bad one, focusing the field, showing its
     * message and returning an empty list, which onSend treats as failure. An empty phone is
     * allowed, but 1 to 7 characters is rejected; an email is checked only when one is given.
     */
    private JsonList getUsers() {
        JsonList users = new JsonList();
        for (int i = 0; i < list.getChildCount(); i++) {
            View thisView = list.getChildAt(i);
            String name = ((EditText) thisView.findViewById(R.id.name)).getText().toString();
            String phone = ((EditText) thisView.findViewById(R.id.phone)).getText().toString();
            String email = ((EditText) thisView.findViewById(R.id.email)).getText().toString();
            if (name.isEmpty()) {
                thisView.findViewById(R.id.name).requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.errName));
                return new JsonList();
            }
            if (phone.length() > 0 && phone.length() < 8) {
                thisView.findViewById(R.id.phone).requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.errPhone));
                return new JsonList();
            }
            if (!email.isEmpty() && !H.validateEmail(email)) {
                thisView.findViewById(R.id.email).requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.errEmail));
                return new JsonList();
            }
            if (!phone.isEmpty() && phone.length() < 8) {
                thisView.findViewById(R.id.phone).requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.errMobile));
                return new JsonList();
            }
            if (!email.isEmpty() && !H.validateEmail(email)) {
                thisView.findViewById(R.id.email).requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.errEmail));
                return new JsonList();
            }
            Json user = new Json();
            user.addString(P.name, name);
            user.addString(P.mobile_number, phone);
            user.addString(P.email, email);

            // For vendor type 4, loan fields are added. name and name_ar come from loan, the
            // record parsed in onCreate; without one (e.g. a duplicate) the row's name stays.
            if (App.session.getInt(P.vendor_type) == 4) {
                String accountNo = ((EditText) thisView.findViewById(R.id.account_no)).getText().toString();
                String civilId = ((EditText) thisView.findViewById(R.id.civil_id)).getText().toString();
                // Loan amounts are read with H.getDouble and stored as strings, so "12.5" is sent
                // as "12.5".
                double lateAmount = H.getDouble(((EditText) thisView.findViewById(R.id.late_amount)).getText().toString());
                double emiAmount = H.getDouble(((EditText) thisView.findViewById(R.id.emi_amount)).getText().toString());
                double dueAmount = H.getDouble(((EditText) thisView.findViewById(R.id.due_amount)).getText().toString());

                if (!loan.getString(P.name).isEmpty()) user.addString(P.name, loan.getString(P.name));
                user.addString("name_ar", loan.getString("name_ar"));
                user.addString(P.civil_id, civilId);
                user.addString(P.account_number, accountNo);
                user.addString(P.late_amount, lateAmount + "");
                user.addString(P.emi_amount, emiAmount + "");
                user.addString("due_amount", dueAmount + "");
            }
            users.add(user);
        }
        return users;
    }


    /**
     * Validates in a fixed order (amount, limit, recipients, loan total, expiry, payment method)
     * and returns at the first failure with a message. Only a fully valid form builds the request.
     */
    public void onSend(View v) {

        String invoiceLanguage = null;
        if (App.getInstance().isLangArabic()) {

            // in the Arabic app a checked switch means an English invoice
            if (isArabic.isChecked())
                invoiceLanguage = "eng";
            else
                invoiceLanguage = "ar";
        } else {

            // In the English app a checked switch means an Arabic invoice.
            if (isArabic.isChecked())
                invoiceLanguage = "ar";
            else
                invoiceLanguage = "eng";
        }

        H.log("invoice_lang", invoiceLanguage);

        String amountText = amount.getText().toString();
        // Any amount H.getDouble reads as 0 is rejected; the clamp watcher stops larger values,
        // and this limit check runs again at send time.
        if (H.getDouble(amountText) == 0) {
            amount.requestFocus();
            H.showMessage(SendBillActivity.this, getString(R.string.enter_valid_amount));
            return;
        }

        if (S.max_amount_limit > 0 && H.getDouble(amountText) > S.max_amount_limit) {
            amount.requestFocus();
            H.showMessage(SendBillActivity.this, getString(R.string.amount_cannot_be_more_than) + S.formatKD("" + S.max_amount_limit));
            return;
        }

        // getUsers already showed the specific error, so an empty result also shows the generic
        // missing-recipient message.
        JsonList users = getUsers();
        H.log("users", users.toJSONArray().toString());
        if (users.isEmpty()) {
            H.showMessage(SendBillActivity.this, getString(R.string.errMissingUser));
            return;
        }

        // For vendor type 4 the total has to cover the first row's late fee: late 10 with total 8
        // is rejected, and total 10 passes.
        if (App.session.getInt(P.vendor_type) == 4) {
            View thisView = list.getChildAt(0);
            double lateAmount = H.getDouble(((EditText) thisView.findViewById(R.id.late_amount)).getText().toString());
            double totalAmount = H.getDouble(amountText);

            if (totalAmount < lateAmount) {
                amount.requestFocus();
                H.showMessage(SendBillActivity.this, getString(R.string.enter_valid_loan_amount));
                return;
            }
        }


        // The tag is empty unless onCanExpire or onDateSelect set it, so an expiring link needs a
        // date.
        String date = (String) findViewById(R.id.selectedDate).getTag();
        if (canExpire.isChecked() && date.isEmpty()) {
            H.showMessage(SendBillActivity.this, getString(R.string.errDateNotSelected));
            return;
        }

        desc = ((EditText) findViewById(R.id.description)).getText().toString();

        // "0" means neither method is selected; when credit cards are unsupported getPaymentMethod
        // returns "1", so this check cannot fail then.
        String paymentMethod = getPaymentMethod();
        if (paymentMethod.equalsIgnoreCase("0")) {

            H.showMessage(SendBillActivity.this, getString(R.string.errSelectPaymentMethod));
            return;
        }


        // users is non-empty at this point, so the first recipient's name and phone are always
        // copied.
        if (!users.isEmpty()) {
            name = users.get(0).getString(P.name);
            phone = users.get(0).getString(P.mobile_number);
        }


        // The request starts from S.getRequest. link_expired_status is "1" or "0", and
        // link_expired_on is the empty tag when the link does not expire.
        Json json = S.getRequest();
        json.addString(P.invoice_lang, invoiceLanguage);
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.amount, amountText);
        json.addString(P.description, desc);
        json.addJSONArray(P.user, users.toJSONArray());
        json.addString(P.link_expired_status, canExpire.isChecked() ? "1" : "0");
        json.addString(P.link_expired_on, date);
        json.addString(P.payment_method, getPaymentMethod());
        json.addString(P.service_charge_applied_to, getPaidBy());

        // Api posts the JSON and reports back through this activity's onLoading, onSuccess and
        // onError.
        Api.newApi(this, S.url_send_bills)
                .addJson(json)
                .onAllEvent(this)
                .run("Send Bill");
    }

    @Override
    public void onLoading(boolean loading) {
        loadingDialog.setVisibility(loading);
    }

    @Override
    public void onSuccess(Json json) {
        // A true status returns RESULT_OK to the caller, closes this screen and opens
        // SuccessActivity with the whole response; otherwise the server's message is shown in a
        // dialog.
        if (json.getBoolean(P.status)) {
            setResult(RESULT_OK);
            finish();

            startActivity(new Intent(this, SuccessActivity.class).putExtra(P.data, json.toString()));
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else {
            MessageBox.showOkDialog(SendBillActivity.this, getString(R.string.failed), json.getString(P.message));
        }
    }

    @Override
    public void onError() {
        // Network or request failures only show a dialog; the form stays as it was, so the user
        // can send again.
        MessageBox.showOkDialog(SendBillActivity.this, getString(R.string.failed), getString(R.string.errNetwork));
    }


    /**
     * Unchecking clears both the shown date and the tag, so no stale date is sent. Checking sets a
     * default expiry of now plus S.minutes, or 2880 minutes (two days) when S.minutes is 0.
     */
    public void onCanExpire(View v) {
        findViewById(R.id.boxDate).setVisibility(canExpire.isChecked() ? View.VISIBLE : View.GONE);
        if (!canExpire.isChecked()) {
            ((TextView) findViewById(R.id.selectedDate)).setText("");
            findViewById(R.id.selectedDate).setTag("");
        } else {
            Calendar endDate = Calendar.getInstance();

            if (S.minutes == 0)
                endDate.add(Calendar.MINUTE, 2880);
            else
                endDate.add(Calendar.MINUTE, S.minutes);
            findViewById(R.id.selectedDate).setTag(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(endDate.getTime()));
            ((TextView) findViewById(R.id.selectedDate)).setText(new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss a").format(endDate.getTime()));
        }
    }

    /**
     * Both pickers open at now plus S.minutes, and the date picker cannot go before today.
     * Choosing a date opens a 24-hour time picker, and only after a time is set are the tag and
     * text updated. Seconds carry over from when the dialog opened, because date starts as the
     * current time.
     */
    public void onDateSelect(View v) {
        final Calendar returnDate = Calendar.getInstance();
        returnDate.add(Calendar.MINUTE, S.minutes);
        final Calendar date = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                date.set(year, month, dayOfMonth);
                new TimePickerDialog(SendBillActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);
                        Log.e("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()));
                        findViewById(R.id.selectedDate).setTag(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date.getTime()));
                        ((TextView) findViewById(R.id.selectedDate)).setText(new SimpleDateFormat("yyyy-MM-dd    hh:mm:ss a").format(date.getTime()));
                    }
                }, returnDate.get(Calendar.HOUR_OF_DAY), returnDate.get(Calendar.MINUTE), true).show();
            }
        }, returnDate.get(Calendar.YEAR), returnDate.get(Calendar.MONTH), returnDate.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }


    /**
     * Toggles KNET, but when credit cards are unsupported it is forced back to true, so KNET
     * cannot be deselected.
     */
    public void onKnet(View v) {
        isKnet = !isKnet;
        if (App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card) == 0)
            isKnet = true;
        btnKnet.setBackgroundResource(isKnet ? R.drawable.payment_option_selected : R.drawable.payment_option_normal);

        updateOptions();
    }

    /**
     * The button is hidden when credit cards are unsupported, but invoice settings can still call
     * this handler with a null view.
     */
    public void onCreditCard(View v) {
        isCredit = !isCredit;
        btnCredit.setBackgroundResource(isCredit ? R.drawable.payment_option_selected : R.drawable.payment_option_normal);
        updateOptions();
    }

    /**
     * onCustomer and onVendor keep the two radios exclusive by setting the other one to the
     * opposite state.
     */
    public void onCustomer(View v) {
        radioVendor.setChecked(!radioCustomer.isChecked());
        updateOptions();
    }

    public void onVendor(View v) {
        radioCustomer.setChecked(!radioVendor.isChecked());
        updateOptions();
    }

    /**
     * Refreshes everything that depends on the methods, the payer and the amount; onTextChanged
     * runs it on every amount edit.
     */
    private void updateOptions() {
        imageKnet.setBackgroundResource(isKnet ? R.drawable.checked : R.drawable.unchecked);
        imageCC.setBackgroundResource(isCredit ? R.drawable.checked : R.drawable.unchecked);

        DecimalFormat df = new DecimalFormat("0.000");
        // Vendor type 4 shows the due amount as total minus the first row's late fee, floored at
        // 0, to three decimals: total 50 with late 10 shows 40.000 in green, and total 5 with late
        // 10 shows 0.000 in red.
        if (App.session.getInt(P.vendor_type) == 4) {

            double totalAmount = H.getDouble(amount.getText().toString());
            View thisView = list.getChildAt(0);
            double lateAmount = H.getDouble(((EditText) thisView.findViewById(R.id.late_amount)).getText().toString());
            double dueAmount = totalAmount - lateAmount;
            if (totalAmount < lateAmount) {
                ((EditText) list.getChildAt(0).findViewById(R.id.due_amount)).setText(df.format(dueAmount < 0 ? 0 : dueAmount));
                ((EditText) list.getChildAt(0).findViewById(R.id.due_amount)).setTextColor(ContextCompat.getColor(this, R.color.red));
            } else {
                ((EditText) list.getChildAt(0).findViewById(R.id.due_amount)).setText(df.format(dueAmount < 0 ? 0 : dueAmount));
                ((EditText) list.getChildAt(0).findViewById(R.id.due_amount)).setTextColor(ContextCompat.getColor(this, R.color.green));
            }
        }

        // The warning is shown only when the customer pays and exactly one method is selected;
        // with both or neither selected it is hidden.
        if (radioVendor.isChecked()) {
            warningBox.setVisibility(View.GONE);
        } else if (radioCustomer.isChecked()) {
            if (isCredit && isKnet) {

                warningBox.setVisibility(View.GONE);
            } else if (!isCredit && !isKnet) {
                warningBox.setVisibility(View.GONE);
            } else {
                warningBox.setVisibility(View.VISIBLE);
            }
        }

        // With no method selected the preview text is left as it was; with a zero amount it is
        // cleared.
        if (!isCredit && !isKnet)
            return;

        double price = H.getDouble(amount.getText().toString());
        if (price == 0) {

            ((TextView) findViewById(R.id.warningMessage)).setText("");
            return;
        }


        // Credit-only fee by credit_quick_payment: 1 adds the fixed fee, 2 the percentage, and 3
        // both, with the percentage taken on the base amount. For example 20 at 2.5% plus 0.1
        // fixed gives 20.5 and then 20.600.
        if (isCredit && !isKnet) {
            Json creditCardPayment = App.session.getJson(P.credit_card_payment);
            if (creditCardPayment.getInt("credit_quick_payment") == 1)
                price += creditCardPayment.getDouble("credit_quick_fixed_commission");
            else if (creditCardPayment.getInt("credit_quick_payment") == 2)
                price += ((price / 100) * (creditCardPayment.getDouble("credit_quick_percentage_commission")));
            else if (creditCardPayment.getInt("credit_quick_payment") == 3) {
                price += ((price / 100) * (creditCardPayment.getDouble("credit_quick_percentage_commission")));
                price += creditCardPayment.getDouble("credit_quick_fixed_commission");
            }

        } else if (!isCredit && isKnet) {

            // KNET-only fee uses the debit settings the same way; with both methods selected no
            // fee is added and the base amount is shown.
            Json debitCardPayment = App.session.getJson(P.debit_card_payment);
            if (debitCardPayment.getInt("debit_quick_payment") == 1)
                price += debitCardPayment.getDouble("debit_quick_fixed_commission");
            else if (debitCardPayment.getInt("debit_quick_payment") == 2)
                price += ((price / 100) * (debitCardPayment.getDouble("debit_quick_percentage_commission")));
            else if (debitCardPayment.getInt("debit_quick_payment") == 3) {
                price += ((price / 100) * (debitCardPayment.getDouble("debit_quick_percentage_commission")));
                price += debitCardPayment.getDouble("debit_quick_fixed_commission");
            }

        }

        ((TextView) findViewById(R.id.warningMessage)).setText(S.formatKD("" + df.format(price)));

    }

    /**
     * The codes sent as payment_method are "1" for KNET, "2" for credit, "3" for both and "0" for
     * none; without credit card support it is always "1".
     */
    private String getPaymentMethod() {
        if (App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card) == 0)
            return "1";

        return isCredit && isKnet ? "3" : isCredit ? "2" : isKnet ? "1" : "0";
    }

    /**
     * service_charge_applied_to is "1" when the vendor pays and "2" otherwise.
     */
    private String getPaidBy() {
        return radioVendor.isChecked() ? "1" : "2";
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Also runs for the activity's own setText calls on the amount, such as the focus reset
        // and the limit clamp.
        updateOptions();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Each press toggles the advance box between shown and gone.
     */
    public void onAdvancePressed(View v) {
        boxAdvance.setVisibility(boxAdvance.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    public void onFetchLoanAccount(View v) {

    }


}
