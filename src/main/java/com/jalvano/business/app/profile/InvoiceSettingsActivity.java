/*
 * Edits invoice options: language, expiry and day count, KNET and credit payment, who pays the
 * service charge, print type and print language. onCreate builds a 30-entry day list, applies
 * defaults, and then restores any settings saved earlier. It does this by calling the same click
 * handlers the layout uses, so the widgets and the isKnet/isCredit flags stay consistent. onSave
 * reads every widget back into one Json, stores it, and closes the screen.
 */
package com.jalvano.business.app.profile;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class InvoiceSettingsActivity extends MyBaseActivity {


    private SwitchCompat canExpire;
    private SwitchCompat isArabic;

    private View paymentPayBy;

    /**
     * These payment flags start false. The first onKnet call (the default, or a restore with
     * knet_enabled) turns KNET on.
     */
    private boolean isKnet = false, isCredit = false;

    private View imageKnet, imageCC;
    private View btnKnet, btnCredit;

    private AppCompatSpinner spinnerDays;

    private View warningBox;

    private RadioButton radioCustomer, radioVendor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_invoice_setting);

        canExpire = findViewById(R.id.canExpire);

        isArabic = findViewById(R.id.isArabic);

        imageKnet = findViewById(R.id.imageKnet);
        imageCC = findViewById(R.id.imageCC);

        btnKnet = findViewById(R.id.btnKnet);
        btnCredit = findViewById(R.id.btnCredit);

        radioCustomer = findViewById(R.id.radioCustomer);
        radioVendor = findViewById(R.id.radioVendor);

        spinnerDays = findViewById(R.id.spinnerDays);

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_selected1, R.id.title);
        arrayAdapter.setDropDownViewResource(R.layout.spinner_item_select);
        getResources().getStringArray(R.array.array_days);
        arrayAdapter.add("1 " + getString(R.string.day));
        // The loop covers 2 to 30, which with the "1 day" entry gives 30 items. Item position p
        // stands for p + 1 days.
        for (int i = 2; i < 31; ++i) {
            arrayAdapter.add(i + " " + getString(R.string.days));
        }

        spinnerDays.setAdapter(arrayAdapter);

        // When the session's credit_card_payment reports is_credit_card of 0, the credit button is
        // hidden. onKnet checks the same value to force KNET on.
        if (App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card) == 0) {
            btnCredit.setVisibility(View.GONE);
        }

        H.log("Service charge to", App.session.getInt(P.service_charge_to) + "");

        findViewById(R.id.boxDate).setVisibility(View.GONE);

        // Auto is the default print language. The restore below overrides it when saved settings
        // exist.
        onAutoPressed(null);

        if (S.isInvoiceSettingExist()) {
            Json invoiceSetting = S.getInvoiceSetting();
            // Any invoice_lang other than "ar" (ignoring case) leaves the switch off. Setting the
            // checked state in code does not run the click handler, so onToggleLanguage is called
            // by hand to update the label.
            isArabic.setChecked(invoiceSetting.getString(P.invoice_lang).equalsIgnoreCase("ar"));
            onToggleLanguage(null);
            canExpire.setChecked(invoiceSetting.getBoolean(P.can_expire));
            // onCanExpire shows or hides boxDate to match the restored switch, undoing the
            // unconditional hide above.
            onCanExpire(null);
            // Saved days run from 1 to 30, and the spinner index is one less. For example, 7 days
            // selects position 6, the "7 days" entry.
            spinnerDays.setSelection(invoiceSetting.getInt(P.days) - 1);

            // Only "v", in any case, selects vendor. Every other value falls back to customer.
            if (invoiceSetting.getString(P.service_charge_applied_to).equalsIgnoreCase("v")) {
                radioVendor.setChecked(true);
                radioCustomer.setChecked(false);
            } else {
                radioVendor.setChecked(false);
                radioCustomer.setChecked(true);
            }


            // Each handler toggles its flag from false to true. The order matters: with KNET on,
            // onCreditCard can turn credit on without forcing anything.
            if (invoiceSetting.getBoolean(P.knet_enabled)) {
                onKnet(null);
            }
            if (invoiceSetting.getBoolean(P.credit_enabled)) {
                onCreditCard(null);
            }

            // The match is exact and case-sensitive. Anything other than "a4" becomes roll, and
            // any print_lang other than "ar" or "eng" becomes auto.
            if (invoiceSetting.getString(P.print_type).equals("a4")) {
                onA4Pressed(null);
            } else {
                onRollPressed(null);
            }

            if (invoiceSetting.getString(P.print_lang).equals("ar")) {
                onArabicPressed(null);
            } else if (invoiceSetting.getString(P.print_lang).equals("eng")) {
                onEnglishPressed(null);
            } else {
                onAutoPressed(null);
            }


        } else {
            // With no saved settings, this toggles KNET from false to true, so KNET is the default
            // payment option.
            onKnet(null);
        }
    }


    public void onToggleLanguage(View view) {
        // The label text is chosen from the switch's current state.
        Log.e("lang", isArabic.isChecked() + "");
        if (isArabic.isChecked()) {
            isArabic.setText("  عربى  ");
        } else {
            isArabic.setText("  English  ");
        }
    }

    public void onCanExpire(View view) {
        findViewById(R.id.boxDate).setVisibility(canExpire.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * The flag toggles first and is then forced back on in two cases: when credit cards are
     * unavailable, or when credit is off. So KNET can be switched off only while credit is on.
     * Example: with KNET and credit both on, a tap gives isKnet false.
     */
    public void onKnet(View view) {
        isKnet = !isKnet;
        if (App.session.getJson(P.credit_card_payment).getInt(P.is_credit_card) == 0) isKnet = true;
        if (!isCredit) isKnet = true;

        btnKnet.setBackgroundResource(isKnet ? R.drawable.payment_option_selected : R.drawable.payment_option_normal);
        imageKnet.setBackgroundResource(isKnet ? R.drawable.checked : R.drawable.unchecked);
        imageCC.setBackgroundResource(isCredit ? R.drawable.checked : R.drawable.unchecked);
    }

    /**
     * This mirrors onKnet: credit can be switched off only while KNET is on, so at least one
     * option stays selected. Both check images are redrawn because either flag may have been
     * forced.
     */
    public void onCreditCard(View view) {
        isCredit = !isCredit;
        if (!isKnet) isCredit = true;

        btnCredit.setBackgroundResource(isCredit ? R.drawable.payment_option_selected : R.drawable.payment_option_normal);
        imageKnet.setBackgroundResource(isKnet ? R.drawable.checked : R.drawable.unchecked);
        imageCC.setBackgroundResource(isCredit ? R.drawable.checked : R.drawable.unchecked);
    }

    /**
     * These buttons are kept opposite each other by hand, so exactly one stays checked after a
     * tap.
     */
    public void onCustomer(View view) {
        radioVendor.setChecked(!radioCustomer.isChecked());
    }

    public void onVendor(View view) {
        radioCustomer.setChecked(!radioVendor.isChecked());
    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * The fields are written with the same keys and codes that onCreate reads back. Examples:
     * "ar"/"eng", "v"/"c", "a4"/"roll", and days as position + 1. The user id comes from the
     * session's user_data.
     */
    public void onSave(View view) {

        Json invoiceSetting = new Json();
        invoiceSetting.addInt(P.user_id, App.session.getJson(P.user_data).getInt(P.user_id));
        invoiceSetting.addString(P.invoice_lang, isArabic.isChecked() ? "ar" : "eng");
        invoiceSetting.addBool(P.can_expire, canExpire.isChecked());
        invoiceSetting.addInt(P.days, spinnerDays.getSelectedItemPosition() + 1);
        invoiceSetting.addBool(P.knet_enabled, isKnet);
        invoiceSetting.addBool(P.credit_enabled, isCredit);
        invoiceSetting.addString(P.service_charge_applied_to, radioVendor.isChecked() ? "v" : "c");


        if (((RadioButton) findViewById(R.id.radioA4)).isChecked()) {
            invoiceSetting.addString(P.print_type, "a4");
        } else {
            invoiceSetting.addString(P.print_type, "roll");
        }

        // Arabic is checked first, then English, and anything else is saved as "auto". The
        // exclusive handlers below ensure only one of the three is checked.
        if (((RadioButton) findViewById(R.id.radioArabic)).isChecked()) {
            invoiceSetting.addString(P.print_lang, "ar");
        } else if (((RadioButton) findViewById(R.id.radioEnglish)).isChecked()) {
            invoiceSetting.addString(P.print_lang, "eng");
        } else {
            invoiceSetting.addString(P.print_lang, "auto");
        }

        S.addInvoiceSetting(invoiceSetting);
        onBack(null);
    }

    /**
     * The three print-language buttons are exclusive only because each handler unchecks the other
     * two.
     */
    public void onArabicPressed(View v) {
        ((RadioButton) findViewById(R.id.radioEnglish)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioArabic)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioAuto)).setChecked(false);
    }

    public void onEnglishPressed(View v) {
        ((RadioButton) findViewById(R.id.radioEnglish)).setChecked(true);
        ((RadioButton) findViewById(R.id.radioAuto)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioArabic)).setChecked(false);
    }

    public void onAutoPressed(View v) {
        ((RadioButton) findViewById(R.id.radioArabic)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioEnglish)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioAuto)).setChecked(true);
    }


    /**
     * Each handler of the A4/roll pair unchecks the other, so onSave's radioA4 test decides
     * between the two.
     */
    public void onA4Pressed(View v) {
        ((RadioButton) findViewById(R.id.radioRoll)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioA4)).setChecked(true);
    }

    public void onRollPressed(View v) {
        ((RadioButton) findViewById(R.id.radioA4)).setChecked(false);
        ((RadioButton) findViewById(R.id.radioRoll)).setChecked(true);
    }
}
