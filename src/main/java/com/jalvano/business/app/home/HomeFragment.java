/*
 * Builds the home dashboard page once and sends a dashboard request for the current session
 * account, and the answer fills the four figures and the notification badge. onSuccess also writes
 * limits and payment settings into static fields of S and into the session, and puts the fresh
 * user data into the matching entry of logged_accounts. onClick sorts taps by view id: most open
 * an activity with the shared slide animation, while received and sent go to the host attached as
 * OnHomeFragmentInteractionListener. Pull-to-refresh and outside calls to load() all send the same
 * request.
 */
package com.jalvano.business.app.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.home.availability.ProductAvailabilityActivity;
import com.jalvano.business.app.home.bills.BillsActivity;
import com.jalvano.business.app.home.weblinks.WebLinksActivity;
import com.jalvano.business.app.profile.ProfileActivity;
import com.jalvano.business.app.profile.notification.NotificationListActivity;
import com.jalvano.business.app.send.LoanAccountActivity;
import com.jalvano.business.app.send.SendBillActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

/**
 * Middle page of Home: the dashboard figures, the ButtonFragment panel, the ways to the received
 * and sent pages, product availability, notifications and profile. load() fetches the dashboard
 * and keeps the limits and payment settings the other screens read.
 */
public class HomeFragment extends Fragment implements View.OnClickListener, ButtonFragment.OnButtonFragmentListener, Api.OnAllApiEventListener {

    /**
     * Inflated once and kept, so a later onCreateView returns the same view with its listeners and
     * child panel. load() also checks it to tell whether the page exists yet.
     */
    private View view;
    /**
     * Assigned in the same branch as view; its spinner shows the request state through onLoading.
     */
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set only when the host implements the interface; while it is null, the received and sent
     * buttons do nothing.
     */
    private OnHomeFragmentInteractionListener listener;

    /**
     * The host switches the pager to the received or sent page.
     */
    public interface OnHomeFragmentInteractionListener {
        void onRecPayments();

        void onSentBills();
    }

    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment.
     */
    public HomeFragment() {
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Built once; the first load runs here, since the host's onResume comes before the view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_home, container, false);

            // All nine buttons go to the one onClick, which picks the action by view id.
            view.findViewById(R.id.btnTodaySales).setOnClickListener(this);
            view.findViewById(R.id.btnThisMonthSales).setOnClickListener(this);
            view.findViewById(R.id.btnThisMonthTransaction).setOnClickListener(this);
            view.findViewById(R.id.btnThisMonthDeposited).setOnClickListener(this);
            view.findViewById(R.id.btnReceivedPayments).setOnClickListener(this);
            view.findViewById(R.id.btnSentBills).setOnClickListener(this);
            view.findViewById(R.id.btnProductAvailability).setOnClickListener(this);
            view.findViewById(R.id.btnNotifications).setOnClickListener(this);
            view.findViewById(R.id.btnProfile).setOnClickListener(this);

            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The pull gesture's own spinner is cleared here; from then on the spinner
                    // follows onLoading for the new request.
                    refreshLayout.setRefreshing(false);
                    load();
                }
            });

            // The panel is a child fragment that gets this fragment as its listener. Because it
            // sits inside the view == null branch, it is added once per inflated view.
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.buttonContainer, ButtonFragment.newInstance(0, this))
                    .commit();

            load();
        }
        return view;
    }

    /**
     * Does nothing until the view exists.
     */
    public void load() {
        // getContext() is null once the fragment is detached, so a call that arrives then sends
        // nothing.
        if (view == null || getContext() == null) return;
        Json json = S.getRequest();
        // The ids are read from the session on every call, so after an account switch the
        // dashboard is fetched for the new default account.
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        Api.newApi(getContext(), S.url_dashboard)
                .addJson(json)
                .onAllEvent(this)
                .run("Dashboard");
    }

    @Override
    public void onLoading(boolean isLoading) {
        // Guards a loading event that arrives before onCreateView has assigned the layout.
        if (refreshLayout != null) refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // The answer can arrive after the fragment has left its host; in that case nothing is
        // shown or stored.
        if (!isAdded()) return;
        // On a refused request only the message is shown, and the earlier figures and stored
        // settings stay as they were.
        if (!response.getBoolean(P.status)) {
            H.showMessage(getContext(), response.getString(P.message));
            return;
        }
        // The three money figures are passed as strings to S.formatKD. The transaction count is an
        // int turned into text by joining it to "", so 12 shows as "12".
        Json data = response.getJson(P.data);

        ((TextView) view.findViewById(R.id.todaySales)).setText(S.formatKD(data.getString(P.today_income)));
        ((TextView) view.findViewById(R.id.thisMonthSales)).setText(S.formatKD(data.getString(P.month_income)));
        ((TextView) view.findViewById(R.id.thisMonthTransaction)).setText("" + data.getInt(P.month_transaction));
        ((TextView) view.findViewById(R.id.thisMonthDeposited)).setText(S.formatKD(data.getString(P.settled_amount)));

        // Read by SendBillActivity, AddWebLinkItemActivity, the bill adapters, FilterBillsDialog,
        // CreateWebLinkActivity, InvoiceSettingsActivity and MyFCMService.
        S.max_amount_limit = data.getDouble(P.max_amount_limit);
        S.minutes = data.getInt(P.minutes);
        S.enable_api = data.getInt(P.enable_api);
        // onClick compares this stored vendor_type with 4 to choose between the loan-account and
        // send-bill screens.
        App.session.addInt(P.vendor_type, data.getInt(P.vendor_type));
        App.session.addJson(P.credit_card_payment, data.getJson(P.credit_card_payment));
        App.session.addJson(P.debit_card_payment, data.getJson(P.debit_card_payment));
        App.session.addInt(P.service_charge_to, data.getInt(P.service_charge_to));
        App.session.addInt(P.pending_notif_count, data.getInt(P.pending_notif_count));
        // The user as the server holds it now, for the profile header and the accounts dialog.
        Json user = data.getJson(P.user_data);
        App.session.addJson(P.user_data, user);
        // Only entries whose vendor_business_id equals the current session id get the new
        // user_data. Other logged-in accounts keep theirs.
        JsonList accounts = App.session.getJsonList(P.logged_accounts);
        for (Json account : accounts)
            if (account.getString(P.vendor_business_id).equals(App.session.getString(P.vendor_business_id)))
                account.addJson(P.user_data, user);
        // The list is written back so the session keeps the updated entries.
        App.session.addJsonList(P.logged_accounts, accounts);

        // The badge shows the count and is hidden at zero: 3 shows "3", and 0 makes it GONE.
        int count = data.getInt(P.pending_notif_count);
        ((TextView) view.findViewById(R.id.notifCount)).setText("" + count);
        view.findViewById(R.id.notifCount).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError() {
        // A toast, not a dialog: home reloads on every resume.
        if (isAdded()) H.showMessage(getContext(), getString(R.string.errNetwork));
    }

    /**
     * Serves this page's views and, as OnButtonFragmentListener, the panel's buttons.
     */
    @Override
    public void onClick(View v) {
        // With no context the fragment is detached, so nothing is opened.
        Context context = getContext();
        if (context == null) return;
        Intent intent = null;
        int id = v.getId();
        // The four figure buttons share one screen and differ only in the id sent as P.action.
        if (id == R.id.btnTodaySales || id == R.id.btnThisMonthSales || id == R.id.btnThisMonthTransaction || id == R.id.btnThisMonthDeposited) {
            // BillsActivity picks its opening filter from the pressed button's id.
            intent = new Intent(context, BillsActivity.class).putExtra(P.action, id);
        } else if (id == R.id.btnAllBills) {
            intent = new Intent(context, AllBillsActivity.class);
        } else if (id == R.id.btnSendBill) {
            // As BillsActivity does: vendor_type 4 sends from a loan account.
            intent = new Intent(context, App.session.getInt(P.vendor_type) == 4 ? LoanAccountActivity.class : SendBillActivity.class);
        } else if (id == R.id.btnWebLink) {
            intent = new Intent(context, WebLinksActivity.class);
        } else if (id == R.id.btnProductAvailability) {
            intent = new Intent(context, ProductAvailabilityActivity.class);
        } else if (id == R.id.btnNotifications) {
            intent = new Intent(context, NotificationListActivity.class);
        } else if (id == R.id.btnProfile) {
            intent = new Intent(context, ProfileActivity.class);
        } else if (id == R.id.btnReceivedPayments) {
            // These two set no intent, so no activity starts and no transition is applied below.
            if (listener != null) listener.onRecPayments();
        } else if (id == R.id.btnSentBills) {
            if (listener != null) listener.onSentBills();
        }
        if (intent != null) {
            startActivity(intent);
            // Runs only after an activity has been started, and gives it the same enter and exit
            // animations as the other screens.
            requireActivity().overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves listener null.
        if (context instanceof OnHomeFragmentInteractionListener)
            listener = (OnHomeFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a detached fragment never calls into its old host.
        listener = null;
    }
}
