/*
 * Lists the vendor's notifications and lets the user open a row, mark one read with a swipe
 * button, or mark all read at once. load posts the session's vendor_business_id, and onSuccess
 * replaces the shared notifications list that both the adapter and the click listener index by
 * position. Opening a row or marking it read sets its seen flag locally, so its marker hides
 * without a refetch, while mark-all and pull-to-refresh go through reload. Request progress drives
 * the refresh spinner through onLoading.
 */
package com.jalvano.business.app.profile.notification;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.MessageBox;
import com.daimajia.swipe.SwipeLayout;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class NotificationListActivity extends MyBaseActivity implements Api.OnAllApiEventListener, Api.OnLoadingListener {


    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Starts empty so getCount is zero before the first response arrives; onSuccess swaps in a new
     * list rather than filling this one.
     */
    private JsonList notifications = new JsonList();
    private MyListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);
        adapter = new MyListAdapter();
        listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);
        refreshLayout = findViewById(R.id.refresher);
        // Pull-to-refresh clears and refetches; the spinner is turned off through onLoading when
        // the request ends.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row is sent as a JSON string, and the detail screen reports it to the server
                // as seen.
                startActivity(new Intent(NotificationListActivity.this, NotificationDetailActivity.class).putExtra(P.data, notifications.get(position).toString()));
                overridePendingTransition(R.anim.anim_enter,R.anim.anim_exit);
                // This is set after the extra was built and only updates the local row, so its
                // unread marker is hidden on return; the session's pending count is recomputed
                // only in onSuccess.
                notifications.get(position).addInt(P.seen, 1);
                adapter.notifyDataSetChanged();
            }
        });


        load();

    }

    public void onBack(View view) {
        finish();
        overridePendingTransition(R.anim.anim_enter,R.anim.anim_exit);
    }


    private void reload() {
        // Clearing and notifying first empties the list on screen while the new request runs.
        notifications.clear();
        adapter.notifyDataSetChanged();
        load();
    }

    private void load() {
        Json request = S.getRequest();
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        // onAllEvent(this) routes success, loading and error to this activity's own callbacks.
        Api.newApi(this, S.url_notification_list)
                .addJson(request)
                .onAllEvent(this)
                .run("notifications");
    }

    @Override
    public void onSuccess(Json response) {

        // A false status shows the server's message and keeps the current rows.
        if (!response.getBoolean(P.status)) {
            H.showMessage(this, response.getString(P.message));
        } else {
            notifications = response.getJsonList(P.data);
            adapter.notifyDataSetChanged();

            // The unread count, which MyFCMService shows on the badge, is kept as the server's.
            int unread = 0;
            // Example: rows with seen values 0, 1, 0 give an unread count of 2.
            for (Json json : notifications) if (json.getInt(P.seen) == 0) unread++;
            App.session.addInt(P.pending_notif_count, unread);

            // The empty message shows only after a successful response that has no rows.
            findViewById(R.id.emptyMessage).setVisibility(notifications.isEmpty() ? View.VISIBLE:View.GONE);

        }
    }

    @Override
    public void onLoading(boolean isLoading) {
        // The spinner follows every request that uses this activity as its loading listener: load,
        // mark-all and markRead.
        refreshLayout.setRefreshing(isLoading);
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }


    /**
     * Rows bind straight from the outer notifications field. getItem and getItemId are not relied on,
     * because the click listener indexes notifications itself.
     */
    private class MyListAdapter extends BaseAdapter implements  View.OnClickListener {
        @Override
        public int getCount() {
            return notifications.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
                // Rows are recycled, so every bound value below is reset for the current position.
                v = LayoutInflater.from(NotificationListActivity.this).inflate(R.layout.list_item_notification, viewGroup, false);
            }

            Json json = notifications.get(position);

            SwipeLayout swipe = v.findViewById(R.id.swipe);
            // Closing without animation stops a recycled row from showing another row's
            // swiped-open state.
            swipe.close(true);
            v.findViewById(R.id.btnRead).setOnClickListener(this);
            // The tag carries the row's notification_user_id to onClick, which reads it back as
            // the id to mark.
            v.findViewById(R.id.btnRead).setTag(json.getString("notification_user_id"));

            ((TextView) v.findViewById(R.id.title)).setText(json.getString(P.title));
            ((TextView) v.findViewById(R.id.date)).setText(json.getString(P.created_date));
            ((TextView) v.findViewById(R.id.description)).setText(json.getString(P.description));
            v.findViewById(R.id.seen).setVisibility(json.getInt(P.seen) == 0 ? View.VISIBLE:View.GONE);

            return v;
        }

        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.btnRead){
                markRead((String) v.getTag());
            }
        }
    }

    /**
     * Marks every notification read for the session's user and business, then refetches the whole
     * list on a true status; unlike load and markRead, this call also sends S.getHeaders().
     */
    public void onMarkAllRead(View view) {

        Json request=S.getRequest();
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString(P.user_id, App.session.getString(P.user_id));
        Api.newApi(this, S.url_notification_mark_all_read)
                .addJson(request)
                .onHeaderRequest(S.getHeaders())
                .onLoading(this)
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json response) {
                        if (!response.getBoolean(P.status)) {
                            H.showMessage(NotificationListActivity.this, response.getString(P.message));
                        } else {
                            reload();
                        }
                    }
                })
                .run("notifications read all");


    }

    /**
     * On success the row's local seen flag is set too, so its marker goes without a reload.
     */
    private void markRead(String notificationUserId){

        Json request=S.getRequest();
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString("notification_user_id",notificationUserId);
        Api.newApi(this,S.url_notification_seen)
                .addJson(request)
                .onLoading(this)
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json response) {
                        // Every row whose notification_user_id matches is flagged, so duplicates
                        // are all updated.
                        for (Json json : notifications) if (json.getString("notification_user_id").equals(notificationUserId)) json.addInt(P.seen, 1);
                        adapter.notifyDataSetChanged();
                    }
                })
                .run("notifications seen");

    }
}
