/*
 * Shows the user's bills in a list loaded from the all-bills endpoint and narrows it with tabs,
 * several filter dialogs and a search box. Every filter change funnels into load(), which builds
 * one request from the current tab type, service type, an optional month or day string and an
 * optional date range. onSuccess hands the returned list to the adapter and keeps it in allMonths
 * so search can restore it. onReload clears the date range and reloads with no month filter, and
 * the dialogs report back through the listener interfaces the class implements. A static self
 * reference lets doReload trigger onReload from outside while the activity is resumed.
 */
package com.jalvano.business.app.home.bills;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.send.LoanAccountActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.util.Calendar;

public class BillsActivity extends MyBaseActivity
        implements
        Api.OnAllApiEventListener,
        FilterDialog.OnFilterChangeListener,
        TextWatcher,
        View.OnClickListener,
        FilterOptionDialog.OnFilterOptionClickListener,
        BillsRecyclerViewAdapter.BillsAdapterListener, AdvanceFilterDialog.OnAdvanceFilterChangeListener, FilterBillsDialog.OnBillsTypeClickListener {

    /**
     * Tab types, sent as the type parameter and passed to the adapter; chosen in resetTabButtons.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_DEPOSITED = 1;
    public static final int TYPE_COLLECTED = 2;
    public static final int TYPE_AWAITING = 3;

    /**
     * Service type codes, sent as service_type; FilterBillsDialog picks one.
     */
    public static final String SERVICE_TYPE_ALL = "0";
    public static final String SERVICE_TYPE_INVOICE = "1";
    public static final String SERVICE_TYPE_WEBLINK = "2";
    public static final String SERVICE_TYPE_ESTORE = "3";
    public static final String SERVICE_TYPE_API = "4";

    /**
     * Status codes that EStoreStatusDialog hands to its listener.
     */
    public static final String STATUS_PREPARING = "5";
    public static final String STATUS_OUT_FOR_DELIVERY = "6";

    private SwipeRefreshLayout refreshLayout;
    /**
     * The last request started, kept so switching tabs can cancel it.
     */
    private Api api = null;
    private BillsRecyclerViewAdapter adapter;
    private FilterDialog filterDialog;
    private FilterOptionDialog filterOptionDialog;
    private FilterBillsDialog filterBillsDialog;
    private AdvanceFilterDialog advanceFilterDialog;

    /**
     * The last list returned by the server; the search box filters the adapter and restores this
     * list when the query becomes empty.
     */
    private JsonList allMonths = new JsonList();
    /**
     * Set in onResume and cleared in onStop, so doReload only reaches an activity that is resumed
     * when it is called.
     */
    private static BillsActivity self;
    /**
     * Zero-based index of the selected month filter, read by getSelectedMonthName.
     */
    private int month = 0;
    private int type = TYPE_ALL;
    private String serviceType = SERVICE_TYPE_ALL;
    /**
     * Set when the send-bill screen is opened, so onResume reloads once on return.
     */
    private boolean fromSendBill = false;

    /**
     * Advance filter range as yyyy-MM-dd strings; empty means no range, and load then sends
     * filter_by_range "0".
     */
    private String startDate = "";
    private String endDate = "";

    /**
     * May be called from a non-UI thread. The work is posted to the UI thread because onReload
     * touches views. The instance is read once, as onStop may clear self before the work runs.
     */
    public static void doReload(){
        Log.e("====", "Notification reload now");
        final BillsActivity activity = self;
        if(activity != null) activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.onReload();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bills);

        ((EditText)findViewById(R.id.inputSearch)).addTextChangedListener(this);
        findViewById(R.id.btnBack).setOnClickListener(this);
        findViewById(R.id.btnFilter).setOnClickListener(this);
        findViewById(R.id.btnToggleSearch).setOnClickListener(this);
        findViewById(R.id.btnSendBill).setOnClickListener(this);

        RecyclerView list = findViewById(R.id.list);
        adapter = new BillsRecyclerViewAdapter(this, this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        refreshLayout = findViewById(R.id.refresher);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is hidden at once; onLoading turns it back on while the request
                // runs.
                refreshLayout.setRefreshing(false);
                onReload();
            }
        });
        filterOptionDialog = new FilterOptionDialog(this, this);
        filterBillsDialog = new FilterBillsDialog(this, this);
        filterDialog = new FilterDialog(this, this);
        advanceFilterDialog = new AdvanceFilterDialog(this, this);

        // Users flagged as normal users do not get the settled tab.
        if(App.session.getJson(P.user_data).getInt(P.is_normal_user) == 1)findViewById(R.id.btnTypeSettled).setVisibility(View.GONE);
        // The action extra selects a starting filter. A value of 0 or a missing extra loads
        // everything, and a value matching none of the branches loads nothing.
        if(getIntent().getIntExtra(P.action, 0) == 0) load("");
        else if(getIntent().getIntExtra(P.action, 0) == R.id.btnTodaySales){
            // reload is false here because onReload would clear startDate and endDate before they
            // are set below.
            resetTabButtons(R.id.btnTypeCollected, false);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
            int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

            // month is already 1-based here
            String today = year + "";
            today += "-" + ((month < 10) ? "0" : "") + month;
            today += "-" + ((day < 10) ? "0" : "") + day;

            // Today as both start and end makes a one-day range, sent with filter_by_range "1";
            // for month 3, day 5 the suffix is "-03-05".
            startDate = today;
            endDate = today;

            adapter.clear();
            load("");
        }
        else if(getIntent().getIntExtra(P.action, 0) == R.id.btnThisMonthSales || getIntent().getIntExtra(P.action, 0) == R.id.btnThisMonthTransaction || getIntent().getIntExtra(P.action, 0) == R.id.btnThisMonthDeposited){
            // Three this-month actions share one path: the collected tab plus a yyyy-MM month
            // filter.
            resetTabButtons(R.id.btnTypeCollected, false);
            // The field keeps the zero-based month, and the local below shadows it with the
            // 1-based value for the filter string.
            month = Calendar.getInstance().get(Calendar.MONTH);

            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

            String monthFilter = year + "";
            // Pads single-digit months: month 3 gives "-03", month 11 gives "-11".
            monthFilter += "-" + ((month < 10) ? "0" + month : month);

            adapter.clear();
            load(monthFilter);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and cleared in onStop, so doReload only reaches a resumed activity.
        self = this;
        if(fromSendBill){
            fromSendBill = false;
            load("");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        self = null;
    }

    @Override
    public void onReload() {
        ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
        startDate = "";
        endDate = "";
        adapter.clear();
        load("");
    }

    private void load(String monthAndDate){
        findViewById(R.id.emptyMessage).setVisibility(View.GONE);
        // The send-bill button shows only when no month or day filter is applied.
        findViewById(R.id.btnSendBill).setVisibility(monthAndDate.isEmpty() ? View.VISIBLE : View.GONE);
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.filter_by_date, monthAndDate);
        json.addString(P.type, type +"");
        // A range is sent only when a start date is set; every path that sets startDate sets
        // endDate at the same time, and every path that clears one clears both.
        json.addString("filter_by_range", startDate.isEmpty() ? "0" : "1");
        json.addString("range_from", startDate);
        json.addString("range_to", endDate);
        json.addString("version", "2");
        json.addString(P.service_type, serviceType);

        // Results arrive through onLoading, onSuccess or onError; the handle is kept so
        // resetTabButtons can cancel it.
        api = Api.newApi(this, S.url_all_bills).addJson(json).onAllEvent(this).run("bills");
    }

    @Override
    public void onLoading(boolean isLoading) {
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        response.getBoolean(P.status);
        // Replaces the cached list with new_data from the response, then shows it in full.
        allMonths = response.getJsonList(P.new_data);
        adapter.setDisplayItems(allMonths);
        // An empty result shows the empty-message view with the no-bills text.
        if(allMonths.isEmpty()){
            findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.message)).setText(R.string.list_empty_message);
            ((TextView)findViewById(R.id.message)).setText(getString(R.string.no_bills));
        }
    }

    private String getSelectedMonthName(){
        String[] months = getResources().getStringArray(R.array.array_month);
        // An out-of-range index yields an empty name instead of throwing.
        if(month < months.length && month >= 0) return months[month];
        return "";
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    @Override
    public void onFilterChanged(String monthAndDate, int month) {
        // The dialog supplies both the request string and the zero-based month index.
        this.month = month;
        adapter.clear();

        ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
        // A month filter is active, so the send-bill button is hidden; load would hide it too.
        findViewById(R.id.btnSendBill).setVisibility(View.GONE);

        adapter.clear();
        load(monthAndDate);
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty query restores the full cached list; otherwise the lowercased text goes to the
        // adapter's filter.
        if(charSequence.toString().isEmpty()) adapter.setDisplayItems(allMonths);
        else adapter.filter(charSequence.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }


    @Override
    public void onFilterOptionClicked(FilterOptionDialog.Option option) {
        if(option == FilterOptionDialog.Option.CURRENT){
            // CURRENT repeats the this-month path from onCreate without changing the tab.
            this.month = Calendar.getInstance().get(Calendar.MONTH);

            int year = Calendar.getInstance().get(Calendar.YEAR);
            int month = Calendar.getInstance().get(Calendar.MONTH) + 1;

            String monthFilter = year + "";
            monthFilter += "-" + ((month < 10) ? "0" + month : month);

            adapter.clear();
            load(monthFilter);

            ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
            findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        } else if(option == FilterOptionDialog.Option.OTHER) {
            filterDialog.show();
        } else if(option == FilterOptionDialog.Option.ALL) {
            ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
            findViewById(R.id.btnSendBill).setVisibility(View.VISIBLE);
            startDate = "";
            endDate = "";
            adapter.clear();
            load("");
        } else if(option == FilterOptionDialog.Option.ADVANCE) {
            advanceFilterDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnBack){
            onBackPressed();
        }
        else if(view.getId() == R.id.btnFilter){
            filterOptionDialog.show();
        }
        else if(view.getId() == R.id.btnToggleSearch){
            findViewById(R.id.searchBox).setVisibility(findViewById(R.id.searchBox).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
        else if(view.getId() == R.id.btnSendBill){
            // Vendor type 4 goes to the loan account screen; any other type goes to the send-bill
            // screen.
            if(App.session.getInt(P.vendor_type) == 4) startActivity(new Intent(this, LoanAccountActivity.class));
            else startActivity(new Intent(this, SendBillActivity.class));
            overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
            // Makes onResume reload the list when the user comes back.
            fromSendBill = true;
        }
    }

    public void onButtonTypeClicked(View view){
        // A tab click always reloads, so any date range is cleared as well.
        resetTabButtons(view.getId(), true);
    }

    private void resetTabButtons(int id, boolean reload){
        findViewById(R.id.btnTypeAll).setBackgroundResource(id == R.id.btnTypeAll ? R.drawable.btn_bill_type_selected : R.color.trans);
        findViewById(R.id.btnTypeSettled).setBackgroundResource(id == R.id.btnTypeSettled ? R.drawable.btn_bill_type_selected : R.color.trans);
        findViewById(R.id.btnTypeCollected).setBackgroundResource(id == R.id.btnTypeCollected ? R.drawable.btn_bill_type_selected : R.color.trans);
        findViewById(R.id.btnTypeAwaiting).setBackgroundResource(id == R.id.btnTypeAwaiting ? R.drawable.btn_bill_type_selected : R.color.trans);

        // Each line keeps the previous type unless the id matches, so an id that is none of the
        // four tabs leaves type unchanged.
        type = id == R.id.btnTypeAll ? TYPE_ALL : type;
        type = id == R.id.btnTypeSettled ? TYPE_DEPOSITED : type;
        type = id == R.id.btnTypeCollected ? TYPE_COLLECTED : type;
        type = id == R.id.btnTypeAwaiting ? TYPE_AWAITING : type;

        adapter.setType(type);

        // Cancels any request still running before the list is reloaded.
        if(api != null) api.cancel();
        // Callers that set their own filters right afterwards pass false, so onReload does not
        // clear them.
        if(reload) onReload();
    }

    @Override
    public void onAdvanceFilterChanged(String startDate, String endDate) {
        H.log("date", startDate + " - " + endDate);
        // Any month filter is dropped: the range is loaded with an empty month string.
        this.startDate = startDate;
        this.endDate = endDate;
        ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
        adapter.clear();
        load("");
    }

    public void onBillType(View view){
        filterBillsDialog.show();
    }

    @Override
    public void onBillTypeChanged(String serviceType) {
        // Kept for every later load; the tab type is left as it is.
        this.serviceType = serviceType;
        // The awaiting tab is hidden, then shown again only for all bills and invoices.
        findViewById(R.id.btnTypeAwaiting).setVisibility(View.GONE);

        if(serviceType.equals(SERVICE_TYPE_ALL)) {
            ((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.all_bills1));
            findViewById(R.id.btnTypeAwaiting).setVisibility(View.VISIBLE);
        }
        else if(serviceType.equals(SERVICE_TYPE_INVOICE)) {
            findViewById(R.id.btnTypeAwaiting).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.invoices));
        }
        else if(serviceType.equals(SERVICE_TYPE_WEBLINK))((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.web_links));
        else if(serviceType.equals(SERVICE_TYPE_ESTORE))((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.e_store));
        else if(serviceType.equals(SERVICE_TYPE_API))((TextView)findViewById(R.id.navTitle)).setText(getString(R.string.api));
        // Reloads with the new service type and clears any date range.
        onReload();
    }
}
