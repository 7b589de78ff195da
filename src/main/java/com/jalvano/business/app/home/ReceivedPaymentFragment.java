/*
 * Shows received bills grouped by month in one scrolling list, loaded from the server through the
 * Api helper with an optional date filter. Each successful load fills allMonths and displayMonths
 * from the response and redraws: every month becomes a header row followed by its bill rows.
 * Tapping a month header narrows displayMonths to that month, and a second tap restores all
 * months. The search box filters only the bills of displayMonths into a flat list without headers.
 * Rows open the invoice detail, prefill a new bill as a duplicate, or share; sharing a paid bill
 * downloads its PDF receipt with OkHttp, saves it under Downloads and offers to open or share it.
 */
package com.jalvano.business.app.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.daimajia.swipe.SwipeLayout;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.home.bills.FilterDialog;
import com.jalvano.business.app.home.bills.FilterOptionDialog;
import com.jalvano.business.app.home.bills.InvoiceDetailActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Acts as its own listener for the Api calls, every click in its rows and header, the search box
 * and both filter dialogs, so all events arrive in the methods below.
 */
public class ReceivedPaymentFragment extends Fragment implements Api.OnAllApiEventListener, View.OnClickListener, FilterDialog.OnFilterChangeListener, TextWatcher, FilterOptionDialog.OnFilterOptionClickListener {

    private Context context;
    private View view;
    private LoadingDialog loadingDialog;
    private FilterDialog filterDialog;
    private FilterOptionDialog filterOptionDialog;

    private LinearLayout list;
    private SwipeRefreshLayout refreshLayout;

    /**
     * Months currently drawn; a header tap narrows it to one entry, and the search runs only over
     * it.
     */
    private JsonList displayMonths = new JsonList();
    /**
     * Every month from the last successful load, used to restore the full view after a single
     * month was shown.
     */
    private JsonList allMonths = new JsonList();

    private boolean isFirstTime = true;
    /**
     * True while displayMonths holds only the tapped month, so the next header tap restores all
     * months.
     */
    private boolean displayMonth = false;

    /**
     * The context stored here is replaced in onAttach by the context the fragment is attached to.
     */
    public static ReceivedPaymentFragment newInstance(Context context) {
        ReceivedPaymentFragment fragment = new ReceivedPaymentFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across calls, so when the fragment's view is created again the
        // same hierarchy, dialogs and listeners are reused instead of being built twice.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_rec_payment, container, false);
            loadingDialog = new LoadingDialog(context, false);
            filterOptionDialog = new FilterOptionDialog(context, this);
            filterDialog = new FilterDialog(context, this);

            view.findViewById(R.id.btnBack).setOnClickListener(this);
            view.findViewById(R.id.btnFilter).setOnClickListener(this);
            view.findViewById(R.id.btnToggleSearch).setOnClickListener(this);

            // Section headers and bill rows are all added to this one container as siblings, not
            // nested inside each other.
            list = view.findViewById(R.id.list);

            ((EditText)view.findViewById(R.id.inputSearch)).addTextChangedListener(this);

            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The gesture's own spinner is stopped at once; onLoading drives the spinner
                    // for the request itself.
                    refreshLayout.setRefreshing(false);
                    reload();
                }
            });
        }

        return view;

    }

    /**
     * Clears the rows and loads with an empty date filter; it does nothing before the view exists,
     * because list is still null then.
     */
    public void reload() {
        if (view == null) return;
        list.removeAllViews();
        load("");
    }

    /**
     * Posts the user id and the date filter. reload and the ALL option send an empty filter, and
     * the current-month option sends a year-month value ending in a two-digit month. The result
     * arrives in onSuccess or onError.
     */
    private void load(String filterDate) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.filter_by_date, filterDate);

        Api.newApi(context, S.url_received_bills)
                .addJson(json)
                .onAllEvent(this)
                .run("Received bills");
    }

    private void updateSection(JsonList monthList) {
        // Old rows are removed first, so calling this again redraws the list instead of appending
        // to it.
        list.removeAllViews();

        // An empty month list shows the empty message instead of rows.
        view.findViewById(R.id.emptyMessage).setVisibility(monthList.isEmpty() ? View.VISIBLE : View.GONE);

        // Each month adds a header with its name and total, then its bills right below it, so the
        // list reads header, bills, header, bills.
        for (Json monthItem : monthList) {
            View sectionView = LayoutInflater.from(context).inflate(R.layout.list_item_list_section, null, false);
            ((TextView) sectionView.findViewById(R.id.monthTitle)).setText(monthItem.getString(P.sectionName));
            ((TextView) sectionView.findViewById(R.id.monthTotalCollected)).setText(S.formatKD(monthItem.getString(P.total_amount)));
            // Header taps reach onClick, which uses the shown month name to narrow or restore the
            // list.
            sectionView.findViewById(R.id.monthTitle).setOnClickListener(this);

            list.addView(sectionView);

            updateList(monthItem.getJsonList(P.data));

        }
    }

    /**
     * Appends one row per bill without clearing the list, so callers clear it first when they need
     * a fresh list.
     */
    private void updateList(JsonList bills) {
        for (Json json : bills) {
            View item = LayoutInflater.from(context).inflate(R.layout.list_item_list, null, false);

            // The bill's Json is stored as the tag on the row and on both buttons, which is how
            // onClick knows which bill was tapped.
            item.findViewById(R.id.listItem).setTag(json);
            item.findViewById(R.id.listItem).setOnClickListener(this);
            item.findViewById(R.id.btnDuplicate).setTag(json);
            item.findViewById(R.id.btnShare).setTag(json);

            ((TextView) item.findViewById(R.id.name)).setText(json.getString(P.user_name));
            // Bills without a phone number show their email in the phone field.
            if (json.getString(P.phone).isEmpty()) {
                ((TextView) item.findViewById(R.id.phone)).setText(json.getString(P.email));
            } else {
                ((TextView) item.findViewById(R.id.phone)).setText(json.getString(P.phone));
            }
            ((TextView) item.findViewById(R.id.date)).setText(getString(R.string.sent1) + json.getString(P.created_at));
            // The payment date line is shown only for bills whose English status is paid, compared
            // without regard to case.
            if (json.getString(P.eng_status).equalsIgnoreCase("paid")) {
                ((TextView) item.findViewById(R.id.date1)).setText(getString(R.string.paid1) + json.getString(P.payment_date));
                item.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            }

            ((TextView) item.findViewById(R.id.price)).setText(S.formatKD("" + json.getDouble(P.amount)));
            ((TextView) item.findViewById(R.id.status)).setText(json.getString(P.status));
            ((TextView) item.findViewById(R.id.status)).setTextColor(Color.parseColor(json.getString(P.status_color)));

            // Received bills offer only duplicate and share, so resend and delete are hidden on
            // every row.
            item.findViewById(R.id.btnResend).setVisibility(View.GONE);
            item.findViewById(R.id.btnDelete).setVisibility(View.GONE);

            item.findViewById(R.id.btnDuplicate).setOnClickListener(this);
            item.findViewById(R.id.btnShare).setOnClickListener(this);

            list.addView(item);
        }
    }

    @Override
    public void onLoading(boolean loading) {
        // Shows the pull-to-refresh spinner while a request started by load is running.
        refreshLayout.setRefreshing(loading);
    }

    @Override
    public void onSuccess(Json response) {
        ((TextView) view.findViewById(R.id.total)).setText(S.formatKD(response.getString(P.total_amount)));
        // allMonths keeps the full result and displayMonths is what is drawn; displayMonth is
        // reset so the next header tap narrows to one month.
        allMonths = response.getJsonList(P.new_data);
        displayMonths = response.getJsonList(P.new_data);
        displayMonth = false;
        updateSection(allMonths);
    }

    @Override
    public void onError() {
        // Any failed load shows the same network error dialog.
        MessageBox.showOkDialog(context, getString(R.string.failed), getString(R.string.errNetwork));
    }

    @Override
    public void onClick(View v) {
        // Every click first closes open swipe rows with animation, so no row stays swiped open
        // after an action.
        resetRows();
        if (v.getId() == R.id.listItem) {
            Json json = (Json) v.getTag();
            // The detail screen receives the whole bill as a JSON string extra.
            startActivity(new Intent(context, InvoiceDetailActivity.class).putExtra(P.data, json.toString()));
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (v.getId() == R.id.btnDuplicate) {
            Json json = (Json) v.getTag();
            // Opens the send screen prefilled from this bill, with its message as the description,
            // to create a new bill.
            startActivity(new Intent(context, SendBillActivity.class)
                    .putExtra(P.is_duplicate, true)
                    .putExtra(P.name, json.getString(P.user_name))
                    .putExtra(P.email, json.getString(P.email))
                    .putExtra(P.phone, json.getString(P.phone))
                    .putExtra(P.amount, json.getString(P.amount))
                    .putExtra(P.description, json.getString(P.message))
            );
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (v.getId() == R.id.btnShare) {
            Json json = (Json) v.getTag();
            // Paid bills share a PDF receipt; any other bill shares its share message as plain
            // text.
            if (json.getString(P.eng_status).equalsIgnoreCase("paid")) {
                // Below Android M the storage permission is granted at install, so the download
                // starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int storagePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
                        // Without the permission the user is asked first. On consent the system
                        // request is made with STORAGE_PERMISSION_REQUEST, and no download starts
                        // from this click.
                        MessageBox.showYesNoDialog(context, getString(R.string.allow_access), getString(R.string.storage_permission), getString(R.string.allow), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
                            @Override
                            public void onYesNo(boolean yes) {
                                if (yes) {
                                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    requestPermissions(permissions, STORAGE_PERMISSION_REQUEST);
                                }
                            }
                        });
                    } else {
                        downloadPDF(json);
                    }
                } else {
                    downloadPDF(json);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT, json.getString(P.share_message));
                intent.setType("text/plain");
                startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            }
        } else if (v.getId() == R.id.btnBack) {
            // listener is set only when the host activity implements OnRecPaymentListener, and it
            // is cleared on detach.
            if (listener != null) listener.onBackPressed();
        } else if (v.getId() == R.id.btnFilter) {
            // The option dialog answers through onFilterOptionClicked.
            filterOptionDialog.show();
        } else if (v.getId() == R.id.btnToggleSearch) {
            view.findViewById(R.id.searchBox).setVisibility(view.findViewById(R.id.searchBox).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (v.getId() == R.id.monthTitle) {
            // Toggles between showing only the tapped month and showing all months.
            if (!displayMonth) {
                // The header's text is matched against each month's sectionName, ignoring case.
                String selectedMonth = ((TextView) v).getText().toString();
                for (Json monthItem : displayMonths) {
                    if (monthItem.getString(P.sectionName).equalsIgnoreCase(selectedMonth)) {
                        // The list being walked is cleared and refilled here, so the loop breaks
                        // right after to stop iterating it.
                        displayMonths.clear();
                        displayMonths.add(monthItem);
                        updateSection(displayMonths);
                        break;
                    }
                }
            } else {
                // Refills displayMonths with every month from allMonths.
                displayMonths.clear();
                for (Json json : allMonths) {
                    displayMonths.add(json);
                }
                updateSection(displayMonths);
            }
            // Flips even when no month name matched; in that case the next tap restores all
            // months.
            displayMonth = !displayMonth;
        }

    }

    /**
     * Closes each row's swipe layout. Every child except one with the header id must contain a
     * view with the swipe id.
     */
    private void resetRows() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v.getId() == R.id.header) continue;
            SwipeLayout swipeLayout = v.findViewById(R.id.swipe);
            swipeLayout.close(true);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Replaces the context from newInstance with the attached one.
        this.context = context;
        if (context instanceof OnRecPaymentListener) {
            this.listener = (OnRecPaymentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    private OnRecPaymentListener listener;

    /**
     * Request code passed to requestPermissions for the storage permission.
     */
    private static final int STORAGE_PERMISSION_REQUEST = 232;

    /**
     * Posts the user id and the bill id as JSON to the receipt URL with OkHttp. enqueue runs the
     * callbacks on a background thread, so the error dialog and savePdf are posted to the UI
     * thread with runOnUiThread.
     */
    private void downloadPDF(final Json json) {
        H.log("RecFrag", "Download pdf for " + json.getString(P.id));
        OkHttpClient client = new OkHttpClient();

        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.subricption_id, json.getString(P.id));

        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, request.toString());
        Request httpRequest = new Request.Builder()
                .url(S.url_download_receipt)
                .post(body)
                .build();
        // The loading dialog stays up until one of the two callbacks hides it.
        loadingDialog.setVisibility(true);
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                loadingDialog.setVisibility(false);
                H.log("RecFrag", "onFailure: " + call + "\n" + e);
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The exception text itself is shown as the error message.
                        showError(e.toString());
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                loadingDialog.setVisibility(false);
                // The whole response body is read into memory before being written to disk. Only a
                // PDF is saved: an error status or an error body (JSON) is shown as a failure.
                final byte[] data = response.body().bytes();
                final boolean isPdf = S.isPdf(response, data);
                H.log("Downloaded data", "Response Data Length: " + data.length);

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isPdf) savePdf(data, json);
                        else showError(getString(R.string.errNetwork));
                    }
                });
            }
        });
    }

    /**
     * Shows the message in a dialog under the failed title.
     */
    private void showError(String message) {
        MessageBox.showOkDialog(context, getString(R.string.failed), message);
    }

    /**
     * Writes into a Receiptbox folder in the public Downloads directory. The name joins the bill
     * id and the app language, so each language gets its own file, and saving the same one again
     * overwrites it.
     */
    private void savePdf(byte[] data, Json bill) {
        File pdfDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Receiptbox");

        File pdfFile = new File(pdfDir, "Receipt_" + bill.getString(P.id) + "_" + App.getInstance().getLang() + ".pdf");
        try {
            // mkdirs also returns false when the folder already exists, so this is only logged and
            // the write is still tried.
            if (!pdfDir.mkdirs()) {
                H.log("file dir", "Directory not created");
            }
            // try-with-resources closes the stream before the dialog opens; any write error goes
            // to the catch and is shown to the user.
            try (FileOutputStream os = new FileOutputStream(pdfFile)) {
                os.write(data);
            }
            showOption(pdfFile);
        } catch (Exception e) {
            H.log("RecFrag", e.toString());
            showError(e.toString());
        }
    }

    /**
     * Yes opens the saved file in a PDF viewer and no shares it through a chooser; in both cases
     * the file is passed as a file Uri.
     */
    private void showOption(final File file) {
        MessageBox.showYesNoDialog(context, getString(R.string.done), getString(R.string.file_saved), getString(R.string.open), getString(R.string.share), new MessageBox.OnYesNoListener() {
            @Override
            public void onYesNo(boolean yes) {
                if (yes) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");

                    // resolveActivity checks that some app can handle the intent, because
                    // startActivity would throw ActivityNotFoundException otherwise.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        H.showMessage(context, getString(R.string.not_app_for_pdf));
                        H.log("RecFrag", "no app found for pdf file.");
                    }

                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("application/pdf");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        startActivity(Intent.createChooser(intent, "Share File"));
                    } else {
                        H.showMessage(context, getString(R.string.not_app_for_pdf));
                        H.log("RecFrag", "no app found for pdf file.");
                    }
                }
            }
        }, true);
    }

    /**
     * Called by FilterDialog with the chosen date, which is sent unchanged as the load filter. The
     * filled icon marks an active filter, and the send bill button is hidden while filtering.
     */
    @Override
    public void onFilterChanged(String date, int month) {
        list.removeAllViews();
        ((ImageView)view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
        view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        load(date);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty search redraws the month sections from displayMonths.
        if (s.toString().isEmpty()) {
            updateSection(displayMonths);
        }else{
            // Only bills of the shown months are searched, so after narrowing to one month only
            // that month is searched.
            JsonList matches = new JsonList();
            for(Json monthItem:displayMonths){
                JsonList monthBills = monthItem.getJsonList(P.data);
                for(Json item:monthBills){
                    // A bill matches when the text, ignoring case, appears in its name, email,
                    // phone, amount or English status; typing PAI matches every paid bill.
                    if(item.getString(P.user_name).toLowerCase().contains(s.toString().toLowerCase())||
                            item.getString(P.email).toLowerCase().contains(s.toString().toLowerCase())||
                            item.getString(P.phone).toLowerCase().contains(s.toString().toLowerCase())||
                            item.getString(P.amount).toLowerCase().contains(s.toString().toLowerCase())||
                            item.getString(P.eng_status).toLowerCase().contains(s.toString().toLowerCase())
                    ) {
                        matches.add(item);
                    }
                }
            }

            // Matches are drawn as one flat list without month headers.
            list.removeAllViews();
            updateList(matches);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFilterOptionClicked(FilterOptionDialog.Option option) {
        // CURRENT filters to this month as year-month. Calendar.MONTH counts from 0, so March
        // gives 2, which becomes 3 and is padded to 03.
        if(option == FilterOptionDialog.Option.CURRENT){
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            load((year) + "-" + (month < 10 ? ("0" + month) : (month)));
            ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
            view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        }else if (option == FilterOptionDialog.Option.OTHER){
            // OTHER lets the user pick a date in FilterDialog, whose answer arrives in
            // onFilterChanged.
            filterDialog.show();
        }else if(option == FilterOptionDialog.Option.ALL){
            ((ImageView)view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
            // ALL clears the filter: the plain icon returns, the send bill button is shown again,
            // and an empty date is loaded.
            view.findViewById(R.id.btnSendBill).setVisibility(View.VISIBLE);
            load("");
        }
    }

    /**
     * Implemented by the host activity to handle the back button inside this screen.
     */
    public interface OnRecPaymentListener {
        public void onBackPressed();
    }
}
