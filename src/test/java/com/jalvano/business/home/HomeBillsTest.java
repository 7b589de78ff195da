/*
 * Tests Home's sent and received pages and the all-bills screen against the test backend, using
 * the HomeTestCase helpers to sign up, send bills, start screens and poll until lists change. Each
 * test makes its own account and bills, clicks row and dialog buttons, and checks the intents,
 * toasts, dialogs or server rows that follow. The last test calls the server's dev pay route
 * directly, showing that a bill can be paid only once and then moves from the sent list to the
 * received list.
 */
package com.jalvano.business.home;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adoisstudio.helper.Json;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.AllBillsActivity;
import com.jalvano.business.app.home.ReceivedPaymentFragment;
import com.jalvano.business.app.home.SentPaymentFragment;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.bills.BillsTest;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Home's received and sent pages, the all-bills screen and their row actions, and the server's way
 * for a customer to pay a bill.
 */
public class HomeBillsTest extends HomeTestCase {

    /**
     * English month name and four-digit year of today's date; bills sent during a test fall in
     * this month, so section headers are expected to begin with it.
     */
    private static final String MONTH = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(new Date());

    /**
     * Clicks the given button, such as AlertDialog.BUTTON_POSITIVE, on the most recently shown
     * alert dialog, so it must be called only after that dialog has appeared.
     */
    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void sentPageSearchesAndActsOnItsRows() throws Exception {
        signedUpAccount();
        // The value sendBill returns is kept so the detail intent can later be checked for it.
        String lina = sendBill("Lina", "55598765", "4");
        sendBill("Karim", "55511111", "6");
        HomeActivity home = home();
        View sent = page(home, SentPaymentFragment.class).requireView();
        View list = sent.findViewById(R.id.list);
        home.onSentBills();
        waitUntil(() -> row(list, "Karim") != null);
        // The two unpaid bills of 4 and 6 sum to 10, which the month header shows after the month
        // and a " | ".
        assertTrue(screenText(sent).contains(MONTH + " | " + S.formatKD("10")));

        ((EditText) sent.findViewById(R.id.inputSearch)).setText("karim");
        assertNotNull(row(list, "Karim"));
        assertNull(row(list, "Lina"));
        ((EditText) sent.findViewById(R.id.inputSearch)).setText("");

        row(list, "Lina").findViewById(R.id.listItem).performClick();
        Intent detail = next(home);
        assertEquals(InvoiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getStringExtra(P.data).contains(lina));

        row(list, "Lina").findViewById(R.id.btnDuplicate).performClick();
        // The duplicate opens a new bill form prefilled with Lina's name and number.
        SendBillActivity copy = start(SendBillActivity.class, next(home));
        assertTrue(screenText(copy.getWindow().getDecorView()).contains("Order of Lina"));
        assertTrue(screenText(copy.getWindow().getDecorView()).contains("55598765"));

        row(list, "Lina").findViewById(R.id.btnResend).performClick();
        waitUntil(() -> "The bill has been sent again to Lina.".equals(toast()));

        row(list, "Karim").findViewById(R.id.btnShare).performClick();
        Intent share = next(home);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Dear Karim"));

        // The first delete is cancelled, so Karim must survive it; only the second, confirmed
        // delete removes the row, and Lina must remain.
        row(list, "Karim").findViewById(R.id.btnDelete).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        row(list, "Karim").findViewById(R.id.btnDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> row(list, "Karim") == null && row(list, "Lina") != null);
    }

    @Test
    public void receivedPageFiltersRefreshesAndSharesPaidReceipt() throws Exception {
        signedUpAccount();
        // Backend.pay marks the bill paid so that it appears on the received page.
        assertTrue(Backend.pay(sendBill("Omar", "55512345", "7")));
        HomeActivity home = home();
        View received = page(home, ReceivedPaymentFragment.class).requireView();
        View list = received.findViewById(R.id.list);
        home.onRecPayments();
        waitUntil(() -> row(list, "Omar") != null);
        // With a single paid bill of 7, the total shows 7.
        assertEquals(S.formatKD("7"), ((TextView) received.findViewById(R.id.total)).getText().toString());

        // Choosing another month and picking spinner entry 1 selects a period the test expects to
        // hold none of today's bills, so the empty message shows and Omar disappears.
        received.findViewById(R.id.btnFilter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOtherMonth).performClick();
        Dialog months = ShadowDialog.getLatestDialog();
        ((Spinner) months.findViewById(R.id.spinnerYear)).setSelection(1);
        months.findViewById(R.id.btnApply).performClick();
        waitUntil(() -> received.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
        assertNull(row(list, "Omar"));
        // Switching back to all months brings Omar's row back.
        received.findViewById(R.id.btnFilter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAllMonth).performClick();
        waitUntil(() -> row(list, "Omar") != null);

        // A second paid bill of 5 appears only after pull-to-refresh, raising the total to 7 + 5 =
        // 12.
        assertTrue(Backend.pay(sendBill("Huda", "55544444", "5")));
        pull(received);
        waitUntil(() -> row(list, "Huda") != null);
        assertEquals(S.formatKD("12"), ((TextView) received.findViewById(R.id.total)).getText().toString());

        // Storage permission and a made-up activity that accepts ACTION_SEND of PDFs give the
        // share something to save to and resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ComponentName viewer = new ComponentName("org.pdf", "org.pdf.Share");
        shadowOf(home.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdf = new IntentFilter(Intent.ACTION_SEND);
        pdf.addDataType("application/pdf");
        pdf.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(home.getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        row(list, "Omar").findViewById(R.id.btnShare).performClick();
        // The file-saved dialog comes first; its negative button lets the share carry on to the
        // chooser.
        awaitDialogSaying(home.getString(R.string.file_saved));
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent chooser = awaitNext(home);
        // The chooser wraps the ACTION_SEND intent whose stream points at the saved file;
        // ISO-8859-1 maps each byte to one char, so the "%PDF" header can be compared as text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }

    @Test
    public void allBillsListsSectionsAndResendsAndDeletesRows() throws Exception {
        signedUpAccount();
        assertTrue(Backend.pay(sendBill("Omar", "55512345", "7")));
        sendBill("Lina", "55598765", "4");
        AllBillsActivity all = start(AllBillsActivity.class);
        RecyclerView list = all.findViewById(R.id.list);
        waitUntil(() -> row(list, "Lina") != null && row(list, "Omar") != null);
        // The month header lists the two bill amounts, 7 then 4, after the month.
        assertTrue(screenText(list).contains(MONTH + " | " + S.formatKD("7") + " | " + S.formatKD("4")));

        // Resent with an expiry picked on a device whose digits are Arabic: the server gets Latin ones.
        Locale.setDefault(new Locale("ar"));
        // Resending offers SMS, then a confirmation, then a date picker for the link's expiry.
        row(list, "Lina").findViewById(R.id.btnResend).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSms).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        BillsTest.pick(tomorrow);
        awaitDialogSaying("The bill has been sent again to Lina.");
        // The bill's id is read from the Json tag on the row's item view and used to look up its
        // row on the server.
        String lina = ((Json) row(list, "Lina").findViewById(R.id.listItem).getTag()).getString(P.id);
        // The expiry must start with tomorrow as yyyy-MM-dd in Latin digits, even though the
        // default locale is Arabic.
        assertTrue(BillsTest.serverRow(lina).getString("link_expired_on")
                .startsWith(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(tomorrow.getTime())));

        // A paid bill's row hides its delete button, while the unpaid row can still be deleted.
        assertEquals(View.GONE, row(list, "Omar").findViewById(R.id.btnDelete).getVisibility());
        row(list, "Lina").findViewById(R.id.btnDelete).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        awaitDialogSaying("The bill has been deleted.");
        waitUntil(() -> row(list, "Lina") == null && row(list, "Omar") != null);

        // A receipt the server refuses (the user has switched accounts meanwhile) is not saved.
        signedUpAccount();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(list, "Omar").findViewById(R.id.btnShare).performClick();
        // The refused receipt ends in the network error dialog.
        awaitDialogSaying(all.getString(R.string.errNetwork));
    }

    @Test
    public void recycledRowOfAPaidBillShowsDeleteAgainForAnUnpaidOne() throws Exception {
        signedUpAccount();
        assertTrue(Backend.pay(sendBill("Omar", "55512345", "7")));
        sendBill("Lina", "55598765", "4");
        RecyclerView list = start(AllBillsActivity.class).findViewById(R.id.list);
        // Two bills give three adapter items; positions 1 and 2 are bound below as the two bill
        // rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 1);
        // The order of the two rows isn't fixed, so position 1 is bound first and, if it isn't
        // Omar, the paid row is taken to be 2; 3 - paid then gives the other row (paid 1 gives 2,
        // paid 2 gives 1).
        int paid = 1;
        adapter.bindViewHolder(holder, paid);
        if (!((TextView) holder.itemView.findViewById(R.id.name)).getText().toString().equals("Omar")) paid = 2;
        adapter.bindViewHolder(holder, paid);
        assertEquals(View.GONE, holder.itemView.findViewById(R.id.btnDelete).getVisibility());
        // Rebinding the same holder from the paid row to the unpaid one checks that a reused row
        // shows delete again rather than keeping it hidden.
        adapter.bindViewHolder(holder, 3 - paid);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.btnDelete).getVisibility());
    }

    @Test
    public void customerPaysABillOnTheServerOnce() throws Exception {
        signedUpAccount();
        String order = sendBill("Omar", "55512345", "7");
        JSONObject pay = new JSONObject().put("order_number", order);
        // The first pay of the order number succeeds; the same request a second time returns
        // status false.
        assertTrue(call(S.url_main + "dev/pay", pay).getBoolean("status"));
        assertFalse(call(S.url_main + "dev/pay", pay).getBoolean("status"));
        JSONObject received = call(S.url_received_bills, new JSONObject().put(P.token, S.getToken()));
        // The paid bill's order number becomes the payment_id of the first row in the first
        // received section, and the sent list is left empty.
        assertEquals(order, received.getJSONArray("new_data").getJSONObject(0).getJSONArray("data").getJSONObject(0).getString("payment_id"));
        assertEquals(0, call(S.url_sent_bills, new JSONObject().put(P.token, S.getToken())).getJSONArray("new_data").length());
    }
}
