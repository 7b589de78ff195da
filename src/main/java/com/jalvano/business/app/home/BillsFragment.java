/*
 * List screen for bills in one of three modes, sent, received or all, chosen by type. The mode
 * picks the title, the endpoint and the empty-list message. Each load posts the user id and an
 * optional date filter, and the response list is cached in allMonths and shown by the adapter;
 * local search filters it and restores it when the query is cleared. The filter button opens an
 * option dialog (current month, another month, or all). A dated filter hides the send-bill button
 * and shows the filled filter icon. Pull-to-refresh and onReload clear the list and load it
 * unfiltered.
 */
package com.jalvano.business.app.home;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.home.bills.FilterDialog;
import com.jalvano.business.app.home.bills.FilterOptionDialog;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.util.Calendar;

public class BillsFragment extends Fragment implements
        Api.OnAllApiEventListener,
        FilterDialog.OnFilterChangeListener,
        TextWatcher,
        View.OnClickListener,
        FilterOptionDialog.OnFilterOptionClickListener,
        MyBillsRecyclerViewAdapter.MyBillsAdapterListener {

    private Context context;
    private View view;
    private SwipeRefreshLayout refreshLayout;
    private MyBillsRecyclerViewAdapter adapter;
    /**
     * Mode constants; type stays BILLS_SENT unless newInstance sets another mode.
     */
    public static final int BILLS_SENT = 0, BILLS_REC = 1, BILLS_ALL = 2;
    private int type = BILLS_SENT;
    /**
     * Last list from the server, kept so search can filter it; it starts empty, so clearing the
     * search before any load shows nothing.
     */
    private JsonList allMonths = new JsonList();
    private FilterDialog filterDialog;
    private FilterOptionDialog filterOptionDialog;
    private OnBillListListener listener;
    /**
     * 0-based month index, used only to name the month in the empty message; it stays 0 until a
     * filter sets it.
     */
    private int month = 0;

    public BillsFragment() {
    }


    /**
     * Sets the mode and listener before the view is built; onAttach may later replace the listener
     * with the host activity.
     */
    public static BillsFragment newInstance(int type, OnBillListListener listener) {
        BillsFragment fragment = new BillsFragment();
        fragment.type = type;
        fragment.listener = listener;
        return fragment;
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        context = getContext();
        // The view is built once and reused when the fragment's view is created again; later calls
        // skip setup and only reload.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_bills_list, container, false);

            // The title, endpoint and empty message all choose by type, with BILLS_SENT as the
            // fallback for any value other than ALL or REC.
            int titleRes = type == BILLS_ALL ? R.string.all_bills1 : type == BILLS_REC ? R.string.received_payments : R.string.sent_bills;
            ((TextView) view.findViewById(R.id.title)).setText(titleRes);

            ((EditText) view.findViewById(R.id.inputSearch)).addTextChangedListener(this);

            view.findViewById(R.id.recBox).setVisibility(type == BILLS_REC ? View.VISIBLE : View.GONE);

            view.findViewById(R.id.btnBack).setOnClickListener(this);
            view.findViewById(R.id.btnFilter).setOnClickListener(this);
            view.findViewById(R.id.btnToggleSearch).setOnClickListener(this);

            RecyclerView list = view.findViewById(R.id.list);

            adapter = new MyBillsRecyclerViewAdapter(context, type, this);
            list.setLayoutManager(new LinearLayoutManager(context));
            list.setAdapter(adapter);

            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is cleared at once; onLoading turns it on again while the new
                    // request runs.
                    refreshLayout.setRefreshing(false);
                    onReload();
                }
            });

            filterOptionDialog = new FilterOptionDialog(context, this);
            filterDialog = new FilterDialog(context, this);
        }

        // Runs on every view creation, so each return to this page fetches the unfiltered list.
        load("");

        return view;
    }

    @Override
    public void onReload() {
        adapter.clear();
        load("");
    }

    private void load(String filterDate) {
        view.findViewById(R.id.emptyMessage).setVisibility(View.GONE);
        // The send-bill button shows only for an unfiltered list.
        view.findViewById(R.id.btnSendBill).setVisibility(filterDate.isEmpty() ? View.VISIBLE : View.GONE);

        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        // An empty date asks for all bills; otherwise it carries the date chosen through a filter.
        request.addString(P.filter_by_date, filterDate);

        String url = type == BILLS_ALL ? S.url_all_bills : type == BILLS_REC ? S.url_received_bills : S.url_sent_bills;

        // onAllEvent routes loading state, success and error to this fragment's callbacks.
        Api.newApi(context, url)
                .addJson(request)
                .onAllEvent(this)
                .run("bills");
    }

    @Override
    public void onLoading(boolean isLoading) {
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        ((TextView) view.findViewById(R.id.total)).setText(S.formatKD(response.getString(P.total_amount)));

        // Replaces both the cache and the display, so any search text typed before this is no
        // longer applied.
        allMonths = response.getJsonList(P.new_data);
        adapter.setDisplayItems(allMonths);

        if (allMonths.isEmpty()) {
            view.findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.message)).setText(R.string.list_empty_message);

            // After an unfiltered load, month keeps its last value (0 at first), so the message
            // still names that month. Example: BILLS_REC with month 2 appends entry 2 of
            // array_month to the received message.
            if (type == BILLS_SENT)
                ((TextView) view.findViewById(R.id.message)).setText(context.getString(R.string.no_bills_sent_in) + " " + getSelectedMonthName());
            else if (type == BILLS_REC)
                ((TextView) view.findViewById(R.id.message)).setText(context.getString(R.string.no_bills_received_in) + " " + getSelectedMonthName());
            else
                ((TextView) view.findViewById(R.id.message)).setText(context.getString(R.string.no_bills_in) + " " + getSelectedMonthName());

        }
    }

    private String getSelectedMonthName() {
        String[] monthsArray = context.getResources().getStringArray(R.array.array_month);
        // An out-of-range index gives an empty name instead of an exception.
        if (month < monthsArray.length && month >= 0)
            return monthsArray[month];
        else
            return "";
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(context, context.getString(R.string.failed), context.getString(R.string.errNetwork));
    }

    /**
     * Called by FilterDialog with the chosen date and month index; month is stored first so the
     * empty message can name it.
     */
    @Override
    public void onFilterChanged(String date, int month) {
        this.month = month;
        adapter.clear();
        ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
        view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        adapter.clear();
        load(date);
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // An empty query restores the full cached list; otherwise the lowercased query goes to the
        // adapter's filter.
        if (charSequence.toString().isEmpty())
            adapter.setDisplayItems(allMonths);
        else
            adapter.filter(charSequence.toString().toLowerCase());
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onFilterOptionClicked(FilterOptionDialog.Option option) {
        if (option == FilterOptionDialog.Option.CURRENT) {
            // The field month is 0-based, for the message; monthNumber is 1-based, for the request.
            month = Calendar.getInstance().get(Calendar.MONTH);
            int year = Calendar.getInstance().get(Calendar.YEAR);
            int monthNumber = Calendar.getInstance().get(Calendar.MONTH) + 1;
            // Pads to two digits: March gives 3 and "YYYY-03"; November gives "YYYY-11".
            String date = year + "-" + ((monthNumber < 10) ? "0" + monthNumber : monthNumber);
            adapter.clear();
            load(date);
            ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
            view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        } else if (option == FilterOptionDialog.Option.OTHER) {
            filterDialog.show();
        } else if (option == FilterOptionDialog.Option.ALL) {
            ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
            view.findViewById(R.id.btnSendBill).setVisibility(View.VISIBLE);
            adapter.clear();
            load("");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // When the host activity implements the interface, it replaces the listener set in
        // newInstance.
        if (context instanceof OnBillListListener)
            listener = (OnBillListListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach; onClick checks for null before calling back.
        listener = null;
    }

    @Override
    public void onClick(View v) {
        // With no listener, a back tap matches none of the branches and does nothing.
        if (listener != null && v.getId() == R.id.btnBack) {
            listener.onBackPressed();
        } else if (v.getId() == R.id.btnFilter) {
            filterOptionDialog.show();
        } else if (v.getId() == R.id.btnToggleSearch) {
            // Toggles the search box; outside received mode, recBox is hidden again on every
            // toggle.
            view.findViewById(R.id.searchBox).setVisibility(view.findViewById(R.id.searchBox).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            if (type != BILLS_REC)
                view.findViewById(R.id.recBox).setVisibility(View.GONE);
        }
    }

    /**
     * Implemented by hosts to handle the fragment's back button.
     */
    public interface OnBillListListener {
        void onBackPressed();
    }
}
