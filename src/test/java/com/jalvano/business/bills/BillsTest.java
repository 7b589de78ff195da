/*
 * Tests the bills list, its row actions, the bill detail, the print preview and saved receipts,
 * checking both the screen and what the server then holds. Static helpers create records on the
 * server (bills and orders), read a bill back and open the list with a given action extra. row and
 * shown move the main looper's clock 20 ms at a time, because the RecyclerView lays out only as
 * the clock moves. Every test begins with signedUpAccount so the records belong to a new account.
 * Two nested shadows give WebView a print adapter and record the job PrintManager receives.
 */
package com.jalvano.business.bills;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adoisstudio.helper.Json;
import com.jalvano.business.App;
import com.jalvano.business.AppTestCase;
import com.jalvano.business.R;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.home.bills.PrintPreviewActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.jalvano.business.services.MyFCMService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.GregorianCalendar;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The bills screen, its row actions, the bill detail and the print preview, against the
 * stand-in server. The screen is tall so that the list lays out all its rows.
 */
@Config(qualifiers = "h1600dp")
public class BillsTest extends AppTestCase {

    /** Sends a bill from the session's account, as the send form does; returns its result entry. */
    public static JSONObject bill(String name, double amount) throws Exception {
        // One recipient with a mobile number and an empty email.
        JSONObject person = new JSONObject().put("name", name).put("mobile_number", "55511111").put("email", "");
        // The answer's result array has one entry per recipient; the first carries the id and
        // order_number later tests use.
        return call(S.url_send_bills, new JSONObject().put(P.token, App.session.getString(P.token))
                .put(P.user_id, App.session.getString(P.user_id)).put(P.amount, "" + amount).put(P.description, "Order")
                .put(P.payment_method, "3").put(P.user, new JSONArray().put(person))).getJSONArray("result").getJSONObject(0);
    }

    /** A web link (2) or e-store (3) order of the session's account, paid by KNET (1) or cash on delivery (3). */
    static JSONObject order(String name, String serviceType, String method) throws Exception {
        // The returned data object carries the id and payment_id read by the tests.
        return call(S.url_main + "dev/order", new JSONObject().put(P.token, App.session.getString(P.token)).put("service_type", serviceType)
                .put("amount", "12").put("user_name", name).put("phone", "55533333").put("payment_method_type", method)).getJSONObject(P.data);
    }

    /** The session account's bill as the server lists it. */
    public static JSONObject serverRow(String id) throws Exception {
        JSONObject answer = call(S.url_invoice_details, new JSONObject().put(P.token, App.session.getString(P.token)).put(P.id, id));
        return answer.getJSONObject(P.data);
    }

    static BillsActivity openBills(int action) {
        // Tests pass a dashboard button id, or 0.
        return start(BillsActivity.class, new Intent(RuntimeEnvironment.getApplication(), BillsActivity.class).putExtra(P.action, action));
    }

    /** The list's text, after the frames that lay it out (Robolectric draws them as the clock moves). */
    static String shown(BillsActivity bills) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return screenText(bills.findViewById(R.id.list));
    }

    /** The bill row showing this customer name, once the list shows it. */
    public static View row(BillsActivity bills, String name) {
        RecyclerView list = bills.findViewById(R.id.list);
        // A one-slot array lets the lambda record its match; the last matching child is kept.
        View[] found = new View[1];
        waitUntil(() -> {
            // Each poll moves the clock 20 ms so new rows are laid out before they are searched.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView n = list.getChildAt(i).findViewById(R.id.name);
                // Children without a name view are skipped.
                if (n != null && n.getText().toString().equals(name)) found[0] = list.getChildAt(i);
            }
            return found[0] != null;
        });
        return found[0];
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the open date picker; the choice arrives as the looper runs. */
    public static void pick(Calendar date) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar months count from 0, as updateDate expects.
        picker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // No idle here: the chosen date is applied when callers next run the looper.
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    }

    /** A WhatsApp that opens api.whatsapp.com links, so the app finds one. */
    public static void installWhatsApp() {
        ComponentName whatsApp = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // The filter matches only https VIEW links on that one host, so only those resolve to this
        // component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        filter.addDataAuthority("api.whatsapp.com", null);
        // The activity is added before a filter can be attached to it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(whatsApp);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(whatsApp, filter);
    }

    /** Presses a button of the latest alert; its outcome comes as the looper runs (awaitDialog, waitUntil). */
    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    @Test
    public void billsScreenOpensFromEachFigureAndFilters() throws Exception {
        signedUpAccount();
        // One paid and one unpaid bill; only the paid one counts as collected.
        Backend.pay(bill("Huda", 10).getString("order_number"));
        String omar = bill("Omar", 20).getString("order_number");

        // Each dashboard figure opens the collected bills: the paid one, not the unpaid one.
        for (int figure : new int[]{R.id.btnTodaySales, R.id.btnThisMonthSales, R.id.btnThisMonthTransaction, R.id.btnThisMonthDeposited}) {
            BillsActivity bills = openBills(figure);
            row(bills, "Huda");
            assertFalse(shown(bills).contains("Omar"));
        }

        BillsActivity bills = openBills(R.id.btnThisMonthSales);
        // The All tab lists both bills, Awaiting only the unpaid one, and the search matches part
        // of a name regardless of case, so hud finds Huda.
        bills.findViewById(R.id.btnTypeAll).performClick();
        row(bills, "Omar");
        click(bills, R.id.btnTypeAwaiting);
        waitUntil(() -> !shown(bills).contains("Huda") && shown(bills).contains("Omar"));

        click(bills, R.id.btnTypeAll);
        row(bills, "Huda");
        type(bills, R.id.inputSearch, "hud");
        waitUntil(() -> !shown(bills).contains("Omar"));
        type(bills, R.id.inputSearch, "");

        // The service-type picker: no web links yet.
        bills.onBillType(null);
        // No web-link records exist yet, so that type shows the empty message and its title.
        tap(dialog(), R.id.btnWebLink);
        waitUntil(() -> bills.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
        assertEquals(bills.getString(R.string.web_links), text(bills, R.id.navTitle));
        bills.onBillType(null);
        tap(dialog(), R.id.btnInvoice);
        row(bills, "Omar");

        // A push reloads the open list: Omar has paid meanwhile.
        Backend.pay(omar);
        // Omar is paid on the server first; the push handler then makes the open list reload,
        // which is how the new status reaches the screen.
        Robolectric.buildService(MyFCMService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder().setNotification("Payment received", "Omar paid").build());
        // row is read again in each poll, so the reloaded row is the one checked.
        waitUntil(() -> screenText(row(bills, "Omar")).contains("Paid"));

        click(bills, R.id.btnSendBill);
        assertEquals(SendBillActivity.class.getName(), next(bills).getComponent().getClassName());
    }

    @Test
    public void invoiceRowActions() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        BillsActivity bills = openBills(0);

        row(bills, "Huda").findViewById(R.id.listItem).performClick();
        Intent detail = next(bills);
        assertEquals(InvoiceDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail receives the whole row as JSON in the data extra.
        assertEquals(huda.getString(P.id), new JSONObject(detail.getStringExtra(P.data)).getString(P.id));

        row(bills, "Huda").findViewById(R.id.btnDuplicate).performClick();
        Intent duplicate = next(bills);
        assertEquals(SendBillActivity.class.getName(), duplicate.getComponent().getClassName());
        assertEquals("Huda", duplicate.getStringExtra(P.name));
        // The duplicate form is prefilled with the name and the amount in three decimals.
        assertEquals("10.000", duplicate.getStringExtra(P.amount));

        // Resent by SMS, with an expiry date picked for tomorrow.
        row(bills, "Huda").findViewById(R.id.btnResend).performClick();
        // SMS is chosen and the alert confirmed; a date picker for the link's expiry follows.
        tap(dialog(), R.id.btnSms);
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        pick(tomorrow);
        awaitDialogSaying("The bill has been sent again to Huda.");
        // The server now has link_expired_status 1 and an expiry date starting with the picked
        // day.
        assertEquals(1, serverRow(huda.getString(P.id)).getInt("link_expired_status"));
        assertTrue(serverRow(huda.getString(P.id)).getString("link_expired_on")
                .startsWith(new SimpleDateFormat("yyyy-MM-dd").format(tomorrow.getTime())));

        // Deleting the only bill empties the list.
        row(bills, "Huda").findViewById(R.id.btnDelete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        awaitDialogSaying("The bill has been deleted.");
        waitUntil(() -> bills.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
    }

    @Test
    public void eStoreRowActions() throws Exception {
        signedUpAccount();
        JSONObject nora = order("Nora", "3", "1");
        // Both are e-store orders: Nora pays by KNET and Sami by cash on delivery.
        JSONObject sami = order("Sami", "3", "3");
        BillsActivity bills = openBills(0);

        row(bills, "Nora").findViewById(R.id.btnPrint).performClick();
        Intent print = next(bills);
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals(nora.getString(P.payment_id), print.getStringExtra(P.payment_id));

        row(bills, "Nora").findViewById(R.id.btnStatus).performClick();
        // Preparing sets the server's delivery_status to 2 and the row's label to the prepared
        // text.
        tap(dialog(), R.id.btnPreparing);
        waitUntil(() -> screenText(row(bills, "Nora")).contains(bills.getString(R.string.prepared)));
        assertEquals("2", serverRow(nora.getString(P.id)).getString("delivery_status"));

        // Cash on delivery: cancel instead of refund.
        View cod = row(bills, "Sami");
        // A cash-on-delivery row has no refund button; cancel takes its place.
        assertEquals(View.GONE, cod.findViewById(R.id.btnRefund).getVisibility());
        cod.findViewById(R.id.btnCancel).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        waitUntil(() -> "The order has been cancelled.".equals(toast()));
        assertEquals("cancelled", serverRow(sami.getString(P.id)).getString("eng_status"));
    }

    @Test
    public void billDetailFromARowAndFromAPush() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        Backend.pay(huda.getString("order_number"));
        BillsActivity bills = openBills(0);
        row(bills, "Huda").findViewById(R.id.listItem).performClick();
        InvoiceDetailActivity fromRow = start(InvoiceDetailActivity.class, next(bills));
        assertEquals("Huda", text(fromRow, R.id.clientName));
        assertEquals("10.000 KD", text(fromRow, R.id.invoiceAmount));

        // As HomeActivity opens it for a push: the bill's id, and the push's type ("" when none).
        InvoiceDetailActivity fromPush = start(InvoiceDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                InvoiceDetailActivity.class).putExtra(P.action_data, huda.getString(P.id)).putExtra(P.type, ""));
        // From a push only the id comes, so the screen loads the bill itself and must match the
        // row-opened screen.
        waitUntil(() -> "Huda".equals(text(fromPush, R.id.clientName)));
        assertEquals(text(fromRow, R.id.invoiceNumber), text(fromPush, R.id.invoiceNumber));
        assertEquals(text(fromRow, R.id.status), text(fromPush, R.id.status));

        fromPush.onCall(null);
        // Call dials the recipient's number.
        assertEquals("tel:55511111", next(fromPush).getData().toString());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        fromPush.onShare(null);
        // The negative button picks the Arabic receipt, saved with an _ar suffix.
        answer(AlertDialog.BUTTON_NEGATIVE);
        awaitDialogSaying(bills.getString(R.string.file_saved));
        File receipts = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Receipts");
        assertTrue(new File(receipts, "Receipt_Invoice_" + huda.getString(P.id) + "_ar.pdf").exists());
    }

    @Test
    public void aReceiptTheServerRefusesIsNotSaved() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        Backend.pay(huda.getString("order_number"));
        InvoiceDetailActivity detail = start(InvoiceDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                InvoiceDetailActivity.class).putExtra(P.data, serverRow(huda.getString(P.id)).toString()));
        // A second sign-up replaces the session, so the detail asks for the receipt with another
        // account's token and the server refuses it.
        signedUpAccount(); // meanwhile the user has switched to another of their accounts
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onShare(null);
        answer(AlertDialog.BUTTON_POSITIVE);
        // The refusal shows the network error, and no English receipt is written.
        awaitDialogSaying(detail.getString(R.string.errNetwork));
        File receipts = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Receipts");
        assertFalse(new File(receipts, "Receipt_Invoice_" + huda.getString(P.id) + "_eng.pdf").exists());
    }

    @Test
    public void aPushForADeletedBillClosesTheDetail() throws Exception {
        signedUpAccount();
        String id = bill("Huda", 10).getString(P.id);
        // The bill is deleted on the server before its detail opens for the id.
        call(S.url_delete_bill, new JSONObject().put(P.token, App.session.getString(P.token)).put(P.id, id));
        InvoiceDetailActivity detail = start(InvoiceDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                InvoiceDetailActivity.class).putExtra(P.action_data, id).putExtra(P.type, ""));
        // The detail closes itself and shows a not-found toast.
        waitUntil(detail::isFinishing);
        assertEquals("The record was not found.", toast());
    }

    @Test
    public void aPushAsTheBillsScreenStopsStillReloadsIt() throws Exception {
        signedUpAccount();
        ActivityController<BillsActivity> bills = Robolectric.buildActivity(BillsActivity.class).setup();
        waitUntil(() -> bills.get().findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);
        bill("Huda", 10);
        // doReload runs on another thread, as a push would, and finishes before the screen pauses
        // and stops; the stopped screen must still show the new bill.
        Thread push = new Thread(BillsActivity::doReload);
        push.start();
        push.join();
        bills.pause().stop();
        row(bills.get(), "Huda");
    }

    /** Robolectric's WebView draws nothing, so it has no print adapter; this one gives an empty one. */
    @Implements(WebView.class)
    public static class PrintableWebView extends ShadowWebView {
        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
            // Both callbacks do nothing; the adapter only has to exist for the job to be recorded.
            return new PrintDocumentAdapter() {
                public void onLayout(PrintAttributes old, PrintAttributes now, CancellationSignal signal, LayoutResultCallback callback, Bundle extras) {
                }

                public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal, WriteResultCallback callback) {
                }
            };
        }
    }

    /** The device's print service: keeps the job it was given. */
    @Implements(PrintManager.class)
    public static class PrintService {
        /**
         * Static so the test can read the last job: its name and media size id, or null when no
         * adapter came.
         */
        static String job;

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            job = adapter == null ? null : name + " " + attributes.getMediaSize().getId();
            return null;
        }
    }

    @Test
    @Config(shadows = {PrintableWebView.class, PrintService.class})
    public void printPreviewLoadsTheInvoiceAndPrintsIt() throws Exception {
        signedUpAccount();
        JSONObject nora = order("Nora", "3", "1");
        PrintPreviewActivity preview = start(PrintPreviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), PrintPreviewActivity.class)
                .putExtra(P.invoice_lang, "eng").putExtra(P.payment_id, nora.getString(P.payment_id)));
        WebView web = preview.findViewById(R.id.webView);
        // The page is fetched directly, since Robolectric's WebView does not load it.
        String url = shadowOf(web).getLastLoadedUrl();
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            in.transferTo(page);
            assertTrue(page.toString("UTF-8").contains("Nora"));
        }
        // Print stays disabled until the page finishes; calling the screen's client onPageFinished
        // enables it.
        assertFalse(preview.findViewById(R.id.btnPrint).isEnabled());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);

        click(preview, R.id.btnPrint);
        // The job name is the app name plus Document, printed on ISO A6.
        assertEquals(preview.getString(R.string.app_name) + " Document ISO_A6", PrintService.job);
    }

    @Test
    public void partialRefundKeepsTheTypedAmountAndNeedsTheRight() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        Backend.pay(huda.getString("order_number"));
        order("Wael", "2", "1");
        BillsActivity bills = openBills(0);

        row(bills, "Huda").findViewById(R.id.btnRefund).performClick();
        EditText amount = dialog().findViewById(R.id.inputAmount);
        // An amount above the bill's 10 is cut back to 10.0, while 4 is within the limit and is
        // kept.
        amount.setText("15");
        assertEquals("10.0", amount.getText().toString());
        amount.setText("4");
        Dialog refund = dialog();
        tap(refund, R.id.btnConfirm);
        waitUntil(() -> "A refund of 4.000 KD has been made.".equals(toast()));
        // The server records 4.000 as the refunded part.
        assertEquals("4.000", serverRow(huda.getString(P.id)).getString("refunded_amount"));

        // An invited user without the refund right gets no refund button.
        assertEquals(View.VISIBLE, row(bills, "Wael").findViewById(R.id.btnRefund).getVisibility());
        Json user = App.session.getJson(P.user_data);
        // The session's user becomes an invited user whose rights list only send_bill; a newly
        // opened screen then hides refund.
        user.addInt(P.is_normal_user, 1);
        user.addJSONArray(P.user_access, new JSONArray().put("send_bill"));
        App.session.addJson(P.user_data, user);
        BillsActivity invited = openBills(0);
        assertEquals(View.GONE, row(invited, "Wael").findViewById(R.id.btnRefund).getVisibility());
    }

    @Test
    public void receiptsInEnglishAndArabicAreSavedApart() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        Backend.pay(huda.getString("order_number"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BillsActivity bills = openBills(0);
        // Positive saves the English receipt and negative the Arabic one, each confirmed by the
        // saved dialog.
        for (int language : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            row(bills, "Huda").findViewById(R.id.btnShare).performClick();
            answer(language);
            awaitDialogSaying(bills.getString(R.string.file_saved));
        }
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Jalvano");
        // Read as ISO-8859-1 so each byte maps to one char and the %PDF header can be compared.
        String english = new String(Files.readAllBytes(new File(folder, "Receipt_Invoice_" + huda.getString(P.id) + "_eng.pdf").toPath()), "ISO-8859-1");
        String arabic = new String(Files.readAllBytes(new File(folder, "Receipt_Invoice_" + huda.getString(P.id) + "_ar.pdf").toPath()), "ISO-8859-1");
        assertTrue(english.startsWith("%PDF") && arabic.startsWith("%PDF"));
        // The two files differ, so each language is written to its own file.
        assertFalse(english.equals(arabic));
    }

    @Test
    public void whatsAppGetsTheWholeMessage() throws Exception {
        signedUpAccount();
        // A name with & and # checks that the message survives encoding into the link.
        JSONObject bill = bill("Huda & Sons #2", 10);
        installWhatsApp();
        BillsActivity bills = openBills(0);
        row(bills, "Huda & Sons #2").findViewById(R.id.btnResend).performClick();
        tap(dialog(), R.id.btnWhatsapp);
        Uri link = next(bills).getData();
        // The link carries the recipient number with the +965 prefix.
        assertTrue(link.toString().startsWith("https://api.whatsapp.com/send?phone=+96555511111&text="));
        // The decoded text parameter equals the server's share message in full.
        assertEquals(serverRow(bill.getString(P.id)).getString(P.share_message), link.getQueryParameter("text"));
    }

    @Test
    public void allMonthsDropsAnEarlierDateRange() throws Exception {
        signedUpAccount();
        bill("Huda", 10);
        BillsActivity bills = openBills(0);
        row(bills, "Huda");
        click(bills, R.id.btnFilter);
        tap(dialog(), R.id.btnAdvance);
        Dialog range = dialog();
        tap(range, R.id.inputStartDate);
        // A range long before the bill was made leaves the list empty.
        pick(new GregorianCalendar(2020, 0, 1));
        tap(range, R.id.inputEndDate);
        pick(new GregorianCalendar(2020, 0, 31));
        // The end date lands as the looper runs, so Apply waits until the field has text.
        waitUntil(() -> ((TextView) range.findViewById(R.id.inputEndDate)).length() > 0);
        tap(range, R.id.btnApply);
        waitUntil(() -> bills.findViewById(R.id.emptyMessage).getVisibility() == View.VISIBLE);

        click(bills, R.id.btnFilter);
        // All months drops the range, so the bill shows again.
        tap(dialog(), R.id.btnAllMonth);
        row(bills, "Huda");
    }

    @Test
    public void aRefundOnTheLastDaysOfDecemberKeepsItsYear() throws Exception {
        signedUpAccount();
        JSONObject huda = bill("Huda", 10);
        Backend.pay(huda.getString("order_number"));
        BillsActivity bills = openBills(0);
        row(bills, "Huda");
        // The list as the server would send it had the bill been refunded on 30 December 2024.
        JSONObject refunded = serverRow(huda.getString(P.id)).put(P.eng_status, "refunded").put("refunded_on", "2024-12-30 9:05:00");
        // A refund date in the last days of December, given as a server answer would be, must keep
        // its own year where a week-based year pattern would show the next one.
        JSONObject answer = new JSONObject().put(P.status, true).put(P.new_data, new JSONArray().put(new JSONObject()
                .put("sectionName", "December 2024").put(P.data, new JSONArray().put(refunded))));
        // onSuccess is called directly with the built answer, without a network request.
        bills.onSuccess(new Json(answer.toString()));
        assertTrue(shown(bills), shown(bills).contains("30 Dec, 2024 9:05"));
    }

    @Test
    public void inArabicTheMonthsAreNamedInArabic() throws Exception {
        signedUpAccount();
        Backend.pay(bill("Huda", 10).getString("order_number"));
        // The app switches to Arabic before the screen opens.
        App.getInstance().changeLanguage(true);
        BillsActivity bills = openBills(0);
        row(bills, "Huda");
        String year = "" + Calendar.getInstance().get(Calendar.YEAR);
        String english = ".*(Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec).*";
        // The section header starts with Arabic letters, then the current year and a bar, and no
        // English month abbreviation appears anywhere.
        assertTrue(shown(bills), shown(bills).matches("[\\u0600-\\u06FF]+ " + year + " \\|.*") && !shown(bills).matches(english));
        assertTrue(text(bills, R.id.navTitle), text(bills, R.id.navTitle).matches("[\\u0600-\\u06FF ]+"));
    }
}
