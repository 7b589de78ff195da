/*
 * Feeds a RecyclerView with bill rows grouped under section headers, and carries out the actions
 * offered on each row. setDisplayItems flattens the server's sections into one list of header and
 * bill Json objects; onBindViewHolder fills either a header or a bill row, and the per-service
 * setup methods pick the dates and swipe buttons a bill shows from its service_type and
 * eng_status. Each row button carries its row's Json as a view tag, so the single onClick can
 * route any tap to the matching dialog, screen or request. Requests share one loading dialog and,
 * after a successful cancel, status change, delete or refund, call the listener's onReload so the
 * host can fetch fresh data. Receipts are fetched as PDF bytes over OkHttp, saved to the public
 * Downloads folder and then offered to open or share.
 */
package com.jalvano.business.app.home.bills;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.daimajia.swipe.SwipeLayout;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.jalvano.business.common.ShareOptionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The adapter is its own click listener for every row button and header title, so all taps meet in
 * onClick and are told apart by view id.
 */
public class BillsRecyclerViewAdapter extends RecyclerView.Adapter<BillsRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {
    /**
     * The host screen. It is cast to Activity for transitions, permission requests and UI-thread
     * posts, and to BillsActivity in printPDF, so it must be that activity.
     */
    private Context context;
    /**
     * Flat list built by setDisplayItems: one header Json per section, followed by that section's
     * bill rows, in server order.
     */
    private List<Json> allItems = new ArrayList<>();
    /**
     * The list that is actually bound and counted. After setDisplayItems it is the same list
     * object as allItems, so clearing one empties both; filter replaces it with a new list.
     */
    private List<Json> displayItems = new ArrayList<>();
    private boolean displayMonth = false;
    /**
     * One non-cancelable loading dialog shared by every request, shown and hidden through each
     * request's onLoading callback.
     */
    private LoadingDialog loadingDialog;
    /**
     * Host callback; onReload is called only after a request succeeds and changes server data.
     */
    private BillsAdapterListener listener;
    private boolean isLoanVendor = false;
    /**
     * Which bills tab is shown (one of the BillsActivity TYPE_ constants); setupHeader uses it to
     * choose which section total to display and in which colour.
     */
    private int type = 0;
    /**
     * Whether the session may refund. It gates the refund button for web link, eStore and API
     * rows.
     */
    private boolean canRefund = false;

    public BillsRecyclerViewAdapter(Context context, BillsAdapterListener listener) {
        this.context = context;
        this.listener = listener;

        // Built once here so every request reuses the same dialog instead of stacking new ones.
        loadingDialog = new LoadingDialog(context, false);

        isLoanVendor = App.session.getInt(P.vendor_type) == 4;

        // Read at construction and again on every setDisplayItems, so a change in access is picked
        // up the next time data is loaded.
        canRefund = S.hasAccess(S.ACCESS_REFUND_TRANSACTION);
    }

    /**
     * Must be set before rows are bound; the default 0 makes headers show their totals only if 0
     * matches one of the three TYPE_ constants checked in setupHeader.
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Rebuilds the flat list from sections. For example, two sections holding 3 and 2 bills give 7
     * items, with headers at positions 0 and 4 and bills at 1 to 3 and 5 to 6.
     */
    public void setDisplayItems(List<Json> sections) {
        allItems.clear();
        for (Json section : sections) {
            // The header is a fresh Json flagged with is_section so getItemViewType can tell it
            // from a bill; it copies only the name and the four totals that setupHeader may show.
            Json header = new Json();
            header.addBool(P.is_section, true);
            header.addString(P.sectionName, section.getString(P.sectionName));
            header.addString(P.total_amount, section.getString(P.total_amount));
            header.addString(P.unpaid_amount, section.getString(P.unpaid_amount));
            header.addString(P.paid_amount, section.getString(P.paid_amount));
            header.addString(P.settled_amount, section.getString(P.settled_amount));
            allItems.add(header);

            for (Json json : section.getJsonList(P.data)) {
                allItems.add(json);
            }
        }

        // Shares the list rather than copying it, so the unfiltered view is allItems itself.
        displayItems = allItems;

        // Refreshed here as well as in the constructor, so a reload also reapplies the current
        // refund access.
        canRefund = S.hasAccess(S.ACCESS_REFUND_TRANSACTION);

        resetRows();
    }

    /**
     * Keeps any item whose user name, email, phone, amount or English status contains key. Only
     * the fields are lowercased, so the caller must pass key already in lowercase: "abc" matches a
     * name containing "ABC", but "ABC" matches nothing.
     */
    public void filter(final String key) {
        // A new list is built so allItems stays intact and a later filter always starts from the
        // full data.
        displayItems = new ArrayList<>();
        for (Json s : allItems) {
            if (s.getString(P.user_name).toLowerCase().contains(key) || s.getString(P.email).toLowerCase().contains(key) ||
                    s.getString(P.phone).toLowerCase().contains(key) || s.getString(P.amount).toLowerCase().contains(key) ||
                    s.getString(P.eng_status).toLowerCase().contains(key))
                displayItems.add(s);
        }
        resetRows();
    }

    /**
     * Empties the displayed list. Right after setDisplayItems this is allItems too, so a following
     * filter finds nothing until new data is set.
     */
    public void clear() {
        displayItems.clear();
        resetRows();
    }

    /**
     * View type 0 is a section header and 1 is a bill row; onCreateViewHolder and onBindViewHolder
     * both branch on these two values.
     */
    @Override
    public int getItemViewType(int position) {
        if (!displayItems.get(position).getBoolean(P.is_section)) {
            return 1;
        } else {
            return 0;
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // Type 0 gets the section header layout; every other type gets the bill row layout.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_list_section_new, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_list_new, parent, false);
        }

        return new ViewHolder(view);
    }

    /**
     * Bill rows are recycled, so every view whose state depends on the data (side bar, swipe
     * state, texts, button visibility) is set on each bind rather than only when it differs from a
     * default.
     */
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final Json json = displayItems.get(position);

        if (getItemViewType(position) == 0) {
            setupHeader(holder, position);
        } else {
            // The side bar colour encodes the service type; a type outside the four known ones
            // falls back to the default bar.
            if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_INVOICE)) {
                holder.view.findViewById(R.id.sideBar).setBackgroundResource(R.drawable.web_link_side_bar);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
                holder.view.findViewById(R.id.sideBar).setBackgroundResource(R.drawable.bar_rounded_web_link);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
                holder.view.findViewById(R.id.sideBar).setBackgroundResource(R.drawable.bar_rounded_estore);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
                holder.view.findViewById(R.id.sideBar).setBackgroundResource(R.drawable.bar_rounded_api);
            } else {
                holder.view.findViewById(R.id.sideBar).setBackgroundResource(R.drawable.bar_rounded_default);
            }

            ((SwipeLayout) holder.view.findViewById(R.id.swipe)).close(true);

            // API rows show a fixed payment gateway label instead of a customer name.
            if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
                ((TextView) holder.view.findViewById(R.id.name)).setText(R.string.payment_gateway);
            } else {
                ((TextView) holder.view.findViewById(R.id.name)).setText(json.getString(P.user_name));
            }
            ((TextView) holder.view.findViewById(R.id.price)).setText(S.getAmountText("" + json.getDouble(P.amount), false));
            ((TextView) holder.view.findViewById(R.id.priceD)).setText(S.getAmountText("" + json.getDouble(P.amount), true));
            ((TextView) holder.view.findViewById(R.id.status)).setText(json.getString(P.status));
            ((TextView) holder.view.findViewById(R.id.status)).setTextColor(Color.parseColor(json.getString(P.status_color)));

            // The contact line prefers the phone number and falls back to the email when the phone
            // is empty.
            if (json.getString(P.phone).isEmpty()) {
                ((TextView) holder.view.findViewById(R.id.phone)).setText(json.getString(P.email));
            } else {
                ((TextView) holder.view.findViewById(R.id.phone)).setText(json.getString(P.phone));
            }
            // With neither phone nor email the contact line is removed from the layout instead of
            // being left as an empty row.
            if (json.getString(P.email).isEmpty() && json.getString(P.phone).isEmpty()) {
                holder.view.findViewById(R.id.phone).setVisibility(View.GONE);
            } else {
                holder.view.findViewById(R.id.phone).setVisibility(View.VISIBLE);
            }

            // Each button gets its row's Json as a tag; onClick reads the tag back, so the tag
            // must be reset on every bind or a recycled view would act on the bill it last showed.
            holder.view.findViewById(R.id.listItem).setOnClickListener(this);
            holder.view.findViewById(R.id.listItem).setTag(json);
            holder.view.findViewById(R.id.btnPrint).setTag(json);
            holder.view.findViewById(R.id.btnStatus).setTag(json);
            holder.view.findViewById(R.id.btnDuplicate).setTag(json);
            holder.view.findViewById(R.id.btnResend).setTag(json);
            holder.view.findViewById(R.id.btnDelete).setTag(json);
            holder.view.findViewById(R.id.btnShare).setTag(json);
            holder.view.findViewById(R.id.btnRefund).setTag(json);
            holder.view.findViewById(R.id.btnCancel).setTag(json);

            holder.view.findViewById(R.id.btnPrint).setOnClickListener(this);
            holder.view.findViewById(R.id.btnStatus).setOnClickListener(this);
            holder.view.findViewById(R.id.btnDuplicate).setOnClickListener(this);
            holder.view.findViewById(R.id.btnResend).setOnClickListener(this);
            holder.view.findViewById(R.id.btnDelete).setOnClickListener(this);
            holder.view.findViewById(R.id.btnShare).setOnClickListener(this);
            holder.view.findViewById(R.id.btnRefund).setOnClickListener(this);
            holder.view.findViewById(R.id.btnCancel).setOnClickListener(this);

            // All action buttons and the delivery box start hidden; the setup method for the
            // service type then shows only those that apply. A type outside the four known ones
            // keeps them all hidden.
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnStatus).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnResend).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.GONE);
            holder.view.findViewById(R.id.btnCancel).setVisibility(View.GONE);
            holder.view.findViewById(R.id.boxDeliveryStatus).setVisibility(View.GONE);

            if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_INVOICE)) {
                setupInvoice(holder, json);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
                setupWebLink(holder, json);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
                setupEStore(holder, json);
            } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
                setupApi(holder, json);
            }
        }
    }

    /**
     * Invoice rows: settled, refunded and refund-requested bills show two dates plus share and
     * duplicate; a collected bill adds refund; anything else is treated as sent or seen and gets
     * duplicate, share, delete and, when a contact exists, resend.
     */
    private void setupInvoice(ViewHolder holder, Json json) {
        // Both date lines start hidden because a branch below may show only one of them and the
        // view may be recycled.
        holder.view.findViewById(R.id.date).setVisibility(View.GONE);
        holder.view.findViewById(R.id.date1).setVisibility(View.GONE);

        // Status names are compared ignoring case, so "Settled" and "SETTLED" take this branch
        // too.
        if (json.getString(P.eng_status).equalsIgnoreCase("settled")) { //settled
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.deposited) + ": " + S.getMonthName(json.getString(P.settled_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refunded")) { //refunded
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_date) + ": " + S.getMonthName(formatDate(json.getString(P.refunded_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refund_requested")) { //refund
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_request_date) + ": " + S.getMonthName(formatDate(json.getString(P.refund_requested_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("collected")) { //paid
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.sent1) + S.getMonthName(json.getString(P.created_at)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.VISIBLE);

        } else { //sent, seen
            // The seen line appears only when seen_at holds a value; an unseen bill shows just the
            // sent date.
            if (!json.getString(P.seen_at).isEmpty()) {
                ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.seen1) + S.getMonthName(json.getString(P.seen_at)));
                holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            }

            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + S.getMonthName(json.getString(P.created_at)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);

            holder.view.findViewById(R.id.btnDuplicate).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
            // Resend is offered only when the bill has a phone or an email to send to.
            if (json.getString(P.email).isEmpty() && json.getString(P.phone).isEmpty()) {
                holder.view.findViewById(R.id.btnResend).setVisibility(View.GONE);
            } else {
                holder.view.findViewById(R.id.btnResend).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Web link rows follow the same status branches as invoices but never offer duplicate, delete
     * or resend; only a collected bill offers refund, subject to the access check at the end.
     */
    private void setupWebLink(ViewHolder holder, Json json) {
        holder.view.findViewById(R.id.date).setVisibility(View.GONE);
        holder.view.findViewById(R.id.date1).setVisibility(View.GONE);

        if (json.getString(P.eng_status).equalsIgnoreCase("settled")) { //settled
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.deposited) + ": " + S.getMonthName(json.getString(P.settled_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refunded")) { //refunded
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_date) + ": " + S.getMonthName(formatDate(json.getString(P.refunded_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refund_requested")) { //refund
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_request_date) + ": " + S.getMonthName(formatDate(json.getString(P.refund_requested_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("collected")) { //paid
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.VISIBLE);

        } else { //sent, seen
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + S.getMonthName(json.getString(P.created_at)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
        }

        // Applied after the branches so the access check overrides whatever a status branch
        // showed.
        if (!canRefund) {
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.GONE);
        }
    }

    /**
     * eStore rows add print to every status, a delivery status box, and for collected orders
     * either cancel (cash on delivery) or refund.
     */
    private void setupEStore(ViewHolder holder, Json json) {
        holder.view.findViewById(R.id.date).setVisibility(View.GONE);
        holder.view.findViewById(R.id.date1).setVisibility(View.GONE);

        if (json.getString(P.eng_status).equalsIgnoreCase("settled")) { //settled
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.deposited) + ": " + S.getMonthName(json.getString(P.settled_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refunded")) { //refunded
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_date) + ": " + S.getMonthName(formatDate(json.getString(P.refunded_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refund_requested")) { //refund
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_request_date) + ": " + S.getMonthName(formatDate(json.getString(P.refund_requested_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("collected")) { //paid
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);

            // payment_method_type "3" is handled as cash on delivery: cancel replaces refund, the
            // status text becomes the COD label and the date line shows the order date instead of
            // the payment date.
            if (json.getString(P.payment_method_type).equals("3")) { //cod
                holder.view.findViewById(R.id.btnCancel).setVisibility(View.VISIBLE);
                ((TextView) holder.view.findViewById(R.id.status)).setText(context.getText(R.string.cod));
                ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.order_date) + S.getMonthName(json.getString(P.created_at)));
            } else {
                holder.view.findViewById(R.id.btnRefund).setVisibility(View.VISIBLE);
            }

        } else { //sent, seen
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + S.getMonthName(json.getString(P.created_at)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnPrint).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
        }

        // The delivery box is shown for every eStore row whatever its payment status.
        holder.view.findViewById(R.id.boxDeliveryStatus).setVisibility(View.VISIBLE);
        // delivery_status "0" is a new order and "1" is delivered; any other value is shown as
        // prepared. Only delivered orders hide the status button, since there is no later state to
        // move them to.
        if (json.getString(P.delivery_status).equals("0")) {
            holder.view.findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_yellow);
            ((TextView) holder.view.findViewById(R.id.delivery_status)).setText(R.string.new_order);
            ((ImageView) holder.view.findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_delivery_awaiting);
            holder.view.findViewById(R.id.btnStatus).setVisibility(View.VISIBLE);

        } else if (json.getString(P.delivery_status).equals("1")) {
            holder.view.findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_green);
            ((TextView) holder.view.findViewById(R.id.delivery_status)).setText(R.string.delivered);
            ((ImageView) holder.view.findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_truck);

        } else {
            holder.view.findViewById(R.id.boxDeliveryStatus).setBackgroundResource(R.drawable.bg_label_blue);
            ((TextView) holder.view.findViewById(R.id.delivery_status)).setText(R.string.prepared);
            ((ImageView) holder.view.findViewById(R.id.delivery_status_icon)).setImageResource(R.drawable.icon_prepare);
            holder.view.findViewById(R.id.btnStatus).setVisibility(View.VISIBLE);
        }

        // Refund is removed without the needed access, and also when payment_method reads "cod" in
        // any letter case, which covers orders not caught by the payment_method_type check above.
        if (!canRefund || json.getString(P.payment_method).equalsIgnoreCase("cod")) {
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.GONE);
        }
    }

    /**
     * API rows never show print, share, duplicate, delete or resend. Refund is offered for
     * collected bills and for any status outside the four named ones, subject to the access check
     * at the end.
     */
    private void setupApi(ViewHolder holder, Json json) {
        holder.view.findViewById(R.id.date).setVisibility(View.GONE);
        holder.view.findViewById(R.id.date1).setVisibility(View.GONE);

        if (json.getString(P.eng_status).equalsIgnoreCase("settled")) { //settled
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.deposited) + ": " + S.getMonthName(json.getString(P.settled_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refunded")) { //refunded
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_date) + ": " + S.getMonthName(formatDate(json.getString(P.refunded_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("refund_requested")) { //refund
            ((TextView) holder.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.refund_request_date) + ": " + S.getMonthName(formatDate(json.getString(P.refund_requested_on))));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);

        } else if (json.getString(P.eng_status).equalsIgnoreCase("collected")) { //paid
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.VISIBLE);

        } else { //sent, seen
            ((TextView) holder.view.findViewById(R.id.date)).setText(context.getString(R.string.paid1) + S.getMonthName(json.getString(P.payment_date)));
            holder.view.findViewById(R.id.date).setVisibility(View.VISIBLE);
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.VISIBLE);

        }

        // As for the other services, the access check runs last so it overrides the status
        // branches.
        if (!canRefund) {
            holder.view.findViewById(R.id.btnRefund).setVisibility(View.GONE);
        }
    }

    /**
     * Fills a section header: the section name, with English month names translated when the app
     * language is Arabic, and one total picked by the current tab type.
     */
    private void setupHeader(ViewHolder holder, int position) {
        Json json = displayItems.get(position);

        ((TextView) holder.view.findViewById(R.id.monthTitle)).setText(getMonthName(json.getString(P.sectionName)));

        // All three total views are made visible first, because a recycled header may have had
        // them hidden by the last branch below.
        holder.view.findViewById(R.id.monthTotal).setVisibility(View.VISIBLE);
        holder.view.findViewById(R.id.monthTotalD).setVisibility(View.VISIBLE);
        holder.view.findViewById(R.id.monthTotalKD).setVisibility(View.VISIBLE);

        // The awaiting tab shows the unpaid total in yellow, the collected tab the paid total in
        // green, and the deposited tab the settled total in blue; any other type hides the totals.
        if (type == BillsActivity.TYPE_AWAITING) {
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setText(S.getAmountText(json.getString(P.unpaid_amount), false));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setText(S.getAmountText(json.getString(P.unpaid_amount), true));
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setTextColor(ContextCompat.getColor(context, R.color.type_yellow));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setTextColor(ContextCompat.getColor(context, R.color.type_yellow));
            ((TextView) holder.view.findViewById(R.id.monthTotalKD)).setTextColor(ContextCompat.getColor(context, R.color.type_yellow));

        } else if (type == BillsActivity.TYPE_COLLECTED) {
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setText(S.getAmountText(json.getString(P.paid_amount), false));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setText(S.getAmountText(json.getString(P.paid_amount), true));
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setTextColor(ContextCompat.getColor(context, R.color.type_green));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setTextColor(ContextCompat.getColor(context, R.color.type_green));
            ((TextView) holder.view.findViewById(R.id.monthTotalKD)).setTextColor(ContextCompat.getColor(context, R.color.type_green));

        } else if (type == BillsActivity.TYPE_DEPOSITED) {
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setText(S.getAmountText(json.getString(P.settled_amount), false));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setText(S.getAmountText(json.getString(P.settled_amount), true));
            ((TextView) holder.view.findViewById(R.id.monthTotal)).setTextColor(ContextCompat.getColor(context, R.color.type_blue));
            ((TextView) holder.view.findViewById(R.id.monthTotalD)).setTextColor(ContextCompat.getColor(context, R.color.type_blue));
            ((TextView) holder.view.findViewById(R.id.monthTotalKD)).setTextColor(ContextCompat.getColor(context, R.color.type_blue));

        } else {
            holder.view.findViewById(R.id.monthTotal).setVisibility(View.GONE);
            holder.view.findViewById(R.id.monthTotalD).setVisibility(View.GONE);
            holder.view.findViewById(R.id.monthTotalKD).setVisibility(View.GONE);
        }

        // The header title is wired to onClick, where a tap only flips displayMonth.
        holder.view.findViewById(R.id.monthTitle).setOnClickListener(this);
    }

    /**
     * Turns a server timestamp such as "yyyy-MM-dd H:mm:ss" into "d MMM, yyyy H:mm" in the default
     * locale. The hour may be one or two digits. On a parse failure the input text is returned
     * unchanged.
     */
    private String formatDate(String text) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd H:mm:ss");
            Date newDate = sdf.parse(text);

            sdf = new SimpleDateFormat("d MMM, yyyy H:mm");
            return sdf.format(newDate);
        } catch (ParseException ex) {
            // The failure is only logged; the caller still gets the raw text back, so a bad
            // timestamp is displayed as it came from the server.
            Log.e("error", ex.toString());
        }
        return text;
    }

    /**
     * Every data change goes through here and redraws the whole list; no item-level change
     * notifications are used.
     */
    private void resetRows() {
        notifyDataSetChanged();
    }

    /**
     * Counts headers and bills together, because both live in displayItems.
     */
    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    @Override
    public void onClick(View v) {
        // Every branch except the header title reads the row's Json from the tag that
        // onBindViewHolder stored on the tapped view.
        if (v.getId() == R.id.btnPrint) {
            printPDF((Json) v.getTag());

        } else if (v.getId() == R.id.btnStatus) {
            Json json = (Json) v.getTag();

            // The dialog gets the current delivery_status so it can start from the order's present
            // state; the status it returns is sent by changeEStoreStatus.
            new EStoreStatusDialog(context, new EStoreStatusDialog.OnEStoreStatusChangeListener() {
                @Override
                public void onEStoreStatusChanged(String status) {
                    changeEStoreStatus(json, status);
                }
            }, json.getInt(P.delivery_status)).show();

        } else if (v.getId() == R.id.listItem) {
            Json json = (Json) v.getTag();
            // The whole row is passed to the detail screen as a JSON string, so that screen works
            // from this snapshot rather than fetching the bill by id.
            context.startActivity(new Intent(context, InvoiceDetailActivity.class)
                    .putExtra(P.data, json.toString()));
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

        } else if (v.getId() == R.id.btnDuplicate) {
            Json json = (Json) v.getTag();
            // Opens the send screen prefilled from this bill. The amount passed is actual_amount,
            // not the displayed amount, and the bill's message becomes the description.
            context.startActivity(new Intent(context, SendBillActivity.class)
                    .putExtra(P.is_duplicate, true)
                    .putExtra(P.name, json.getString(P.user_name))
                    .putExtra(P.email, json.getString(P.email))
                    .putExtra(P.phone, json.getString(P.phone))
                    .putExtra(P.amount, json.getString(P.actual_amount))
                    .putExtra(P.description, json.getString(P.message))
            );
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

        } else if (v.getId() == R.id.btnResend) {
            resend((Json) v.getTag());

        } else if (v.getId() == R.id.btnDelete) {
            final Json json = (Json) v.getTag();

            // Deleting needs a yes in the confirmation; no or dismissing does nothing.
            MessageBox.showYesNoDialog(context, context.getString(R.string.are_u_sure), context.getString(R.string.you_are_deleting_this_payment),
                    context.getString(R.string.yes), context.getString(R.string.no), new MessageBox.OnYesNoListener() {
                        @Override
                        public void onYesNo(boolean isYes) {
                            if (isYes) {
                                delete(json);
                            }
                        }
                    });

        } else if (v.getId() == R.id.btnCancel) {
            final Json json = (Json) v.getTag();

            // Cancelling an order likewise needs a yes before cancelOrder runs.
            MessageBox.showYesNoDialog(context, context.getString(R.string.are_u_sure), context.getString(R.string.you_are_canceling_this_order),
                    context.getString(R.string.yes), context.getString(R.string.no), new MessageBox.OnYesNoListener() {
                        @Override
                        public void onYesNo(boolean isYes) {
                            if (isYes) {
                                cancelOrder(json);
                            }
                        }
                    });

        } else if (v.getId() == R.id.btnRefund) {
            final Json json = (Json) v.getTag();

            // The dialog collects the amount, refund type and reason, and refund then sends them
            // to the endpoint that matches the row's service type.
            new RefundDialog(context, json, new RefundDialog.OnRefundDialogListener() {
                @Override
                public void onRefund(String amount, String type, String reason) {
                    refund(json, amount, type, reason);
                }
            }).show();

        } else if (v.getId() == R.id.btnShare) {
            Json json = (Json) v.getTag();

            // Bills that are only sent or seen have no receipt yet, so their share message text is
            // shared instead of a PDF.
            if (json.getString(P.eng_status).equalsIgnoreCase("seen") || json.getString(P.eng_status).equalsIgnoreCase("sent")) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, json.getString(P.share_message));
                shareIntent.setType("text/plain");
                context.startActivity(shareIntent);
                ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

            } else {
                // Runtime permission checks exist only from Android 6.0 (API 23); older versions
                // get storage access at install and go straight to the download.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // When permission is missing, the user is first asked in a dialog and only
                        // a yes triggers the system request, with request code 0. Nothing in this
                        // adapter resumes the download once permission is granted; a later tap of
                        // share goes straight to downloadPDF.
                        MessageBox.showYesNoDialog(context, context.getString(R.string.allow_access),
                                context.getString(R.string.storage_permission), context.getString(R.string.allow), context.getString(R.string.cancel), new MessageBox.OnYesNoListener() {
                                    @Override
                                    public void onYesNo(boolean isYes) {
                                        if (isYes) {
                                            final String[] permissions = {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE};

                                            ((Activity) context).requestPermissions(permissions, 0);
                                        }
                                    }
                                });
                    } else {
                        downloadPDF(json);
                    }

                } else {
                    downloadPDF(json);
                }
            }

        } else if (v.getId() == R.id.monthTitle) {
            // Only flips the flag; the header layout is not refreshed here.
            displayMonth = !displayMonth;
        }
    }

    /**
     * Asks the server to cancel an eStore order. order_number carries the row's payment_id while
     * id carries its row id, and the reason is always sent empty.
     */
    private void cancelOrder(final Json json) {
        Json j = S.getRequest();
        j.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        j.addString(P.user_id, App.session.getString(P.user_id));
        j.addString(P.id, json.getString(P.id));
        j.addString("order_number", json.getString(P.payment_id));
        j.addString("reason", "");

        Api.newApi(context, S.url_estore_order_cancel)
                .addJson(j)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean show) {
                        loadingDialog.setVisibility(show);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        // A reply can arrive without a network error yet still report failure
                        // through its status flag; only a true status reloads the list, a false
                        // one shows the server's message.
                        if (response.getBoolean(P.status)) {
                            H.showMessage(context, response.getString(P.message));
                            listener.onReload();
                        } else {
                            MessageBox.showOkDialog(context, context.getString(R.string.failed), response.getString(P.message), context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork), context.getString(R.string.ok));
                    }
                })
                .run("Cancel Order");
    }

    /**
     * An 8-digit phone gets a choice of WhatsApp (option 1) or SMS (option 2); any other option
     * does nothing. Numbers of other lengths, and empty phones, go straight to the SMS path.
     */
    private void resend(final Json json) {
        if (json.getString(P.phone).length() == 8) {
            new ShareOptionDialog(context, 0, new ShareOptionDialog.OnShareOptionListener() {
                @Override
                public void onOptionChoose(int which) {
                    if (which == 1) {
                        openWhatsapp(json);

                    } else if (which == 2) {
                        showExpiryDateOptionDialog(json);
                    }
                }
            }).show();

        } else {
            showExpiryDateOptionDialog(json);
        }
    }

    /**
     * Resets the expiry fields on the row's own Json before asking, so a value left by an earlier
     * resend of the same bill is not sent again. Option 1 picks an expiry date, option 2 sends
     * with no expiry, and cancel does nothing.
     */
    private void showExpiryDateOptionDialog(final Json json1) {
        json1.addString("link_expired_on", "");
        json1.addString("link_expired_status", "0");

        MessageBox.showOptionDialog(context, "", context.getString(R.string.do_yout_want_to_add),
                context.getString(R.string.yes), context.getString(R.string.no), context.getString(R.string.cancel),
                new MessageBox.OnOptionListener() {
                    @Override
                    public void onOptionChoose(int which) {
                        if (which == 1) {
                            selectDate(json1);

                        } else if (which == 2) {
                            sendSms(json1);
                        }
                    }
                });
    }

    /**
     * Lets the user pick a link expiry day and then resends the bill with it.
     */
    private void selectDate(final Json json) {
        Calendar c = Calendar.getInstance();
        // The picker opens on the day that lies S.minutes minutes from now, so a large enough
        // value opens it on a later day.
        c.add(Calendar.MINUTE, S.minutes);

        // Starts as the current moment; onDateSet replaces only year, month and day, so the stored
        // expiry keeps the time of day at which the dialog was opened.
        final Calendar date = Calendar.getInstance();
        final DatePickerDialog datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                date.set(year, month, dayOfMonth);

                Log.e("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()));
                // Formatted with an English locale so the server always gets ASCII digits in
                // "yyyy-MM-dd HH:mm:ss" whatever the device language; the log line above uses the
                // default locale.
                json.addString("link_expired_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date.getTime()));
                // Marks that an expiry date is now set; showExpiryDateOptionDialog resets this to
                // "0".
                json.addString("link_expired_status", "1");

                sendSms(json);
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());
        datePickerDialog.show();
    }

    /**
     * Sends the new delivery status: STATUS_PREPARING maps to "2" and any other value to "1", the
     * same codes setupEStore reads, where "1" is shown as delivered and others as prepared. Notes
     * go empty and notifyemail is always "1".
     */
    private void changeEStoreStatus(final Json json, String status) {
        Json j = S.getRequest();
        j.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        j.addString(P.user_id, App.session.getString(P.user_id));
        j.addString(P.id, json.getString(P.id));
        j.addString("order_number", json.getString(P.payment_id));
        j.addString(P.delivery_status, status.equals(BillsActivity.STATUS_PREPARING) ? "2" : "1");
        j.addString("delivery_notes", "");
        j.addString("notifyemail", "1");

        Api.newApi(context, S.url_estore_order_status)
                .addJson(j)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean show) {
                        loadingDialog.setVisibility(show);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (response.getBoolean(P.status)) {
                            listener.onReload();
                        } else {
                            MessageBox.showOkDialog(context, context.getString(R.string.failed), response.getString(P.message), context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork), context.getString(R.string.ok));
                    }
                })
                .run("Order status");
    }

    private void openWhatsapp(Json json) {
        String phone = json.getString(P.phone);
        String text = json.getString(P.share_message);

        // The number is prefixed with "+965" and the text is encoded into the link. If no app can
        // handle the link, a toast is shown instead.
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("https://api.whatsapp.com/send?phone=%s&text=%s", "+965" + phone, Uri.encode(text))));
        // resolveActivity returns null when no installed app can handle the link, which would
        // otherwise make startActivity throw ActivityNotFoundException.
        if (sendIntent.resolveActivity(context.getPackageManager()) == null) {
            H.showMessage(context, "Whatsapp not found.");
        } else {
            context.startActivity(sendIntent);
        }
    }

    /**
     * Resends the bill with the expiry fields that showExpiryDateOptionDialog or selectDate stored
     * on the row. It does not reload the list, since nothing shown changes.
     */
    private void sendSms(Json json) {
        Json j = S.getRequest();
        j.addString(P.user_id, App.session.getString(P.user_id));
        j.addString(P.id, json.getString(P.id));
        j.addString("link_expired_on", json.getString("link_expired_on"));
        // link_expired_status is read back as an int and turned into text again, so the stored "0"
        // or "1" is sent as "0" or "1".
        j.addString("link_expired_status", "" + json.getInt("link_expired_status"));

        Api.newApi(context, S.url_resend_bill)
                .addJson(j)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean show) {
                        loadingDialog.setVisibility(show);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (response.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context, context.getString(R.string.done), response.getString(P.message), context.getString(R.string.ok));

                        } else {
                            MessageBox.showOkDialog(context, context.getString(R.string.failed), response.getString(P.message), context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork), context.getString(R.string.ok));
                    }
                })
                .run("Resent bill");
    }

    /**
     * Deletes the bill by its row id; success shows the server message and then reloads so the row
     * disappears.
     */
    private void delete(Json json) {
        Json j = S.getRequest();
        j.addString(P.user_id, App.session.getString(P.user_id));
        j.addString(P.id, json.getString(P.id));

        Api.newApi(context, S.url_delete_bill)
                .addJson(j)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean show) {
                        loadingDialog.setVisibility(show);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (response.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context, context.getString(R.string.done), response.getString(P.message), context.getString(R.string.ok));
                            listener.onReload();
                        } else {
                            MessageBox.showOkDialog(context, context.getString(R.string.failed), response.getString(P.message), context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork), context.getString(R.string.ok));
                    }
                })
                .run("Delete bill");
    }

    /**
     * Picks the refund endpoint by service type: web link, eStore and API have their own
     * refund-request paths and anything else uses url_refund_bill. For example, an API row with
     * payment_id "P9" is sent to paymentgateway/refund-request with id "P9", while an invoice row
     * sends its row id to url_refund_bill.
     */
    private void refund(Json json, String amount, String type, String reason) {
        String id = json.getString(P.id);
        String url = S.url_refund_bill;

        if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
            url = S.url + "weblink/refund-request";

        } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            url = S.url + "estore/refund-request";

        } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API)) {
            url = S.url + "paymentgateway/refund-request";
            id = json.getString(P.payment_id);
        }

        // amount, type and reason come unchanged from RefundDialog, with the reason sent under the
        // message key.
        Json j = S.getRequest();
        j.addString(P.user_id, App.session.getString(P.user_id));
        j.addString(P.id, id);
        j.addString(P.amount, amount);
        j.addString(P.type, type);
        j.addString(P.message, reason);

        Api.newApi(context, url)
                .addJson(j)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean show) {
                        loadingDialog.setVisibility(show);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (response.getBoolean(P.status)) {
                            H.showMessage(context, response.getString(P.message));
                            listener.onReload();
                        } else {
                            MessageBox.showOkDialog(context, context.getString(R.string.failed), response.getString(P.message), context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork), context.getString(R.string.ok));
                    }
                })
                .run("Refund bill");
    }

    /**
     * The yes button is English and the no button is Arabic, so closing the dialog with the
     * negative button also starts an Arabic download.
     */
    private void downloadPDF(final Json json) {
        MessageBox.showYesNoDialog(context, context.getString(R.string.select_lang), context.getString(R.string.select_pdf_lang),
                context.getString(R.string.lang_eng), context.getString(R.string.lang_arabic), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        if (isYes) {
                            startDownloadPDF(json, "eng");

                        } else {
                            startDownloadPDF(json, "ar");
                        }
                    }
                });
    }

    /**
     * Needs the host to be a BillsActivity, since it launches the print preview through that
     * activity's openActivity; the preview gets the bill's invoice language and payment id.
     */
    private void printPDF(Json json) {
        ((BillsActivity) context).openActivity(new Intent(context, PrintPreviewActivity.class)
                .putExtra(P.invoice_lang, json.getString(P.invoice_lang))
                .putExtra(P.payment_id, json.getString(P.payment_id)));

        S.getInvoiceSetting().exploreSelf();
    }

    /**
     * Fetches a receipt PDF for the row in the given language. For example, an eStore row with
     * payment_id "P1" while print_type is "roll" posts to estore/get-order-details-pdf with both
     * id fields set to "P1" and layout "2"; an invoice row uses url_download_receipt, its row id
     * and layout "1".
     */
    public void startDownloadPDF(final Json json, final String lang) {
        String id = json.getString(P.id);
        String url = S.url_download_receipt;
        String layout = "1";

        if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK)) {
            url = S.url + "weblink/get-order-details-pdf";
            id = json.getString(P.payment_id);

        } else if (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE)) {
            url = S.url + "estore/get-order-details-pdf";
            id = json.getString(P.payment_id);

            // Only eStore receipts change layout; "2" is used when the invoice setting's
            // print_type is "roll", and layout "1" otherwise.
            if (S.getInvoiceSetting().getString(P.print_type).equals("roll")) {
                layout = "2";
            }
        }

        H.log("mybilladapter", "Download pdf for " + json.getString(P.id));

        OkHttpClient client = new OkHttpClient();
        Json j = S.getRequest();
        j.addString(P.user_id, App.session.getString(P.user_id));
        // The same id is sent under both subricption_id and order_number, whichever endpoint is
        // called.
        j.addString(P.subricption_id, id);
        j.addString("order_number", id);
        j.addString(P.lang, lang);
        j.addString("layout", layout);

        MediaType jsonType = MediaType.parse("application/json; charset=utf-8");

        // The JSON request is posted directly with OkHttp instead of the Api helper, so the raw
        // response bytes can be kept.
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(jsonType, j.toString()))
                .build();

        // Shown here and hidden again in both callbacks below.
        loadingDialog.setVisibility(true);

        // enqueue runs the call off the main thread and calls back on an OkHttp worker thread, so
        // every dialog and file step below is posted back with runOnUiThread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                loadingDialog.setVisibility(false);
                H.log("mybillsadapter", "onFailure: " + call + "\n" + e);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showError(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                loadingDialog.setVisibility(false);

                // The whole body is read into memory before it is written to disk. Only a PDF is
                // saved: an error status or an error body (JSON) is shown as a failure.
                final byte[] data = response.body().bytes();
                final boolean isPdf = S.isPdf(response, data);
                H.log("Downloaded data", "Response Data Length: " + data.length);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Writing the file and the open or share dialog that follows both run on
                        // the UI thread.
                        if (isPdf) savePdf(data, json, lang);
                        else showError(context.getString(R.string.errNetwork));
                    }
                });
            }
        });
    }

    /**
     * Saves the receipt under Downloads/Jalvano and then offers to open or share it. A failure is
     * logged and shown to the user.
     */
    private void savePdf(byte[] data, Json json, String lang) {
        // The public Downloads folder is used, which is why the share path asks for write storage
        // permission first.
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(downloadsDir, "Jalvano");
        String name = json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_WEBLINK) ? "WebLink"
                : (json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_ESTORE) ? "eStore" : json.getString(P.service_type).equals(BillsActivity.SERVICE_TYPE_API) ? "API" : "Invoice");

        // The name is Receipt_<kind>_<id>_<lang>.pdf. For example, service_type "3", id "42" and
        // lang "ar" give Receipt_eStore_42_ar.pdf. The kind is WebLink, eStore,
        // API or Invoice, and any other service_type counts as Invoice. A file with the same name
        // is overwritten.
        File pdfFile = new File(dir, "Receipt_" + name + "_" + json.getString(P.id) + "_" + lang + ".pdf");
        try {
            // mkdirs also returns false when the folder already exists, so this log line does not
            // mean failure; an unusable folder shows up as an exception from the stream below.
            if (!dir.mkdirs()) {
                H.log("file dir", "Directory not created");
            }

            // try-with-resources closes the stream even when write throws, and that exception
            // reaches the catch below.
            try (FileOutputStream fileOutputStream = new FileOutputStream(pdfFile)) {
                fileOutputStream.write(data);
            }

            // The open or share choice is offered only after the whole file has been written.
            showOption(pdfFile);

        } catch (Exception e) {
            H.log("mybillsadapter", e.toString());
            showError(e.toString());
        }
    }

    /**
     * Shared failure dialog for download errors, non-PDF replies and save errors.
     */
    private void showError(String message) {
        MessageBox.showOkDialog(context, context.getString(R.string.failed), message, context.getString(R.string.ok));
    }

    /**
     * Yes opens the saved file in a PDF viewer and no shares it through a chooser; each path
     * checks that some app can handle the intent and shows a message if none can.
     */
    private void showOption(final File file) {
        MessageBox.showYesNoDialog(context, context.getString(R.string.done), context.getString(R.string.file_saved),
                context.getString(R.string.open), context.getString(R.string.share), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        if (isYes) {
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setDataAndType(Uri.fromFile(file), "application/pdf");

                            if (pdfIntent.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(pdfIntent);

                            } else {
                                H.showMessage(context, context.getString(R.string.not_app_for_pdf));
                                H.log("RecFrag", "no app found for pdf file.");
                            }

                        } else {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("application/pdf");
                            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                            if (share.resolveActivity(context.getPackageManager()) != null) {
                                context.startActivity(Intent.createChooser(share, "Share File"));

                            } else {
                                H.showMessage(context, context.getString(R.string.not_app_for_pdf));
                                H.log("mybillsadapter", "no app found for pdf file.");
                            }
                        }
                    }
                }, true);
    }

    /**
     * Translates an English month name in a section title when the app language is Arabic and
     * leaves the text unchanged otherwise. The chain stops at the first month found, so a title
     * holding two month names has only the earlier-listed one replaced.
     */
    private String getMonthName(String text) {
        if (!App.getInstance().isLangArabic()) return text;

        if (text.contains("January")) {
            text = text.replace("January", "يناير");
        } else if (text.contains("February")) {
            text = text.replace("February", "فبراير");
        } else if (text.contains("March")) {
            text = text.replace("March", "مارس");
        } else if (text.contains("April")) {
            text = text.replace("April", "ابريل");
        } else if (text.contains("May")) {
            text = text.replace("May", "مايو");
        } else if (text.contains("June")) {
            text = text.replace("June", "يونيو");
        } else if (text.contains("July")) {
            text = text.replace("July", "يوليو");
        } else if (text.contains("August")) {
            text = text.replace("August", "اغسطس");
        } else if (text.contains("September")) {
            text = text.replace("September", "سبتمبر");
        } else if (text.contains("October")) {
            text = text.replace("October", "اكتوبر");
        } else if (text.contains("November")) {
            text = text.replace("November", "نوفمبر");
        } else if (text.contains("December")) {
            text = text.replace("December", "ديسمبر");
        }

        return text;
    }

    /**
     * Keeps only the root view; each bind looks child views up again with findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Implemented by the host; onReload is called after a successful cancel, delivery status
     * change, delete or refund, and nothing else here calls it.
     */
    public interface BillsAdapterListener {
        void onReload();
    }
}
