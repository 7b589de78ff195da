/*
 * Backs a RecyclerView of bills grouped into sections. setDisplayItems flattens each section into
 * one header row followed by its bill rows, and filter narrows that flat list into the displayed
 * one. Header and bill rows use different layouts, chosen by the is_section flag. Each bill row's
 * buttons carry the bill Json as their view tag, so one shared onClick can act on the right bill.
 * Resend goes through a chain of dialogs before posting to the server, delete confirms and then
 * asks the listener to reload, and sharing a paid bill downloads its PDF receipt, saves it under
 * Downloads and offers to open or share it.
 */
package com.jalvano.business.app.home;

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
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.daimajia.swipe.SwipeLayout;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.jalvano.business.common.ShareOptionDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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
 * The adapter is itself the click listener for every clickable view it binds, so a single onClick
 * dispatches on view id instead of a new listener being made per row.
 */
public class MyBillsRecyclerViewAdapter extends RecyclerView.Adapter<MyBillsRecyclerViewAdapter.ViewHolder> implements View.OnClickListener {

    /**
     * allItems holds the full flattened list of headers and bills. displayItems is what the
     * adapter shows: it is either the same list object as allItems or a filtered copy of it.
     */
    private List<Json>
            allItems = new ArrayList<>(), displayItems = new ArrayList<>();

    private LoadingDialog loadingDialog;
    private boolean displayMonth = false;
    private Context context;
    private MyBillsAdapterListener listener;


    /**
     * type decides which totals a header row shows and is compared with BillsFragment.BILLS_ALL
     * and BILLS_REC when binding. One loading dialog is created here and shared by every network
     * call this adapter makes.
     */
    public MyBillsRecyclerViewAdapter(Context context, int type, MyBillsAdapterListener listener) {
        this.context = context;
        this.type = type;
        this.listener = listener;
        loadingDialog = new LoadingDialog(context, false);

    }
    /**
     * Each section Json supplies a name, three totals and a data list of bills. It becomes a
     * synthetic header marked is_section, followed by its bills in order. For example, sections
     * holding 3 and 1 bills give 6 rows: header, 3 bills, header, 1 bill. The previous contents
     * are discarded first.
     */
    public void setDisplayItems(List<Json> sections) {
        allItems.clear();
        for (Json section : sections) {
            Json header = new Json();
            header.addBool(P.is_section, true);
            header.addString(P.sectionName, section.getString(P.sectionName));
            header.addString(P.total_amount, section.getString(P.total_amount));
            header.addString(P.unpaid_amount, section.getString(P.unpaid_amount));
            header.addString(P.paid_amount, section.getString(P.paid_amount));

            allItems.add(header);
            for (Json bill : section.getJsonList(P.data))
                allItems.add(bill);
        }
        // displayItems is aliased to allItems, not copied. Until filter replaces it, anything done
        // to displayItems also changes allItems.
        this.displayItems = allItems;
        notifyDataSetChanged();
    }

    /**
     * Checks every row of allItems, headers included. A row is kept when the query is a substring
     * of its lower-cased name, email, phone, amount or status. Matching rows go into a new list in
     * their original order, and allItems is left unchanged, so a later filter always starts from
     * the full list.
     */
    public void filter(String query) {
        displayItems = new ArrayList<>();
        for (Json item : allItems) {
            if (item.getString(P.user_name).toLowerCase().contains(query) ||
                    item.getString(P.email).toLowerCase().contains(query) ||
                    item.getString(P.phone).toLowerCase().contains(query) ||
                    item.getString(P.amount).toLowerCase().contains(query) ||
                    item.getString(P.eng_status).toLowerCase().contains(query)) {
                displayItems.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * While displayItems is still the same object as allItems (after setDisplayItems and before
     * any filter), this empties the full list as well.
     */
    public void clear() {
        displayItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // View type 0 is a section header and any other value is a bill row, matching what
        // getItemViewType returns.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_list_section, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_list, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, int position) {
        Json item = displayItems.get(position);
        if (getItemViewType(position) == 0) {
            // The deposited total shows only for BILLS_ALL, and the collected total for BILLS_ALL
            // or BILLS_REC. For any other type both are hidden.
            vh.view.findViewById(R.id.monthTotalDeposited).setVisibility(type == BillsFragment.BILLS_ALL ? View.VISIBLE : View.GONE);
            vh.view.findViewById(R.id.monthTotalCollected).setVisibility(type == BillsFragment.BILLS_ALL || type == BillsFragment.BILLS_REC ? View.VISIBLE : View.GONE);

            ((TextView) vh.view.findViewById(R.id.monthTitle)).setText(item.getString(P.sectionName));

            // For BILLS_ALL the header splits the month into paid (the collected field) and unpaid
            // (the deposited field). For other types both fields show the section's total amount.
            if (type == BillsFragment.BILLS_ALL) {
                ((TextView) vh.view.findViewById(R.id.monthTotalCollected)).setText(S.formatKD(item.getString(P.paid_amount)));
                ((TextView) vh.view.findViewById(R.id.monthTotalDeposited)).setText(S.formatKD(item.getString(P.unpaid_amount)));

            } else {
                ((TextView) vh.view.findViewById(R.id.monthTotalCollected)).setText(S.formatKD(item.getString(P.total_amount)));
                ((TextView) vh.view.findViewById(R.id.monthTotalDeposited)).setText(S.formatKD(item.getString(P.total_amount)));
            }

            // Tapping the month title reaches the monthTitle branch of onClick, which flips
            // displayMonth.
            vh.view.findViewById(R.id.monthTitle).setOnClickListener(this);
        } else {
            ((SwipeLayout) vh.view.findViewById(R.id.swipe)).close(true);

            // Resend is hidden when the bill has neither an email nor a phone. A paid bill hides
            // it again further down whatever this check decided.
            if (item.getString(P.email).isEmpty() && item.getString(P.phone).isEmpty())
                vh.view.findViewById(R.id.btnResend).setVisibility(View.GONE);
            else
                vh.view.findViewById(R.id.btnResend).setVisibility(View.VISIBLE);

            // The tags are set to the current bill on every bind, so after a holder is recycled
            // its buttons act on the bill now shown, not on the earlier one.
            vh.view.findViewById(R.id.listItem).setOnClickListener(this);
            vh.view.findViewById(R.id.listItem).setTag(item);
            vh.view.findViewById(R.id.btnDuplicate).setTag(item);
            vh.view.findViewById(R.id.btnResend).setTag(item);
            vh.view.findViewById(R.id.btnDelete).setTag(item);
            vh.view.findViewById(R.id.btnShare).setTag(item);

            ((TextView) vh.view.findViewById(R.id.name)).setText(item.getString(P.user_name));
            // The contact line shows the phone and falls back to the email when the phone is
            // empty.
            if (item.getString(P.phone).isEmpty())
                ((TextView) vh.view.findViewById(R.id.phone)).setText(item.getString(P.email));
            else
                ((TextView) vh.view.findViewById(R.id.phone)).setText(item.getString(P.phone));


            // Paid bills show the sent and paid dates and keep only the duplicate and share
            // actions. Resend and delete are hidden and get no listener here.
            if (item.getString(P.eng_status).equalsIgnoreCase("paid")) {
                ((TextView) vh.view.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + item.getString(P.created_at));
                ((TextView) vh.view.findViewById(R.id.date1)).setText(context.getString(R.string.paid1) + item.getString(P.payment_date));
                // Visibility is set in every branch because a recycled holder keeps the state of
                // the row it last showed.
                vh.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);

                vh.view.findViewById(R.id.btnResend).setVisibility(View.GONE);
                vh.view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
                vh.view.findViewById(R.id.btnDuplicate).setOnClickListener(this);
                vh.view.findViewById(R.id.btnShare).setOnClickListener(this);
            } else {
                ((TextView) vh.view.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + item.getString(P.created_at));
                // For an unpaid bill, the second date line shows the seen time only when the
                // status is seen; otherwise it is hidden.
                if (item.getString(P.eng_status).equalsIgnoreCase("seen")) {
                    ((TextView) vh.view.findViewById(R.id.date1)).setText(context.getString(R.string.seen1) + item.getString(P.seen_at));
                    vh.view.findViewById(R.id.date1).setVisibility(View.VISIBLE);
                } else {
                    vh.view.findViewById(R.id.date1).setVisibility(View.GONE);
                }
                // Delete is shown again here because a recycled holder may last have shown a paid
                // bill, which hid it.
                vh.view.findViewById(R.id.btnDelete).setVisibility(View.VISIBLE);
                vh.view.findViewById(R.id.btnDuplicate).setOnClickListener(this);
                vh.view.findViewById(R.id.btnResend).setOnClickListener(this);
                vh.view.findViewById(R.id.btnDelete).setOnClickListener(this);
                vh.view.findViewById(R.id.btnShare).setOnClickListener(this);
            }

            ((TextView) vh.view.findViewById(R.id.price)).setText(S.formatKD("" + item.getDouble(P.amount)));
            ((TextView) vh.view.findViewById(R.id.status)).setText(item.getString(P.status));

            ((TextView) vh.view.findViewById(R.id.status)).setTextColor(Color.parseColor(item.getString(P.status_color)));
        }
    }

    private void resetRows() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return displayItems.size();
    }

    /**
     * Set once in the constructor and read only when binding header rows.
     */
    private int type = 0;

    @Override
    public int getItemViewType(int position) {
        // Rows built by setDisplayItems carry is_section true. Bills from the server count as bill
        // rows unless they carry that flag themselves.
        if (displayItems.get(position).getBoolean(P.is_section))
            return 0;
        else
            return 1;
    }

    @Override
    public void onClick(View view) {
        // Bill actions read their bill from the tag set in onBindViewHolder. Each branch matches
        // one clickable view id.
        if (view.getId() == R.id.listItem) {
            final Json data = (Json) view.getTag();

            // The whole bill is passed to the detail screen as a JSON string extra.
            context.startActivity(
                    new Intent(context, InvoiceDetailActivity.class)
                            .putExtra(P.data, data.toString())
            );

            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

        } else if (view.getId() == R.id.btnDuplicate) {
            final Json data = (Json) view.getTag();

            // Opens the send screen prefilled with the bill's name, email, phone and amount, with
            // is_duplicate set. The bill's message field is passed in as the description.
            context.startActivity(
                    new Intent(context, SendBillActivity.class).putExtra(P.is_duplicate, true)
                            .putExtra(P.name, data.getString(P.user_name))
                            .putExtra(P.email, data.getString(P.email))
                            .putExtra(P.phone, data.getString(P.phone))
                            .putExtra(P.amount, data.getString(P.amount))
                            .putExtra(P.description, data.getString(P.message))
            );

            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);

        } else if (view.getId() == R.id.btnResend) {
            resend((Json) view.getTag());

        } else if (view.getId() == R.id.btnDelete) {
            final Json data = (Json) view.getTag();
            // Delete runs only after the user confirms in the yes/no dialog; answering no does
            // nothing.
            MessageBox.showYesNoDialog(context,
                    context.getString(R.string.are_u_sure),
                    context.getString(R.string.you_are_deleting_this_payment),
                    context.getString(R.string.yes),
                    context.getString(R.string.no),
                    new MessageBox.OnYesNoListener() {
                        @Override
                        public void onYesNo(boolean yes) {
                            if (yes) {
                                delete(data);
                            }
                        }
                    });

        } else if (view.getId() == R.id.btnShare) {
            final Json data = (Json) view.getTag();

            // Paid bills share a downloaded PDF receipt. All other bills share the server-supplied
            // share_message as plain text through the system share sheet.
            if (data.getString(P.eng_status).equalsIgnoreCase("paid")) {
                // From API 23 onward, writing to external storage needs a runtime grant. Without
                // it, the user is asked first and, if they allow, the permission is requested with
                // request code 0. The download is not started on that path, so the user taps share
                // again after granting. Below API 23 the download starts at once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        MessageBox.showYesNoDialog(context,
                                context.getString(R.string.allow_access),
                                context.getString(R.string.storage_permission),
                                context.getString(R.string.allow),
                                context.getString(R.string.cancel),
                                new MessageBox.OnYesNoListener() {
                                    @Override
                                    public void onYesNo(boolean yes) {
                                        if (yes) {
                                            final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                            ((Activity) context).requestPermissions(permissions, 0);
                                        }
                                    }
                                });
                    } else {
                        downloadPDF(data);
                    }

                } else {
                    downloadPDF(data);

                }
            } else {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, data.getString(P.share_message));
                sendIntent.setType("text/plain");
                context.startActivity(sendIntent);
                ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            }

        } else if (view.getId() == R.id.monthTitle) {
            displayMonth = !displayMonth;

        }
    }

    /**
     * A phone of exactly 8 characters offers a choice: option 1 opens WhatsApp and option 2 goes
     * to the expiry-date question. Any other option does nothing. Phones of any other length skip
     * the choice and go straight to the expiry-date question.
     */
    private void resend(final Json data) {
        if (data.getString(P.phone).length() == 8) {
            ShareOptionDialog dialog = new ShareOptionDialog(context, 0
                    , new ShareOptionDialog.OnShareOptionListener() {
                @Override
                public void onOptionChoose(int option) {
                    if (option == 1) {
                        openWhatsapp(data);
                    } else if (option == 2) {
                        showExpiryDateOptionDialog(data);
                    }
                }
            });
            dialog.show();
        } else {
            showExpiryDateOptionDialog(data);
        }
    }

    /**
     * The expiry fields are reset on the bill Json before asking, so a date picked during an
     * earlier resend of the same row is not sent again. Option 1 picks a date, option 2 sends with
     * status 0 and an empty date, and any other option sends nothing.
     */
    private void showExpiryDateOptionDialog(final Json data) {
        data.addString("link_expired_on", "");
        data.addString("link_expired_status", "0");

        MessageBox.showOptionDialog(context, "",
                context.getString(R.string.do_yout_want_to_add),
                context.getString(R.string.yes),
                context.getString(R.string.no),
                context.getString(R.string.cancel),
                new MessageBox.OnOptionListener() {
                    @Override
                    public void onOptionChoose(int option) {
                        if (option == 1) {
                            selectDate(data);

                        } else if (option == 2) {
                            sendSms(data);
                        }
                    }
                });
    }

    /**
     * The picker opens on the day S.minutes minutes from now and does not allow days before today.
     * date starts as the current moment, so the chosen day keeps the current time of day. For
     * example, picking a day while it is 14:05 gives that day at 14:05.
     */
    private void selectDate(final Json data) {
        Calendar min = Calendar.getInstance();
        min.add(Calendar.MINUTE, S.minutes);
        final Calendar date = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        date.set(year, month, day);
                        Log.e("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime()));
                        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                        // Status 1 tells the server that an expiry date comes with the request.
                        data.addString("link_expired_on", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(date.getTime()));
                        data.addString("link_expired_status", "1");
                        sendSms(data);
                    }
                }, min.get(Calendar.YEAR), min.get(Calendar.MONTH), min.get(Calendar.DATE));
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis());

        datePickerDialog.show();
    }

    private void openWhatsapp(Json data) {
        String toNumber = data.getString(P.phone);
        String message = data.getString(P.share_message);
        String url = "https://api.whatsapp.com/send?phone=%s&text=%s";
        // The stored phone has no country prefix, so +965 is put in front before the link is
        // built. The message is URI-encoded so that spaces and symbols survive in the query
        // string.
        toNumber = "+965" + toNumber;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(url, toNumber, Uri.encode(message))));
        // A null from resolveActivity means no installed app handles the link. The user gets a
        // message instead of startActivity throwing ActivityNotFoundException.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            H.showMessage(context, "Whatsapp not found.");
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Posts the session user id, the bill id and the two expiry fields to the resend endpoint.
     * link_expired_status is read back as an int, so the "0" or "1" stored earlier is sent as 0 or
     * 1.
     */
    private void sendSms(final Json data) {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.id, data.getString(P.id));
        request.addString("link_expired_on", data.getString("link_expired_on"));
        request.addString("link_expired_status", data.getInt("link_expired_status") + "");

        Api.newApi(context, S.url_resend_bill)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean loading) {
                        loadingDialog.setVisibility(loading);
                    }

                    @Override
                    public void onSuccess(Json result) {
                        // The server's status flag only picks the dialog title. The server's
                        // message is shown either way.
                        if (result.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context,
                                    context.getString(R.string.done),
                                    result.getString(P.message),
                                    context.getString(R.string.ok));
                        } else {
                            MessageBox.showOkDialog(context,
                                    context.getString(R.string.failed),
                                    result.getString(P.message),
                                    context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context,
                                context.getString(R.string.failed),
                                context.getString(R.string.errNetwork),
                                context.getString(R.string.ok));
                    }
                }).run("Resent bill");
    }

    /**
     * Sends the session user id and the bill id to the delete endpoint, with the shared loading
     * dialog shown while the request runs.
     */
    private void delete(Json data) {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.id, data.getString(P.id));

        Api.newApi(context, S.url_delete_bill)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean loading) {
                        loadingDialog.setVisibility(loading);
                    }

                    @Override
                    public void onSuccess(Json result) {
                        if (result.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context,
                                    context.getString(R.string.done),
                                    result.getString(P.message),
                                    context.getString(R.string.ok));

                            // Only a successful delete calls onReload. The adapter never removes
                            // the row itself, so the list changes only once the owner refreshes
                            // it.
                            listener.onReload();
                        } else {
                            MessageBox.showOkDialog(context,
                                    context.getString(R.string.failed),
                                    result.getString(P.message),
                                    context.getString(R.string.ok));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context,
                                context.getString(R.string.failed),
                                context.getString(R.string.errNetwork),
                                context.getString(R.string.ok));
                    }
                }).run("Delete bill");
    }

    private void downloadPDF(final Json bill) {
        H.log("mybilladapter", "Download pdf for " + bill.getString(P.id));
        OkHttpClient client = new OkHttpClient();

        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        // The receipt is requested by the bill's id, sent under the subricption_id key.
        request.addString(P.subricption_id, bill.getString(P.id));

        final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
        Request httpRequest = new Request.Builder()
                .url(S.url_download_receipt)
                .post(RequestBody.create(MEDIA_TYPE, request.toString()))
                .build();

        // The dialog is shown before the call is queued and hidden at the start of both callbacks.
        loadingDialog.setVisibility(true);
        // OkHttp runs these callbacks on a background thread. Dialogs and the file write are
        // therefore posted to the UI thread through the Activity.
        client.newCall(httpRequest).enqueue(new Callback() {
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
                // The whole body is read into memory here, on the background thread, because
                // reading it is network I/O. Only a PDF is saved: an error status or an error body
                // (JSON) is shown as a failure.
                final byte[] data = response.body().bytes();
                final boolean isPdf = S.isPdf(response, data);
                H.log("Downloaded data", "Response Data Length: " + data.length);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPdf) savePdf(data, bill);
                        else showError(context.getString(R.string.errNetwork));
                    }
                });
            }

        });

    }

    /**
     * Saves the bytes into a Jalvano folder under the public Downloads directory and then offers
     * to open or share the file.
     */
    private void savePdf(byte[] data, Json bill) {
        File folder = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Jalvano");

        // One file per bill and language, e.g. id 42 with language "eng" gives Receipt_42_eng.pdf.
        // Downloading again overwrites it.
        final File file = new File(folder,
                "Receipt_" + bill.getString(P.id) + "_" + App.getInstance().getLang() + ".pdf");
        try {
            // mkdirs also returns false when the folder already exists, so a false result is only
            // logged and the write is still tried. A real failure shows up as an exception from
            // the stream.
            if (!folder.mkdirs()) {
                H.log("file dir", "Directory not created");
            }

            // try-with-resources closes the stream even if the write throws.
            try (FileOutputStream output = new FileOutputStream(file)) {
                output.write(data);
            }

            // Reached only after the whole receipt has been written.
            showOption(file);
        } catch (Exception e) {
            H.log("mybillsadapter", e.toString());
            showError(e.toString());
        }

    }

    private void showError(String message) {
        MessageBox.showOkDialog(context,
                context.getString(R.string.failed),
                message,
                context.getString(R.string.ok));
    }

    /**
     * The yes button is labelled open and the no button share. Both use a file Uri built from the
     * saved path.
     */
    private void showOption(final File file) {
        MessageBox.showYesNoDialog(context, context.getString(R.string.done),
                context.getString(R.string.file_saved),
                context.getString(R.string.open),
                context.getString(R.string.share), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean yes) {
                        if (yes) {
                            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                            pdfIntent.setDataAndType(Uri.fromFile(file), "application/pdf");
                            // Each intent is checked with resolveActivity first, so a device with
                            // no suitable app shows a message instead of crashing.
                            if(pdfIntent.resolveActivity(context.getPackageManager()) != null){
                                context.startActivity(pdfIntent);
                            }else{
                                H.showMessage(context, context.getString(R.string.not_app_for_pdf));
                                H.log("RecFrag", "no app found for pdf file.");
                            }
                        } else {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("application/pdf");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                            if(shareIntent.resolveActivity(context.getPackageManager()) != null){
                                context.startActivity(Intent.createChooser(shareIntent, "Share File"));
                            }else{
                                H.showMessage(context, context.getString(R.string.not_app_for_pdf));
                                H.log("mybillsadapter", "no app found for pdf file.");
                            }
                        }
                    }
                }, true);
    }


    /**
     * Holds only the root view; every bind looks up its child views with findViewById.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
        }
    }

    /**
     * Implemented by the owner of the list. onReload is called after a successful delete so the
     * owner can fetch the bills again.
     */
    public interface MyBillsAdapterListener {
        void onReload();
    }

}
