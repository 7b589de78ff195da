/*
 * Shows one bill record (an invoice, web link, e-store order or API payment) and offers actions on
 * it. The record arrives either as a JSON string in the launching intent, or as an id that load()
 * sends to the server, with onSuccess storing the reply. Either way it lands in the data field,
 * and setup() is called only after that assignment. setup() picks the title, delivery box, header
 * block and one of four status layouts by service_type, and each layout toggles its boxes by
 * eng_status. The click handlers read the same data to share text, save a receipt PDF fetched with
 * OkHttp into Downloads/Receipts, refresh two fields and redraw, dial or copy the phone number, or
 * open print preview.
 */
package com.jalvano.business.app.home.bills;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implements Api.OnAllApiEventListener so that load() can pass the activity itself as the
 * listener; onLoading, onSuccess and onError near the end of the class receive the events of the
 * invoice details request.
 */
public class InvoiceDetailActivity extends MyBaseActivity implements Api.OnAllApiEventListener {
    /**
     * Row container for the add*Item helpers. It is assigned in onCreate before either entry path
     * runs, so any helper called later can append to it.
     */
    private LinearLayout list;
    /**
     * The bill record that setup, the four status layouts and every click handler read. It is set
     * from the intent extra in onCreate or from the server reply in onSuccess. onRefresh also
     * writes two fields into it in place, so a redraw after a refresh sees the new values.
     */
    private Json data;
    /**
     * One dialog shared by the details request, the refresh request and the PDF download; each of
     * them shows it while busy and hides it when done.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_detail);
        // Cancels every notification the app currently shows, each time this screen is created.
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        // Created before load() can be called, because onLoading uses it as soon as the request
        // starts.
        loadingDialog = new LoadingDialog(this, false);

        list = findViewById(R.id.list);

        // A non-empty P.action_data extra means the record must be fetched by id. Otherwise the
        // whole record is expected as JSON under P.data. Folding a null extra into "" lets one
        // isEmpty check cover both the missing and the empty case.
        String id = getIntent().getStringExtra(P.action_data);
        if (id == null) id = "";
        if (!id.isEmpty()) {
            String type = getIntent().getStringExtra(P.type);
            // When no type extra is present, "1" is sent; the value goes into the request
            // unchanged as P.type.
            if (type == null) type = "1";
            // Asynchronous: setup() is not called here but from onSuccess once the reply arrives,
            // so data stays unset until then.
            load(id, type);
        } else {
            try {
                // Any exception while building or exploring the Json closes the screen at once
                // with the usual transition. The return keeps setup() from running with data
                // unset.
                data = new Json(getIntent().getStringExtra(P.data));
                data.exploreSelf();
            } catch (Exception e) {
                finish();
                overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
                return;
            }
            // On this path data is already filled, so the screen is drawn synchronously inside
            // onCreate.
            setup();
        }
    }

    /**
     * Builds the request from S.getRequest() plus the vendor business id and user id from
     * App.session and the given id and type, then posts it to S.url_invoice_details. The activity
     * is the listener, so progress goes to onLoading and the outcome to onSuccess or onError.
     */
    private void load(String id, String type) {
        Json req = S.getRequest();
        req.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        req.addString(P.user_id, App.session.getString(P.user_id));
        req.addString(P.id, id);
        req.addString(P.type, type);
        Api.newApi(this, S.url_invoice_details).addJson(req).onAllEvent(this).run("invoice details");
    }

    /**
     * Draws the whole screen from data. Title and delivery box come first, then the header block
     * (API layout or invoice layout), then refundBox and depositBox are hidden before one status
     * layout decides whether to show them. onRefresh calls this again on a filled screen, so the
     * boxes are reset to hidden on every pass and the old state cannot leak into the new one.
     */
    private void setup() {
        setNavTitle();

        setDeliveryBox();

        // Any service_type other than SERVICE_TYPE_API gets the invoice header, including values
        // none of the four constants match. Such values then reach none of the status layouts
        // below, so the amount, date and message views are left unset.
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
            setInvoiceInfoForApi();
        } else {
            setInvoiceInfo();
        }

        // Reset for the redraw case: only the refunded, refund_requested and settled branches turn
        // these back on.
        findViewById(R.id.refundBox).setVisibility(View.GONE);
        findViewById(R.id.depositBox).setVisibility(View.GONE);
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_INVOICE)) {
            setupInvoice();
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
            setupWebLink();
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            setupEStore();
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
            setupApi();
        }
    }

    /**
     * Fills amount, balance and sent date and time, hides the balance, sent-date and payment
     * boxes, then re-shows boxes by eng_status, compared ignoring case. The status checks are
     * separate ifs, but each compares against a different word, so at most one branch runs. An
     * unknown status leaves balance, sent-date, payment, refund and deposit boxes all hidden.
     */
    private void setupInvoice() {

        ((TextView) findViewById(R.id.invoiceAmount)).setText(S.formatKD(data.getString(P.amount)));
        ((TextView) findViewById(R.id.invoiceBalance)).setText(S.formatKD(data.getString(P.balance_amount)));
        ((TextView) findViewById(R.id.sentDate)).setText(S.getMonthName(getDate(data.getString(P.created_at))));
        ((TextView) findViewById(R.id.sentTime)).setText(getTime(data.getString(P.created_at)));

        // Starting from all three hidden lets each status branch turn on only what it needs.
        findViewById(R.id.balanceBox).setVisibility(View.GONE);
        findViewById(R.id.sentDateBox).setVisibility(View.GONE);
        findViewById(R.id.paymentBox).setVisibility(View.GONE);

        // Sent but not yet opened: only the sent date and time are shown.
        if (data.getString(P.eng_status).equalsIgnoreCase("sent")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
        }
        // The payment box is reused for the seen date: its title becomes seen_date and the time is
        // coloured type_yellow. seen_at is read in the same "d MMM, yyyy H:mm" format as
        // created_at.
        if (data.getString(P.eng_status).equalsIgnoreCase("seen")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.paymentTitle)).setText(R.string.seen_date);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.seen_at))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.seen_at)));
            ((TextView) findViewById(R.id.paymentTime)).setTextColor(getResources().getColor(R.color.type_yellow));
        }
        // Collected: the payment date box appears and amountBox gets the light_green background.
        // The two GONE calls repeat the state already set above.
        if (data.getString(P.eng_status).equalsIgnoreCase("collected")) {
            findViewById(R.id.sentDateBox).setVisibility(View.GONE);
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
        }
        // Refund requested: the payment box still shows payment_date, and the refund box shows the
        // requested amount. refund_requested_on is read with the timestamp parsers ("yyyy-MM-d
        // H:mm:ss"), unlike payment_date, and the refund titles are switched to the request
        // wording.
        if (data.getString(P.eng_status).equalsIgnoreCase("refund_requested")) {
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refund_requested_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refund_requested_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refund_requested_on)));
            ((TextView) findViewById(R.id.titleRefundDetails)).setText(R.string.refund_request_details);
            ((TextView) findViewById(R.id.refundAmountTitle)).setText(R.string.refund_amount);
        }
        // Refunded: the refund box keeps its layout titles and shows refunded_amount and
        // refunded_on, the latter read with the timestamp parsers.
        if (data.getString(P.eng_status).equalsIgnoreCase("refunded")) {
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            // With a balance above zero, for example 2.5, balanceBox is shown and the green
            // highlight moves to it: amountBox gets trans and balanceBox light_green. With a
            // balance of 0 only amountBox is green.
            if (data.getDouble(P.balance_amount) > 0) {
                findViewById(R.id.balanceBox).setVisibility(View.VISIBLE);
                findViewById(R.id.amountBox).setBackgroundResource(R.color.trans);
                findViewById(R.id.balanceBox).setBackgroundResource(R.drawable.light_green);
            }
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refunded_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refunded_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refunded_on)));
        }
        // Settled: the deposit box shows commission_amount as fees, settled_amount as the deposit,
        // and settled_date in the same format as payment_date.
        if (data.getString(P.eng_status).equalsIgnoreCase("settled")) {
            findViewById(R.id.depositBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));

            ((TextView) findViewById(R.id.feesAmount)).setText(S.formatKD(data.getString(P.commission_amount)));
            ((TextView) findViewById(R.id.depositAmount)).setText(S.formatKD(data.getString(P.settled_amount)));
            ((TextView) findViewById(R.id.depositDate)).setText(S.getMonthName(getDate(data.getString(P.settled_date))));
            ((TextView) findViewById(R.id.depositTime)).setText(getTime(data.getString(P.settled_date)));
        }
        ((TextView) findViewById(R.id.message)).setText(data.getString(P.message));
        // The message text is always set, but its box is shown only when the message is non-empty.
        findViewById(R.id.messageBox).setVisibility(data.getString(P.message).isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same steps and the same eng_status rules as setupInvoice, applied to web-link records.
     */
    private void setupWebLink() {
        ((TextView) findViewById(R.id.invoiceAmount)).setText(S.formatKD(data.getString(P.amount)));
        ((TextView) findViewById(R.id.invoiceBalance)).setText(S.formatKD(data.getString(P.balance_amount)));
        ((TextView) findViewById(R.id.sentDate)).setText(S.getMonthName(getDate(data.getString(P.created_at))));
        ((TextView) findViewById(R.id.sentTime)).setText(getTime(data.getString(P.created_at)));

        // Hidden first so that a redraw from onRefresh starts from the same state as the first
        // draw.
        findViewById(R.id.balanceBox).setVisibility(View.GONE);
        findViewById(R.id.sentDateBox).setVisibility(View.GONE);
        findViewById(R.id.paymentBox).setVisibility(View.GONE);

        if (data.getString(P.eng_status).equalsIgnoreCase("sent")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("seen")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.paymentTitle)).setText(R.string.seen_date);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.seen_at))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.seen_at)));
            ((TextView) findViewById(R.id.paymentTime)).setTextColor(getResources().getColor(R.color.type_yellow));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("collected")) {
            findViewById(R.id.sentDateBox).setVisibility(View.GONE);
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refund_requested")) {
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refund_requested_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refund_requested_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refund_requested_on)));
            ((TextView) findViewById(R.id.titleRefundDetails)).setText(R.string.refund_request_details);
            ((TextView) findViewById(R.id.refundAmountTitle)).setText(R.string.refund_amount);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refunded")) {
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            if (data.getDouble(P.balance_amount) > 0) {
                findViewById(R.id.balanceBox).setVisibility(View.VISIBLE);
                findViewById(R.id.amountBox).setBackgroundResource(R.color.trans);
                findViewById(R.id.balanceBox).setBackgroundResource(R.drawable.light_green);
            }
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refunded_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refunded_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refunded_on)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("settled")) {
            findViewById(R.id.depositBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));

            ((TextView) findViewById(R.id.feesAmount)).setText(S.formatKD(data.getString(P.commission_amount)));
            ((TextView) findViewById(R.id.depositAmount)).setText(S.formatKD(data.getString(P.settled_amount)));
            ((TextView) findViewById(R.id.depositDate)).setText(S.getMonthName(getDate(data.getString(P.settled_date))));
            ((TextView) findViewById(R.id.depositTime)).setText(getTime(data.getString(P.settled_date)));
        }
        ((TextView) findViewById(R.id.message)).setText(data.getString(P.message));
        findViewById(R.id.messageBox).setVisibility(data.getString(P.message).isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same steps and status rules as setupInvoice, except that it also makes btnPrint visible for
     * every status.
     */
    private void setupEStore() {
        ((TextView) findViewById(R.id.invoiceAmount)).setText(S.formatKD(data.getString(P.amount)));
        ((TextView) findViewById(R.id.invoiceBalance)).setText(S.formatKD(data.getString(P.balance_amount)));
        ((TextView) findViewById(R.id.sentDate)).setText(S.getMonthName(getDate(data.getString(P.created_at))));
        ((TextView) findViewById(R.id.sentTime)).setText(getTime(data.getString(P.created_at)));

        findViewById(R.id.balanceBox).setVisibility(View.GONE);
        findViewById(R.id.sentDateBox).setVisibility(View.GONE);
        findViewById(R.id.paymentBox).setVisibility(View.GONE);

        // The only layout method that shows btnPrint; a tap on it reaches onPrint, which needs
        // payment_id and invoice_lang from data.
        findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
        if (data.getString(P.eng_status).equalsIgnoreCase("sent")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("seen")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.paymentTitle)).setText(R.string.seen_date);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.seen_at))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.seen_at)));
            ((TextView) findViewById(R.id.paymentTime)).setTextColor(getResources().getColor(R.color.type_yellow));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("collected")) {
            findViewById(R.id.sentDateBox).setVisibility(View.GONE);
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refund_requested")) {
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refund_requested_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refund_requested_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refund_requested_on)));
            ((TextView) findViewById(R.id.titleRefundDetails)).setText(R.string.refund_request_details);
            ((TextView) findViewById(R.id.refundAmountTitle)).setText(R.string.refund_amount);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refunded")) {
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            if (data.getDouble(P.balance_amount) > 0) {
                findViewById(R.id.balanceBox).setVisibility(View.VISIBLE);
                findViewById(R.id.amountBox).setBackgroundResource(R.color.trans);
                findViewById(R.id.balanceBox).setBackgroundResource(R.drawable.light_green);
            }
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refunded_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refunded_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refunded_on)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("settled")) {
            findViewById(R.id.depositBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));

            ((TextView) findViewById(R.id.feesAmount)).setText(S.formatKD(data.getString(P.commission_amount)));
            ((TextView) findViewById(R.id.depositAmount)).setText(S.formatKD(data.getString(P.settled_amount)));
            ((TextView) findViewById(R.id.depositDate)).setText(S.getMonthName(getDate(data.getString(P.settled_date))));
            ((TextView) findViewById(R.id.depositTime)).setText(getTime(data.getString(P.settled_date)));
        }
        ((TextView) findViewById(R.id.message)).setText(data.getString(P.message));
        findViewById(R.id.messageBox).setVisibility(data.getString(P.message).isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Same steps and status rules as setupInvoice, for API records; the API header itself is
     * filled earlier by setInvoiceInfoForApi.
     */
    private void setupApi() {
        ((TextView) findViewById(R.id.invoiceAmount)).setText(S.formatKD(data.getString(P.amount)));
        ((TextView) findViewById(R.id.invoiceBalance)).setText(S.formatKD(data.getString(P.balance_amount)));
        ((TextView) findViewById(R.id.sentDate)).setText(S.getMonthName(getDate(data.getString(P.created_at))));
        ((TextView) findViewById(R.id.sentTime)).setText(getTime(data.getString(P.created_at)));

        findViewById(R.id.balanceBox).setVisibility(View.GONE);
        findViewById(R.id.sentDateBox).setVisibility(View.GONE);
        findViewById(R.id.paymentBox).setVisibility(View.GONE);

        if (data.getString(P.eng_status).equalsIgnoreCase("sent")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("seen")) {
            findViewById(R.id.sentDateBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.paymentTitle)).setText(R.string.seen_date);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.seen_at))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.seen_at)));
            ((TextView) findViewById(R.id.paymentTime)).setTextColor(getResources().getColor(R.color.type_yellow));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("collected")) {
            findViewById(R.id.sentDateBox).setVisibility(View.GONE);
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refund_requested")) {
            findViewById(R.id.balanceBox).setVisibility(View.GONE);
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refund_requested_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refund_requested_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refund_requested_on)));
            ((TextView) findViewById(R.id.titleRefundDetails)).setText(R.string.refund_request_details);
            ((TextView) findViewById(R.id.refundAmountTitle)).setText(R.string.refund_amount);
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("refunded")) {
            findViewById(R.id.refundBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));
            if (data.getDouble(P.balance_amount) > 0) {
                findViewById(R.id.balanceBox).setVisibility(View.VISIBLE);
                findViewById(R.id.amountBox).setBackgroundResource(R.color.trans);
                findViewById(R.id.balanceBox).setBackgroundResource(R.drawable.light_green);
            }
            ((TextView) findViewById(R.id.refundAmount)).setText(S.formatKD(data.getString(P.refunded_amount)));
            ((TextView) findViewById(R.id.refundDate)).setText(S.getMonthName(getDateFromTimestamp(data.getString(P.refunded_on))));
            ((TextView) findViewById(R.id.refundTime)).setText(getTimeFromTimestamp(data.getString(P.refunded_on)));
        }
        if (data.getString(P.eng_status).equalsIgnoreCase("settled")) {
            findViewById(R.id.depositBox).setVisibility(View.VISIBLE);
            findViewById(R.id.paymentBox).setVisibility(View.VISIBLE);
            findViewById(R.id.amountBox).setBackgroundResource(R.drawable.light_green);
            ((TextView) findViewById(R.id.paymentDate)).setText(S.getMonthName(getDate(data.getString(P.payment_date))));
            ((TextView) findViewById(R.id.paymentTime)).setText(getTime(data.getString(P.payment_date)));

            ((TextView) findViewById(R.id.feesAmount)).setText(S.formatKD(data.getString(P.commission_amount)));
            ((TextView) findViewById(R.id.depositAmount)).setText(S.formatKD(data.getString(P.settled_amount)));
            ((TextView) findViewById(R.id.depositDate)).setText(S.getMonthName(getDate(data.getString(P.settled_date))));
            ((TextView) findViewById(R.id.depositTime)).setText(getTime(data.getString(P.settled_date)));
        }
        ((TextView) findViewById(R.id.message)).setText(data.getString(P.message));
        findViewById(R.id.messageBox).setVisibility(data.getString(P.message).isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Unmatched service types get the same api title as SERVICE_TYPE_API, so the title view is
     * never left unset.
     */
    private void setNavTitle() {
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_INVOICE)) {
            ((TextView) findViewById(R.id.navTitle)).setText(getString(R.string.invoice));
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
            ((TextView) findViewById(R.id.navTitle)).setText(getString(R.string.web_links));
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            ((TextView) findViewById(R.id.navTitle)).setText(getString(R.string.e_store));
        } else if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
            ((TextView) findViewById(R.id.navTitle)).setText(getString(R.string.api));
        } else {
            ((TextView) findViewById(R.id.navTitle)).setText(getString(R.string.api));
        }
    }

    /**
     * Shows the delivery label for e-store records: delivery_status "0" gives the yellow new-order
     * label, "1" the green delivered label, and any other value, including an empty one, the blue
     * prepared label.
     */
    private void setDeliveryBox() {

        // Hidden first so that non-e-store records keep the box hidden, also on a redraw.
        findViewById(R.id.boxDeliveryStatusInfo).setVisibility(View.GONE);

        // Delivery status is only shown for e-store orders
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            findViewById(R.id.boxDeliveryStatusInfo).setVisibility(View.VISIBLE);
            if (data.getString(P.delivery_status).equals("0")) {
                findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_yellow);
                ((TextView) findViewById(R.id.delivery_status)).setText(R.string.new_order);
                ((ImageView) findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_delivery_awaiting);
            } else if (data.getString(P.delivery_status).equals("1")) {
                findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_green);
                ((TextView) findViewById(R.id.delivery_status)).setText(R.string.delivered);
                ((ImageView) findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_truck);
            } else {
                findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_blue);
                ((TextView) findViewById(R.id.delivery_status)).setText(R.string.prepared);
                ((ImageView) findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_prepare);
            }
        }

    }

    /**
     * Fills the invoice header for every non-API type. For web link and e-store records the number
     * shown is payment_id, otherwise invoice_number. The contact rows are then rearranged
     * depending on which of phone and email are empty.
     */
    private void setInvoiceInfo() {

        findViewById(R.id.boxInvoiceStatus).setVisibility(View.VISIBLE);
        findViewById(R.id.boxApiStatus).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.clientName)).setText(data.getString(P.user_name));
        ((TextView) findViewById(R.id.paymentMethod)).setText(data.getString(P.payment_method));
        // The two types compared here use payment_id as their number; it is also the id that
        // startDownloadPDF sends for them.
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK) || data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE))
            ((TextView) findViewById(R.id.invoiceNumber)).setText(data.getString(P.payment_id));
        else
            ((TextView) findViewById(R.id.invoiceNumber)).setText(data.getString(P.invoice_number));

        ((TextView) findViewById(R.id.status)).setText(data.getString(P.status));
        // Color.parseColor throws IllegalArgumentException for an empty or unknown colour string.
        // The error is only logged, the status text keeps its layout colour, and the rest of the
        // header is still filled.
        try {
            ((TextView) findViewById(R.id.status)).setTextColor(Color.parseColor(data.getString(P.status_color)));
        } catch (Exception e) {
            H.log("Invoice Detail", e.toString());
        }
        ((TextView) findViewById(R.id.contact)).setText(data.getString(P.phone));
        ((TextView) findViewById(R.id.contactEmail)).setText(data.getString(P.email));

        // With no phone, the options view is hidden and the contact row is relabelled to show the
        // email instead. The separate email row is hidden so the address does not appear twice.
        if (data.getString(P.phone).isEmpty()) {
            findViewById(R.id.options).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.titleContact)).setText(R.string.email);
            ((TextView) findViewById(R.id.contact)).setText(data.getString(P.email));
            findViewById(R.id.titleEmail).setVisibility(View.GONE);
            findViewById(R.id.contactEmail).setVisibility(View.GONE);
        }
        // With no email but a phone, only the email row is hidden and the contact row keeps the
        // phone.
        if (data.getString(P.email).isEmpty()) {
            findViewById(R.id.titleEmail).setVisibility(View.GONE);
            findViewById(R.id.contactEmail).setVisibility(View.GONE);
        }
        // With neither phone nor email, the contact row is reused for the status text and colour,
        // and the separate status row is hidden so the status is not shown twice.
        if (data.getString(P.email).isEmpty() && data.getString(P.phone).isEmpty()) {
            ((TextView) findViewById(R.id.titleContact)).setText(R.string.status);
            ((TextView) findViewById(R.id.contact)).setText(data.getString(P.status));
            findViewById(R.id.titleEmail).setVisibility(View.GONE);
            findViewById(R.id.contactEmail).setVisibility(View.GONE);
            findViewById(R.id.titleStatus).setVisibility(View.GONE);
            findViewById(R.id.status).setVisibility(View.GONE);
            try {
                ((TextView) findViewById(R.id.contact)).setTextColor(Color.parseColor(data.getString(P.status_color)));
            } catch (Exception e) {
                H.log("Invoice Detail", e.toString());
            }
        }
    }

    /**
     * API header: switches boxInvoiceStatus off and boxApiStatus on, then fills client name,
     * paid-by and status. No contact rows are touched on this path.
     */
    private void setInvoiceInfoForApi() {

        findViewById(R.id.boxInvoiceStatus).setVisibility(View.GONE);
        findViewById(R.id.boxApiStatus).setVisibility(View.VISIBLE);

        ((TextView) findViewById(R.id.clientName)).setText(data.getString(P.user_name));
        ((TextView) findViewById(R.id.textPaidBy)).setText(data.getString(P.payment_method));
        ((TextView) findViewById(R.id.textStatus)).setText(data.getString(P.status));
        try {
            ((TextView) findViewById(R.id.textStatus)).setTextColor(Color.parseColor(data.getString(P.status_color)));
        } catch (Exception e) {
            H.log("Invoice Detail", e.toString());
        }
    }

    /**
     * Turns "5 Mar, 2023 14:30" into "5 Mar, 2023". If parsing throws, the last five characters
     * are dropped and the rest trimmed, so "2023-03-05 14:30" becomes "2023-03-05". Strings
     * shorter than five characters come back unchanged.
     */
    private String getDate(String date) {
        try {
            // Both patterns use the device's default locale, so the month abbreviations are parsed
            // and printed in that locale.
            SimpleDateFormat formatBefore = new SimpleDateFormat("d MMM, yyyy H:mm");
            Date d = formatBefore.parse(date);
            SimpleDateFormat formatAfter = new SimpleDateFormat("d MMM, yyyy");
            return formatAfter.format(d);
        } catch (Exception e) {
            Log.e("error", e.toString());
            if (date.length() < 5) return date;
            return date.substring(0, date.length() - 5).trim();
        }
    }

    /**
     * Turns a timestamp such as "2023-03-05 14:30:00" into "5 Mar, 2023". A string it cannot
     * parse, like "2023-03-05 14:30" without seconds, falls back to dropping the last five
     * characters, giving "2023-03-05".
     */
    private String getDateFromTimestamp(String date) {
        try {
            SimpleDateFormat formatBefore = new SimpleDateFormat("yyyy-MM-d H:mm:ss");
            Date d = formatBefore.parse(date);
            SimpleDateFormat formatAfter = new SimpleDateFormat("d MMM, yyyy");
            return formatAfter.format(d);
        } catch (Exception e) {
            Log.e("error", e.toString());
            // Short strings (under five characters) are returned as is, so substring never gets a
            // negative index.
            if (date.length() < 5) return date;
            return date.substring(0, date.length() - 5).trim();
        }
    }

    /**
     * Turns "5 Mar, 2023 14:30" into "2:30 PM". If parsing throws, only the last five characters
     * are kept, so "2023-03-05 14:30" gives "14:30".
     */
    private String getTime(String date) {
        try {
            SimpleDateFormat formatBefore = new SimpleDateFormat("d MMM, yyyy H:mm");
            Date d = formatBefore.parse(date);
            SimpleDateFormat formatAfter = new SimpleDateFormat("h:mm a");
            return formatAfter.format(d);
        } catch (Exception e) {
            Log.e("error", e.toString());
            if (date.length() < 5) return date;
            // Keeps the tail, which is the mirror of the date fallback that drops it; together the
            // two split an unparseable "date HH:mm" string into its parts.
            return date.substring(date.length() - 5).trim();
        }
    }

    /**
     * Time counterpart of getDateFromTimestamp. For example, "2023-03-05 14:30:00" gives "2:30 PM".
     */
    private String getTimeFromTimestamp(String date) {
        // A timestamp without seconds fails this pattern, and the fallback then keeps the last
        // five characters: "2023-03-05 14:30" gives "14:30".
        try {
            SimpleDateFormat formatBefore = new SimpleDateFormat("yyyy-MM-d H:mm:ss");
            Date d = formatBefore.parse(date);
            SimpleDateFormat formatAfter = new SimpleDateFormat("h:mm a");
            return formatAfter.format(d);
        } catch (Exception e) {
            Log.e("error", e.toString());
            if (date.length() < 5) return date;
            return date.substring(date.length() - 5).trim();
        }
    }

    /**
     * Appends a title/value row to list unless value is empty. A long press on the value copies
     * data's P.phone field to the clipboard and then calls H.showMessage with the copied notice.
     */
    private void addPhoneItem(String title, String value) {
        if (value.isEmpty()) return;

        View v = LayoutInflater.from(this).inflate(R.layout.list_item_detail_phone, null, false);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.value)).setText(value);
        // The empty click listener keeps a tap from doing anything while the value view stays
        // clickable.
        v.findViewById(R.id.value).setClickable(true);
        v.findViewById(R.id.value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        v.findViewById(R.id.value).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Phone Number", data.getString(P.phone));
                clipboard.setPrimaryClip(clip);
                H.showMessage(InvoiceDetailActivity.this, getString(R.string.phone_number_copied));
                // Returning false leaves the long click unconsumed, so the platform may still
                // treat the press as a click afterwards; the empty listener above ignores it.
                return false;
            }
        });
        list.addView(v);
    }

    /**
     * Appends a payment-type row with card logos, or nothing when value is empty. The copy
     * behaviour on long press matches addPhoneItem.
     */
    private void addTypeItem(String title, String value) {
        if (value.isEmpty()) return;

        View v = LayoutInflater.from(this).inflate(R.layout.list_item_detail_type, null, false);
        v.findViewById(R.id.imgKnet).setVisibility(View.GONE);
        v.findViewById(R.id.imgVisa).setVisibility(View.GONE);
        v.findViewById(R.id.imgMaster).setVisibility(View.GONE);
        // Matched ignoring case, with "both" checked first: "Both" shows all three logos, "Credit
        // Card" shows Visa and Master, and any other value, such as "Knet", shows only Knet.
        if (value.toLowerCase().contains("both")) {
            v.findViewById(R.id.imgKnet).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imgVisa).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imgMaster).setVisibility(View.VISIBLE);
        } else if (value.toLowerCase().contains("credit")) {
            v.findViewById(R.id.imgVisa).setVisibility(View.VISIBLE);
            v.findViewById(R.id.imgMaster).setVisibility(View.VISIBLE);
        } else {
            v.findViewById(R.id.imgKnet).setVisibility(View.VISIBLE);
        }
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.value)).setText(value);
        v.findViewById(R.id.value).setClickable(true);
        v.findViewById(R.id.value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        v.findViewById(R.id.value).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Phone Number", data.getString(P.phone));
                clipboard.setPrimaryClip(clip);
                H.showMessage(InvoiceDetailActivity.this, getString(R.string.phone_number_copied));
                return false;
            }
        });
        list.addView(v);
    }

    /**
     * Appends a plain title/value row, skipped when value is empty.
     */
    private void addItem(String title, String value) {
        if (value.isEmpty()) return;

        View v = LayoutInflater.from(this).inflate(R.layout.list_item_detail, null, false);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.value)).setText(value);

        // In Arabic the title is right-aligned in the row.
        if (App.getInstance().isLangArabic()) {
            ((TextView) v.findViewById(R.id.title)).setGravity(Gravity.RIGHT);
        }
        list.addView(v);
    }

    /**
     * Appends a reference row even when value is empty. btnRefresh is hidden only when
     * refreshCount is exactly 0; any other count, negative ones included, shows it.
     */
    private void addRefItem(String title, String value, int refreshCount) {
        View v = LayoutInflater.from(this).inflate(R.layout.list_item_detail_ref, null, false);
        ((TextView) v.findViewById(R.id.title)).setText(title);
        ((TextView) v.findViewById(R.id.value)).setText(value);
        if (refreshCount == 0) v.findViewById(R.id.btnRefresh).setVisibility(View.GONE);
        else v.findViewById(R.id.btnRefresh).setVisibility(View.VISIBLE);

        if (App.getInstance().isLangArabic()) {
            ((TextView) v.findViewById(R.id.title)).setGravity(Gravity.RIGHT);
        }
        list.addView(v);
    }

    /**
     * Appends a coloured status row. An unparseable colour is logged and the text keeps its layout
     * colour, while the row is still added.
     */
    private void addStatusItem(String title, String color) {
        View v = LayoutInflater.from(this).inflate(R.layout.list_item_status, null, false);
        ((TextView) v.findViewById(R.id.value)).setText(title);
        try {
            ((TextView) v.findViewById(R.id.value)).setTextColor(Color.parseColor(color));
        } catch (Exception e) {
            H.log("Invoice Detail", e.toString());
        }
        list.addView(v);
    }

    /**
     * Appends the description row only when desc is non-empty.
     */
    private void addDescriptionItem(String desc) {
        if (desc.isEmpty()) return;
        View v = LayoutInflater.from(this).inflate(R.layout.list_item_description, null, false);
        ((TextView) v.findViewById(R.id.value)).setText(desc);
        list.addView(v);
    }

    /**
     * Back-button handler for the screen's own nav bar; it closes the screen the same way the
     * system back key does.
     */
    public void onBack(View v) {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Replaces the default back handling so that closing uses the same transition as every other
     * exit from this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * For sent or seen records, share_message goes out through a plain-text ACTION_SEND. Any other
     * status instead saves a receipt PDF via downloadPDF.
     */
    public void onShare(View v) {
        if (data.getString(P.eng_status).equalsIgnoreCase("seen") || data.getString(P.eng_status).equalsIgnoreCase("sent")) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, data.getString(P.share_message));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Without the permission, a dialog explains why it is needed. The download is not
            // started from this path, so after granting, a later tap finds the permission and
            // proceeds.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                MessageBox.showYesNoDialog(this, getString(R.string.allow_access), getString(R.string.storage_permission), getString(R.string.allow), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        // Only the Allow answer requests the permission, with request code 0;
                        // Cancel does nothing.
                        if (isYes) {
                            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(permissions, 0);
                        }
                    }
                });
            } else {
                downloadPDF();
            }
        } else
            downloadPDF();
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in, so no call permission is needed.
     */
    public void onCall(View v) {
        startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", data.getString(P.phone), null)));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Copies data's phone field and shows the copied notice, the same as the long-press handlers
     * in the row helpers.
     */
    public void onCopy(View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Phone Number", data.getString(P.phone));
        clipboard.setPrimaryClip(clip);
        H.showMessage(this, getString(R.string.phone_number_copied));
    }

    /**
     * Posts the user id and payment_id to S.url_push_arzan_records. A true status copies the new
     * reference and push_to_arzan values into data and redraws the screen, while a false status or
     * a network error leaves the screen unchanged.
     */
    public void onRefresh(View v) {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.payment_id, data.getString(P.payment_id));
        Api.newApi(this, S.url_push_arzan_records)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        // Only the two fields named here are taken from the reply; the rest of
                        // data keeps its earlier values.
                        if (response.getBoolean(P.status)) {
                            Json jsonData = response.getJson(P.data);
                            data.addString(P.reference, jsonData.getString(P.reference));
                            data.addString(P.push_to_arzan, jsonData.getString(P.push_to_arzan));
                            // setup() is safe to repeat because it resets the boxes it toggles
                            // before deciding their visibility again.
                            setup();
                        }
                    }

                    // Empty by design: a failed refresh keeps the data already on screen.
                    @Override
                    public void onError() {

                    }
                })
                .run("Loan accounts");
    }

    /**
     * Asks for the receipt language first: the yes button (English) gives "eng", the other
     * (Arabic) gives "ar". The chosen code is used both in the request and in the saved file name.
     */
    private void downloadPDF() {
        MessageBox.showYesNoDialog(this, getString(R.string.select_lang), getString(R.string.select_pdf_lang), getString(R.string.lang_eng), getString(R.string.lang_arabic), new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean isYes) {
                if (isYes)
                    startDownloadPDF("eng");
                else
                    startDownloadPDF("ar");
            }
        });
    }

    /**
     * Chooses the endpoint and id, posts a JSON body with OkHttp, and hands a PDF reply to savePdf
     * on the UI thread. Other record types use S.url_download_receipt with the record's P.id.
     */
    public void startDownloadPDF(String lang) {

        String id = data.getString(P.id);
        String url = S.url_download_receipt;
        // Web-link receipts come from their own endpoint and are identified by payment_id instead
        // of the record id.
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
            url = S.url + "weblink/get-order-details-pdf";
            id = data.getString(P.payment_id);
        }
        String layout = "1";
        // E-store receipts also use payment_id. Layout "2" is sent when the invoice setting's
        // print_type is "roll", "1" otherwise; for every other type the layout stays "1".
        if (data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            url = S.url + "estore/get-order-details-pdf";
            id = data.getString(P.payment_id);
            if (S.getInvoiceSetting().getString(P.print_type).equals("roll"))
                layout = "2";

        }

        // Logs the record id even when payment_id is the id actually sent.
        H.log(getLocalClassName(), "Download pdf for " + data.getString(P.id));
        OkHttpClient client = new OkHttpClient();
        Json body = S.getRequest();
        body.addString(P.user_id, App.session.getString(P.user_id));
        // The id is sent under both P.subricption_id and "order_number"; the body is the same for
        // all three endpoints.
        body.addString(P.subricption_id, id);
        body.addString("order_number", id);
        body.addString(P.lang, lang);
        body.addString("layout", layout);
        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");
        // Uses the OkHttp 3 RequestBody.create(MediaType, String) form with a UTF-8 JSON media
        // type.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonType, body.toString()))
                .build();
        // Shown before the call is queued; each of the two callbacks hides it again, so the dialog
        // closes whatever the outcome.
        loadingDialog.setVisibility(true);
        // enqueue runs the call on OkHttp's worker thread, and both callbacks run there too.
        // Dialogs and the save step are therefore posted with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                loadingDialog.setVisibility(false);
                H.log(getLocalClassName(), "onFailure: " + call + "\n" + e);
                // The dialog must be shown from the UI thread, not from OkHttp's worker.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A reply that is not recognised as a PDF, including one with an error status,
                // produces the generic network error instead of a saved file.
                loadingDialog.setVisibility(false);
                // This local array shadows the data field inside the callback. The bytes are read
                // here, on the worker thread, before anything is handed to the UI thread. Only a
                // PDF is saved: an error status or an error body (JSON) is shown as a failure.
                final byte[] data = response.body().bytes();
                final boolean isPdf = S.isPdf(response, data);
                H.log("Downloaded data", "Response Data Length: " + data.length);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // lang is passed on so the file name carries the chosen language.
                        if (isPdf) savePdf(data, lang);
                        else showError(getString(R.string.errNetwork));
                    }
                });
            }
        });
    }

    /**
     * Shared failure dialog for the download path, titled with the failed string.
     */
    private void showError(String errMsg) {
        MessageBox.showOkDialog(this, getString(R.string.failed), errMsg);
    }

    /**
     * Writes the bytes to Downloads/Receipts/Receipt_<name>_<id>_<lang>.pdf, then offers to open
     * or share the file. For example, e-store record 42 saved in Arabic gives
     * Receipt_eStore_42_ar.pdf.
     */
    private void savePdf(byte[] result, String lang) {
        File receiptsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Receipts");
        // The name is WebLink, eStore or API by service type, otherwise Invoice. Each later line
        // overrides only when its type matches, and the types differ, so at most one override
        // applies.
        String name = data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK) ? "WebLink" : "Invoice";
        name = data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE) ? "eStore" : name;
        name = data.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API) ? "API" : name;
        // The file name always uses P.id, even when the request sent payment_id; saving the same
        // record and language again reuses this name.
        final File fileDownloaded = new File(receiptsDir, "Receipt_" + name + "_" + data.getString(P.id) + "_" + lang + ".pdf");
        try {
            // mkdirs() also returns false when the folder already exists, so a false result is
            // only logged and the write is still attempted. If the write fails, the stream is
            // closed and the error is shown.
            if (!receiptsDir.mkdirs()) H.log("file dir", "Directory not created");
            // FileOutputStream truncates an existing file of the same name, so a repeat download
            // replaces the earlier receipt.
            try (FileOutputStream fos = new FileOutputStream(fileDownloaded)) {
                fos.write(result);
            }
            // Reached only after the write succeeds; a failure skips it and goes to the error
            // dialog below.
            showOption(fileDownloaded);
        } catch (Exception e) {
            H.log(getLocalClassName(), e.toString());
            showError(e.toString());
        }
    }

    /**
     * Offers Open or Share for the saved file. Both build a file Uri with Uri.fromFile and check
     * resolveActivity first, so a device with no matching app gets the not_app_for_pdf message
     * instead of a crash.
     */
    private void showOption(File fileDownloaded) {
        MessageBox.showYesNoDialog(this, getString(R.string.done), getString(R.string.file_saved), getString(R.string.open), getString(R.string.share), new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean isYes) {
                // Open: ACTION_VIEW with the application/pdf type, so only apps that accept PDFs
                // are offered.
                if (isYes) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(fileDownloaded), "application/pdf");
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        H.showMessage(InvoiceDetailActivity.this, getString(R.string.not_app_for_pdf));
                        H.log(getLocalClassName(), "no app found for pdf file.");
                    }
                } else {
                    // Share: ACTION_SEND with the file in EXTRA_STREAM, shown through a chooser
                    // titled "Share File".
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileDownloaded));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, "Share File"));
                    } else {
                        H.showMessage(InvoiceDetailActivity.this, getString(R.string.not_app_for_pdf));
                        H.log(getLocalClassName(), "no app found for pdf file.");
                    }
                }
            }
        }, true);
    }

    /**
     * Progress of the invoice details request from load(); it toggles the shared loading dialog.
     */
    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    /**
     * Handles the result of load(). When the status is false, the server message is shown and the
     * screen closes, as data stays unset and nothing on it could be drawn or used.
     */
    @Override
    public void onSuccess(Json response) {
        if (!response.getBoolean(P.status)) {
            H.showMessage(this, response.getString(P.message));
            finishActivity();
            return;
        }

        // From here on, data is the server's record, and setup() draws the screen from it.
        data = response.getJson(P.data);
        setup();
    }

    /** As with a false status, the screen closes once the failure is read. */
    @Override
    public void onError() {
        // The screen closes only when the failure dialog is acknowledged, so the error stays
        // readable until then.
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork), new MessageBox.OnOkListener() {
            @Override
            public void onOk() {
                finishActivity();
            }
        });
    }

    /**
     * Opens print preview with the record's invoice_lang and payment_id; onPrint reads no other
     * field from data.
     */
    public void onPrint(View view) {
        openActivity(new Intent(this, PrintPreviewActivity.class)
                .putExtra(P.invoice_lang, data.getString(P.invoice_lang))
                .putExtra(P.payment_id, data.getString(P.payment_id)));
    }
}
