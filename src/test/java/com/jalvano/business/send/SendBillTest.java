/*
 * Robolectric tests of bill sending: form checks, one bill per recipient, phone contacts turned
 * into recipients through a selector and a picker screen, loan-account bills, and the success
 * screen's sharing. Every test first calls signedUpWithSettings, which signs up, posts any account
 * settings, and lets Home's dashboard load them into S before a form opens. Results are read back
 * from the server through serverBills or from BillsActivity rows. The Contacts provider supplies a
 * fixed phone book for the import test. Screens are chained by starting the intent each step
 * queues and handing results back with receiveResult.
 */
package com.jalvano.business.send;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.app.send.ContactSelectorActivity;
import com.jalvano.business.app.send.LoanAccountActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.app.send.SuccessActivity;
import com.jalvano.business.bills.BillsTest;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.wafflecopter.multicontactpicker.MultiContactPickerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The send-bill form, the contact import, the loan accounts and the success screen,
 * against the stand-in server.
 */
@Config(qualifiers = "h1600dp")
public class SendBillTest extends AppTestCase {

    /** Signs up and opens the home screen, whose dashboard stores the account's settings (limits, payment options). */
    static void signedUpWithSettings(String settings) throws Exception {
        signedUpAccount();
        // The settings JSON gets the session token added and is posted to the dev/account endpoint
        // before Home starts, so the dashboard answer reflects it.
        if (settings != null) call(S.url_main + "dev/account", new JSONObject(settings).put(P.token, App.session.getString(P.token)));
        App.session.addBool(P.dont_show_tour, true);
        start(HomeActivity.class);
        // A positive S.max_amount_limit is the sign that the dashboard answer has been stored, so
        // forms opened afterwards see the limits and payment options.
        waitUntil(() -> S.max_amount_limit > 0);
    }

    /**
     * Recipient rows are the children of R.id.list in order: index 0 is the first row, and each
     * onAddMore adds the next one.
     */
    static View recipient(SendBillActivity form, int index) {
        return ((LinearLayout) form.findViewById(R.id.list)).getChildAt(index);
    }

    static void fill(View row, int id, String text) {
        ((EditText) row.findViewById(id)).setText(text);
    }

    static String field(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The session account's bills on the server, newest first. */
    static JSONArray serverBills() throws Exception {
        // With version "2" the answer groups bills under new_data; only the first group's data
        // array is returned.
        JSONObject list = call(S.url_all_bills, new JSONObject().put(P.token, App.session.getString(P.token)).put("version", "2"));
        return list.getJSONArray(P.new_data).getJSONObject(0).getJSONArray(P.data);
    }

    @Test
    public void sendBillToTwoCustomers() throws Exception {
        // Limit 100 and 60 minutes are what the amount clamp and the expiry check below rely on.
        signedUpWithSettings("{\"max_amount_limit\": 100, \"minutes\": 60}");
        // The invoice settings, as InvoiceSettingsActivity keeps them: Arabic, KNET and credit card, the vendor pays the fee.
        Json settings = new Json();
        settings.addString(P.user_id, App.session.getString(P.user_id));
        settings.addString(P.invoice_lang, "ar");
        settings.addBool(P.knet_enabled, true);
        settings.addBool(P.credit_enabled, true);
        settings.addString(P.service_charge_applied_to, "v");
        // The form builds the bill's language, payment methods and fee payer from this stored
        // setting.
        S.addInvoiceSetting(settings);
        SendBillActivity form = start(SendBillActivity.class);
        fill(recipient(form, 0), R.id.name, "Huda");
        fill(recipient(form, 0), R.id.phone, "55511111");
        form.onAddMore(null);
        fill(recipient(form, 1), R.id.name, "Omar");
        fill(recipient(form, 1), R.id.email, "omar@shop.test");
        type(form, R.id.amount, "150");
        // 150 exceeds the limit of 100, so the field is reset to the limit, shown as "100.0".
        assertEquals("100.0", ((EditText) form.findViewById(R.id.amount)).getText().toString());
        type(form, R.id.amount, "25.5");
        type(form, R.id.description, "Catering");
        click(form, R.id.canExpire);
        String expiresOn = (String) form.findViewById(R.id.selectedDate).getTag();
        // Integer division turns milliseconds into whole minutes. 59 is also accepted because time
        // passes after the form sets the date; for example, 59 min 59.5 s left gives 59.
        long minutes = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(expiresOn).getTime() - System.currentTimeMillis()) / 60000;
        assertTrue(expiresOn, minutes == 59 || minutes == 60);

        form.onSend(null);
        Intent success = awaitNext(form);
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        JSONArray bills = serverBills();
        assertEquals(2, bills.length());
        for (int i = 0; i < 2; i++) {
            // The typed 25.5 is stored with three decimals as "25.500".
            assertEquals("25.500", bills.getJSONObject(i).getString("actual_amount"));
            assertEquals("Catering", bills.getJSONObject(i).getString(P.message));
            assertEquals(expiresOn, bills.getJSONObject(i).getString("link_expired_on"));
            assertEquals("ar", bills.getJSONObject(i).getString(P.invoice_lang));
            // The two enabled methods appear in this order, and the setting "v" (vendor pays) is
            // stored as "1".
            assertEquals("KNET, Credit card", bills.getJSONObject(i).getString(P.payment_method));
            assertEquals("1", bills.getJSONObject(i).getString(P.service_charge_applied_to));
        }
        BillsActivity list = start(BillsActivity.class);
        BillsTest.row(list, "Huda");
        BillsTest.row(list, "Omar");
    }

    @Test
    public void theFormChecksItsFields() throws Exception {
        signedUpWithSettings(null);
        SendBillActivity form = start(SendBillActivity.class);
        form.onSend(null);
        // An empty amount is caught first, before any recipient check.
        assertEquals(form.getString(R.string.enter_valid_amount), toast());
        type(form, R.id.amount, "5");
        // Rows pair with errors by index: an empty name, a 4-digit phone, and an email without a
        // domain. Each shows its own toast, followed by errMissingUser as the latest one.
        String[][] customers = {{"", "55511111", ""}, {"Huda", "5551", ""}, {"Huda", "", "huda@"}};
        int[] errors = {R.string.errName, R.string.errPhone, R.string.errEmail};
        for (int i = 0; i < errors.length; i++) {
            fill(recipient(form, 0), R.id.name, customers[i][0]);
            fill(recipient(form, 0), R.id.phone, customers[i][1]);
            fill(recipient(form, 0), R.id.email, customers[i][2]);
            form.onSend(null);
            // showedToast looks at every toast shown, while toast() returns only the latest one.
            assertTrue(ShadowToast.showedToast(form.getString(errors[i])));
            assertEquals(form.getString(R.string.errMissingUser), toast());
        }
        fill(recipient(form, 0), R.id.email, "huda@shop.test");
        // KNET, chosen for the account (service_charge_to 1), tapped off: no payment method left.
        form.onKnet(null);
        form.onSend(null);
        assertEquals(form.getString(R.string.errSelectPaymentMethod), toast());
        assertEquals(null, next(form));
    }

    /** The phone's contacts: Ali with a number and an email, Mona with two numbers. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() {
            return true;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                rows.addRow(new Object[]{1L, "Ali Hassan"});
                rows.addRow(new Object[]{2L, "Mona"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // Rows are matched to contacts by the first column: Ali (1) has one number, and
                // Mona (2) has two.
                rows.addRow(new Object[]{1L, "+965 5554-4444"});
                rows.addRow(new Object[]{2L, "6667 7777"});
                rows.addRow(new Object[]{2L, "6668 8888"});
            } else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI)) {
                rows.addRow(new Object[]{1L, "ali@mail.test"});
            }
            return rows;
        }

        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider is read-only: insert returns null, and delete and update report 0 rows.
         */
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsBecomeRecipients() throws Exception {
        signedUpWithSettings(null);
        // Contact queries made by the app now reach the Contacts class, and the granted permission
        // lets the selector read them without asking.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        SendBillActivity form = start(SendBillActivity.class);
        form.onImportContact(null);
        Intent toSelector = next(form);
        // The selector is built through a controller instead of start, so it can be recreated
        // later in the test.
        ActivityController<ContactSelectorActivity> selectorScreen = Robolectric.buildActivity(ContactSelectorActivity.class, toSelector).setup();
        ContactSelectorActivity selector = selectorScreen.get();
        Intent toPicker = next(selector);
        MultiContactPickerActivity picker = start(MultiContactPickerActivity.class, toPicker);
        // The picker's content view is navigated by position: child 1 is the contact list, and the
        // second child of child 2 confirms the choice.
        LinearLayout screen = (LinearLayout) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        ((ListView) screen.getChildAt(1)).setItemChecked(0, true);
        ((ListView) screen.getChildAt(1)).setItemChecked(1, true);
        ((LinearLayout) screen.getChildAt(2)).getChildAt(1).performClick();

        // The picker's result is handed back to the selector, which then lists each chosen contact
        // with its numbers.
        shadowOf(selector).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // Mona's second number is ticked too, then the screen turns: the rows and ticks stay.
        LinearLayout monaNumbers = ((LinearLayout) selector.findViewById(R.id.list)).getChildAt(1).findViewById(R.id.listNumbers);
        ((CheckBox) monaNumbers.getChildAt(1).findViewById(R.id.selected)).setChecked(true);
        // Recreating the selector simulates a configuration change. No new intent means the picker
        // is not relaunched, and the rows and ticks survive.
        selector = selectorScreen.recreate().get();
        assertEquals(null, next(selector));
        selector.onDone(null);
        shadowOf(form).receiveResult(toSelector, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
        // Numbers lose the country prefix, spaces and dashes ("+965 5554-4444" becomes
        // "55544444"). Each ticked number of Mona's becomes its own row with an empty email.
        assertEquals("Ali Hassan 55544444 ali@mail.test", field(recipient(form, 0), R.id.name) + " "
                + field(recipient(form, 0), R.id.phone) + " " + field(recipient(form, 0), R.id.email));
        assertEquals("Mona 66677777 ", field(recipient(form, 1), R.id.name) + " "
                + field(recipient(form, 1), R.id.phone) + " " + field(recipient(form, 1), R.id.email));
        assertEquals("Mona 66688888 ", field(recipient(form, 2), R.id.name) + " "
                + field(recipient(form, 2), R.id.phone) + " " + field(recipient(form, 2), R.id.email));
    }

    @Test
    public void loanAccountBill() throws Exception {
        // With this vendor_type, the bill list's send button leads to LoanAccountActivity instead
        // of the plain form.
        signedUpWithSettings("{\"vendor_type\": 4}");
        BillsActivity bills = start(BillsActivity.class);
        click(bills, R.id.btnSendBill);
        LoanAccountActivity loans = start(LoanAccountActivity.class, next(bills));
        // A 9-digit civil ID is refused with errCivil; the 12-digit one below is accepted.
        type(loans, R.id.civil_id, "285010112");
        loans.onFetchLoanAccount(null);
        assertEquals(loans.getString(R.string.errCivil), toast());
        type(loans, R.id.civil_id, "285010112345");
        loans.onFetchLoanAccount(null);
        LinearLayout list = loans.findViewById(R.id.list);
        waitUntil(() -> list.getChildCount() == 2);
        assertEquals("LN-100231", field(list.getChildAt(0), R.id.account_no));
        // A mistyped ID afterwards is refused; the listed accounts keep the ID they were found by.
        type(loans, R.id.civil_id, "2850101");
        loans.onFetchLoanAccount(null);

        list.getChildAt(0).findViewById(R.id.btn_loan).performClick();
        Intent toForm = next(loans);
        SendBillActivity form = start(SendBillActivity.class, toForm);
        assertEquals("Ahmad Al-Salem", field(recipient(form, 0), R.id.name));
        // The form is prefilled from the loan account. An amount of 10 is refused with
        // enter_valid_loan_amount, while 135 passes.
        assertEquals("135.000", ((EditText) form.findViewById(R.id.amount)).getText().toString());
        type(form, R.id.amount, "10");
        form.onSend(null);
        assertEquals(form.getString(R.string.enter_valid_loan_amount), toast());
        type(form, R.id.amount, "135");
        form.onSend(null);
        assertEquals(SuccessActivity.class.getName(), awaitNext(form).getComponent().getClassName());
        // Delivering the form's result code back to the loan screen makes it finish.
        shadowOf(loans).receiveResult(toForm, shadowOf(form).getResultCode(), null);
        assertTrue(loans.isFinishing());

        JSONObject bill = serverBills().getJSONObject(0);
        // Name, phone, civil ID, account number and late amount all come from the chosen loan
        // account.
        assertEquals("Ahmad Al-Salem 55512345 285010112345 LN-100231 15.0", bill.getString(P.user_name) + " " + bill.getString(P.phone)
                + " " + bill.getString("civil_id") + " " + bill.getString("account_number") + " " + bill.getString("late_amount"));
    }

    @Test
    public void aLoanVendorsDuplicateKeepsTheTypedName() throws Exception {
        signedUpWithSettings("{\"vendor_type\": 4}");
        // The duplicated bill opens the form already filled, so it is sent without typing; the
        // name must stay Huda rather than being replaced by loan data.
        BillsTest.bill("Huda", 10);
        BillsActivity bills = start(BillsActivity.class);
        BillsTest.row(bills, "Huda").findViewById(R.id.btnDuplicate).performClick();
        SendBillActivity form = start(SendBillActivity.class, next(bills));
        form.onSend(null);
        assertEquals(SuccessActivity.class.getName(), awaitNext(form).getComponent().getClassName());
        assertEquals("Huda", serverBills().getJSONObject(0).getString(P.user_name));
    }

    /** Sends a bill of 10 KD to these customers as the form does; the server's answer. */
    static JSONObject sent(String... names) throws Exception {
        // The phones are "5551111" followed by the index, for example 55511110 and 55511111, with
        // empty emails and payment method "1".
        JSONArray people = new JSONArray();
        for (int i = 0; i < names.length; i++)
            people.put(new JSONObject().put("name", names[i]).put("mobile_number", "5551111" + i).put("email", ""));
        return call(S.url_send_bills, new JSONObject().put(P.token, App.session.getString(P.token)).put(P.amount, "10")
                .put(P.user, people).put(P.payment_method, "1"));
    }

    static SuccessActivity successScreen(JSONObject sent) {
        SuccessActivity success = start(SuccessActivity.class, new Intent(RuntimeEnvironment.getApplication(), SuccessActivity.class)
                .putExtra(P.data, sent.toString()));
        // Advances the main looper by 1.5 s so that delayed work from the screen has run; the
        // tests read the share dialog right after.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return success;
    }

    @Test
    public void successScreenSharesTheLink() throws Exception {
        signedUpWithSettings(null);
        BillsTest.installWhatsApp();
        // A name with "&" and "#" checks that it reaches the header text unchanged.
        JSONObject one = sent("Huda & Sons #2");
        SuccessActivity success = successScreen(one);
        assertTrue(((TextView) success.findViewById(R.id.great_news)).getText().toString().endsWith("Huda & Sons #2"));
        String link = one.getJSONArray(P.result).getJSONObject(0).getString(P.share_link);
        assertEquals(link, ((TextView) success.findViewById(R.id.payment_link)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWhatsapp).performClick();
        // The share intent's data carries the server's share_message in its text query parameter.
        assertEquals(one.getString(P.share_message), next(success).getData().getQueryParameter("text"));
        success.onCopy(null);
        assertEquals(link, ((ClipboardManager) success.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());

        // Several customers: sent again by SMS.
        SuccessActivity both = successScreen(sent("Huda", "Omar"));
        // With more than one customer the single-chat share button is hidden; the SMS button
        // resends, and the header then lists the names joined with ", ".
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btnWhatsapp).getVisibility());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSms).performClick();
        waitUntil(() -> ((TextView) both.findViewById(R.id.great_news)).getText().toString()
                .equals(both.getString(R.string.sms_sent_successfully_to) + " Huda, Omar"));
    }
}
