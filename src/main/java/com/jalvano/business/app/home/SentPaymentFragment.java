/*
 * Shows the bills the user has sent, grouped into month sections fetched from the server, and
 * handles the actions on each bill: view, duplicate, resend, delete and share. load posts the user
 * id and an optional date filter, and the response comes back to this fragment's own onLoading,
 * onSuccess and onError. onSuccess keeps the full month list in allMonths and the shown subset in
 * displayMonths, then renders sections through updateSection and updateList. Search text, the
 * month-title toggle and the filter options all work from these fields. Every row and button
 * stores its bill Json as a tag, so onClick can act on the bill through whichever view was tapped.
 */
package com.jalvano.business.app.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

import java.util.Calendar;

/**
 * One instance serves as the callback for the list request, the click handler for every row and
 * button, the receiver for both filter dialogs and the search box's text watcher.
 */
public class SentPaymentFragment extends Fragment implements Api.OnAllApiEventListener, View.OnClickListener, FilterDialog.OnFilterChangeListener, TextWatcher, FilterOptionDialog.OnFilterOptionClickListener {
    private Context context;
    private FilterDialog filterDialog;
    private View view;
    private LinearLayout list;
    private FilterOptionDialog filterOptionDialog;
    private LoadingDialog loadingDialog;
    /**
     * Set only when the host context implements OnSentPaymentListener, and cleared on detach, so
     * callers must null-check it.
     */
    private OnSentPaymentListener listener;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Month sections currently rendered: all of them, or just the one whose title was tapped;
     * search filters only inside these.
     */
    private JsonList displayMonths = new JsonList();
    /**
     * Full section list from the last successful load, used to restore every month after the
     * single-month view.
     */
    private JsonList allMonths = new JsonList();
    /**
     * True while displayMonths has been narrowed to one tapped month.
     */
    private boolean displayMonth = false;

    /**
     * Lets the host activity handle the in-layout back button.
     */
    public interface OnSentPaymentListener {
        void onBackPressed();
    }

    /**
     * The context is stored here, and again in onAttach for a fragment the system recreates; it is
     * used for every inflation, dialog and request.
     */
    public static SentPaymentFragment newInstance(Context context) {
        SentPaymentFragment fragment = new SentPaymentFragment();
        fragment.context = context;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_sent_payment, container, false);
            // This blocking dialog is used only by resend and delete; the main list request shows
            // the refresh spinner instead.
            loadingDialog = new LoadingDialog(context, false);
            filterOptionDialog = new FilterOptionDialog(context, this);
            filterDialog = new FilterDialog(context, this);
            view.findViewById(R.id.btnBack).setOnClickListener(this);
            view.findViewById(R.id.btnFilter).setOnClickListener(this);
            view.findViewById(R.id.btnToggleSearch).setOnClickListener(this);
            list = view.findViewById(R.id.list);
            ((EditText) view.findViewById(R.id.inputSearch)).addTextChangedListener(this);
            refreshLayout = view.findViewById(R.id.refresher);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The spinner is turned off here, and onLoading turns it back on while the new
                    // request runs.
                    refreshLayout.setRefreshing(false);
                    reload();
                }
            });
        }
        return view;
    }

    /**
     * Before onCreateView runs, list is still null, so the early return prevents a crash; an empty
     * filter fetches all months.
     */
    public void reload() {
        if (view == null) return;
        list.removeAllViews();
        load("");
    }

    /**
     * filterBy is empty for all months, "YYYY-MM" for the current-month option, or whatever the
     * filter dialog supplies.
     */
    private void load(String filterBy) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.filter_by_date, filterBy);
        Api.newApi(context, S.url_sent_bills)
                .addJson(json)
                .onAllEvent(this)
                .run("Sent bills");
    }

    /**
     * Rebuilds the whole list: each section header is added and then immediately followed by its
     * bills, so rows appear as header, bills, next header.
     */
    private void updateSection(JsonList jsonList) {
        list.removeAllViews();
        view.findViewById(R.id.emptyMessage).setVisibility(jsonList.isEmpty() ? View.VISIBLE : View.GONE);
        for (Json item : jsonList) {
            // Inflated without a parent, so the layout root's own layout parameters are not
            // applied and addView gives default ones.
            View child = LayoutInflater.from(context).inflate(R.layout.list_item_list_section, null, false);
            ((TextView) child.findViewById(R.id.monthTitle)).setText(item.getString(P.sectionName));
            ((TextView) child.findViewById(R.id.monthTotalCollected)).setText(S.formatKD(item.getString(P.total_amount)));
            // Tapping the title drives the single-month toggle in onClick, which matches the
            // section by this text.
            child.findViewById(R.id.monthTitle).setOnClickListener(this);
            list.addView(child);
            updateList(item.getJsonList(P.data));
        }
    }

    /**
     * Only appends rows and never clears list; callers clear it first when the old rows must go.
     */
    private void updateList(JsonList jsonList) {
        for (Json item : jsonList) {
            View child = LayoutInflater.from(context).inflate(R.layout.list_item_list, null, false);
            child.findViewById(R.id.listItem).setOnClickListener(this);
            // The same bill Json goes on the row and on all four buttons, so onClick gets the bill
            // whichever of them was tapped.
            child.findViewById(R.id.listItem).setTag(item);
            child.findViewById(R.id.btnDuplicate).setTag(item);
            child.findViewById(R.id.btnResend).setTag(item);
            child.findViewById(R.id.btnDelete).setTag(item);
            child.findViewById(R.id.btnShare).setTag(item);
            ((TextView) child.findViewById(R.id.name)).setText(item.getString(P.user_name));
            // When a bill has no phone, the email is shown in the same field.
            if (item.getString(P.phone).isEmpty()) {
                ((TextView) child.findViewById(R.id.phone)).setText(item.getString(P.email));
            } else {
                ((TextView) child.findViewById(R.id.phone)).setText(item.getString(P.phone));
            }
            ((TextView) child.findViewById(R.id.date)).setText(context.getString(R.string.sent1) + item.getString(P.created_at));
            // The "seen" line is shown only for seen bills; because rows are freshly inflated,
            // other rows keep the layout's default visibility for it.
            if (item.getString(P.eng_status).equalsIgnoreCase("seen")) {
                ((TextView) child.findViewById(R.id.date1)).setText(context.getString(R.string.seen1) + item.getString(P.seen_at));
                child.findViewById(R.id.date1).setVisibility(View.VISIBLE);
            }
            ((TextView) child.findViewById(R.id.price)).setText(S.formatKD("" + item.getDouble(P.amount)));
            ((TextView) child.findViewById(R.id.status)).setText(item.getString(P.status));
            ((TextView) child.findViewById(R.id.status)).setTextColor(Color.parseColor(item.getString(P.status_color)));
            child.findViewById(R.id.btnDuplicate).setOnClickListener(this);
            child.findViewById(R.id.btnResend).setOnClickListener(this);
            child.findViewById(R.id.btnDelete).setOnClickListener(this);
            child.findViewById(R.id.btnShare).setOnClickListener(this);
            list.addView(child);
        }
    }

    /**
     * Closes every open swipe menu with animation; each child whose id is not header is expected
     * to contain a swipe view.
     */
    private void resetRows() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row.getId() != R.id.header) {
                SwipeLayout swipeLayout = row.findViewById(R.id.swipe);
                swipeLayout.close(true);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof OnSentPaymentListener) {
            listener = (OnSentPaymentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onLoading(boolean isLoading) {
        // Drives the pull-to-refresh spinner for the main list request only.
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onSuccess(Json response) {
        // Every month is shown again, so the month toggle starts over.
        allMonths = response.getJsonList(P.new_data);
        displayMonths = response.getJsonList(P.new_data);
        displayMonth = false;
        updateSection(allMonths);
    }

    @Override
    public void onError() {
        // A network failure leaves the previously rendered rows in place.
        MessageBox.showOkDialog(context, getString(R.string.failed), getString(R.string.errNetwork));
    }

    @Override
    public void onClick(View v) {
        // Runs before every click, so any open swipe menu closes whatever was tapped.
        resetRows();
        if (v.getId() == R.id.listItem) {
            Json json = (Json) v.getTag();
            // The whole bill travels to the detail screen as a JSON string extra.
            startActivity(new Intent(context, InvoiceDetailActivity.class).putExtra(P.data, json.toString()));
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (v.getId() == R.id.btnDuplicate) {
            Json bill = (Json) v.getTag();
            // Duplicating opens the send form pre-filled with this bill's recipient, amount and
            // message, with is_duplicate set to true.
            startActivity(new Intent(context, SendBillActivity.class)
                    .putExtra(P.is_duplicate, true)
                    .putExtra(P.name, bill.getString(P.user_name))
                    .putExtra(P.email, bill.getString(P.email))
                    .putExtra(P.phone, bill.getString(P.phone))
                    .putExtra(P.amount, bill.getString(P.amount))
                    .putExtra(P.description, bill.getString(P.message))
            );
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (v.getId() == R.id.btnResend) {
            // Resending does not reload the list; it only reports the server's message.
            resend((Json) v.getTag());
        } else if (v.getId() == R.id.btnDelete) {
            Json billItem = (Json) v.getTag();
            // Deletion runs only after the user confirms with yes.
            MessageBox.showYesNoDialog(context, getString(R.string.are_u_sure), getString(R.string.you_are_deleting_this_payment), getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                @Override
                public void onYesNo(boolean yes) {
                    if (yes) {
                        delete(billItem);
                    }
                }
            });
        } else if (v.getId() == R.id.btnShare) {
            Json bill = (Json) v.getTag();
            // Shares the server-built share_message as plain text with any app that handles
            // ACTION_SEND.
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, bill.getString(P.share_message));
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            ((Activity) context).overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
        } else if (v.getId() == R.id.btnBack) {
            if (listener != null) listener.onBackPressed();
        } else if (v.getId() == R.id.btnFilter) {
            // The chosen option returns through onFilterOptionClicked.
            filterOptionDialog.show();
        } else if (v.getId() == R.id.btnToggleSearch) {
            // Shows or hides the search box; the text already typed and its filtering stay in
            // place.
            view.findViewById(R.id.searchBox).setVisibility(view.findViewById(R.id.searchBox).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        } else if (v.getId() == R.id.monthTitle) {
            // The first tap narrows the list to the tapped month and the second restores all
            // months; for example, tapping "February" leaves only the February section shown.
            if (!displayMonth) {
                String month = ((TextView) v).getText().toString();
                for (Json item : displayMonths) {
                    if (item.getString(P.sectionName).equalsIgnoreCase(month)) {
                        // The loop breaks right after displayMonths is replaced, so iteration does
                        // not continue over the changed list.
                        displayMonths.clear();
                        displayMonths.add(item);
                        updateSection(displayMonths);
                        break;
                    }
                }
            } else {
                // Copies the items back from allMonths into displayMonths, restoring every section
                // from the last load.
                displayMonths.clear();
                for (Json item : allMonths) {
                    displayMonths.add(item);
                }
                updateSection(displayMonths);
            }
            // The flag flips even when no section matched the tapped title.
            displayMonth = !displayMonth;
        }
    }

    /**
     * Posts the bill id and reports the outcome: the server's status flag decides between a
     * failure dialog and a short message.
     */
    private void resend(Json bill) {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.id, bill.getString(P.id));
        Api.newApi(context, S.url_resend_bill)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (!response.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context, getString(R.string.failed), response.getString(P.message));
                        } else {
                            H.showMessage(context, response.getString(P.message));
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, getString(R.string.failed), getString(R.string.errNetwork));
                    }
                })
                .run("Resent bill");
    }

    /**
     * Same request shape as resend, but a successful delete reloads the list so the removed bill
     * disappears.
     */
    private void delete(Json bill) {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.id, bill.getString(P.id));
        Api.newApi(context, S.url_delete_bill)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    @Override
                    public void onSuccess(Json response) {
                        if (!response.getBoolean(P.status)) {
                            MessageBox.showOkDialog(context, getString(R.string.failed), response.getString(P.message));
                        } else {
                            H.showMessage(context, response.getString(P.message));
                            // reload fetches with an empty filter, so after a delete all months
                            // are shown, even if a date filter was active.
                            reload();
                        }
                    }

                    @Override
                    public void onError() {
                        MessageBox.showOkDialog(context, getString(R.string.failed), getString(R.string.errNetwork));
                    }
                })
                .run("Delete bill");
    }

    @Override
    public void onFilterChanged(String filterBy, int month) {
        list.removeAllViews();
        ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
        view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        load(filterBy);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Clearing the search restores the sections that are currently displayed, not necessarily
        // all months.
        if (s.toString().isEmpty()) {
            updateSection(displayMonths);
            return;
        }
        JsonList matches = new JsonList();
        // Bills are searched inside each displayed month section.
        for (Json month : displayMonths) for (Json item : month.getJsonList(P.data)) {
            // The match is a case-insensitive substring check across five fields; for example, the
            // query "50" matches an amount of "150".
            if (!(item.getString(P.user_name).toLowerCase().contains(s.toString().toLowerCase())
                    || item.getString(P.email).toLowerCase().contains(s.toString().toLowerCase())
                    || item.getString(P.phone).toLowerCase().contains(s.toString().toLowerCase())
                    || item.getString(P.amount).toLowerCase().contains(s.toString().toLowerCase())
                    || item.getString(P.eng_status).toLowerCase().contains(s.toString().toLowerCase())))
                continue;
            matches.add(item);
        }
        // Matches are shown as bill rows only, without month headers.
        list.removeAllViews();
        updateList(matches);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onFilterOptionClicked(FilterOptionDialog.Option option) {
        // Calendar.MONTH counts from zero, so one is added and single digits are zero-padded;
        // month index 2 becomes "03", giving "year-03".
        if (option == FilterOptionDialog.Option.CURRENT) {
            Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            String filterBy = year + "-" + (month < 10 ? "0" + month : month);
            load(filterBy);
            ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
            view.findViewById(R.id.btnSendBill).setVisibility(View.GONE);
        } else if (option == FilterOptionDialog.Option.OTHER) {
            // The dialog reports the chosen period later through onFilterChanged.
            filterDialog.show();
        } else if (option == FilterOptionDialog.Option.ALL) {
            ((ImageView) view.findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
            // Choosing ALL restores the plain filter icon and the send button, then loads every
            // month.
            view.findViewById(R.id.btnSendBill).setVisibility(View.VISIBLE);
            load("");
        }
    }
}
