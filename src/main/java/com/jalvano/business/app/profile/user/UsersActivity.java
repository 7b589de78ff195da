/*
 * Lists the business's users fetched from the server and lets the current user manage each one
 * through swipe actions on its row. onCreate wires the list, adapter and pull-to-refresh, then
 * onReload empties the adapter and calls load, which posts the session's user id and vendor
 * business id and passes the returned list to UserAdapter. Each row button carries its user Json
 * as a view tag. The adapter's onClick either opens a branch or access screen with request code
 * 101, whose OK result triggers onReload, or asks for confirmation and calls blockUserPayment,
 * blockUser or deleteUser, each of which calls load again on success. The one loadingDialog is
 * shown and hidden by the loading callback of all four requests.
 */
package com.jalvano.business.app.profile.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

public class UsersActivity extends MyBaseActivity {

    private ListView listView;
    private SwipeRefreshLayout refresher;
    /**
     * The single adapter instance, emptied by onReload and refilled by load's success callback.
     */
    private UserAdapter adapter;
    /**
     * Shared by all four requests; each request's loading callback toggles it.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);

        loadingDialog = new LoadingDialog(this, false);
        listView = findViewById(R.id.list);
        adapter = new UserAdapter();
        listView.setAdapter(adapter);

        refresher = findViewById(R.id.refresher);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The pull spinner is stopped at once, so progress is shown only by loadingDialog
                // while onReload's request runs.
                refresher.setRefreshing(false);
                onReload();
            }
        });

        // The add-user button is shown only when the session has ACCESS_INVITE_USER.
        findViewById(R.id.btnAddUser).setVisibility(!S.hasAccess(S.ACCESS_INVITE_USER) ? View.GONE : View.VISIBLE);
        // First fetch when the screen opens.
        onReload();
    }

    /**
     * Clearing and notifying before load empties the list on screen right away, so old rows are
     * not shown while the request is in flight.
     */
    public void onReload() {
        adapter.clear();
        adapter.notifyDataSetChanged();
        load();
    }

    /**
     * Does not clear the adapter itself: the block and delete actions call it directly, and
     * setUsers replaces the whole list on success.
     */
    private void load() {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(UsersActivity.this, S.url_normal_users)
                .addJson(request)
                .onAllEvent(new Api.OnAllApiEventListener() {

                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                    public void onError() {

                    }

                    public void onSuccess(Json json) {
                        // The empty message is made visible first, so a response with a false
                        // status leaves it showing. On success it is hidden only when rows exist:
                        // 3 users gives GONE, 0 users gives VISIBLE.
                        findViewById(R.id.emptyMessage).setVisibility(View.VISIBLE);
                        if (!json.getBoolean(P.status)) {
                            H.showMessage(UsersActivity.this, json.getString(P.message));
                        } else {
                            adapter.setUsers(json.getJsonList(P.data));
                            findViewById(R.id.emptyMessage).setVisibility(adapter.getCount() != 0 ? View.GONE : View.VISIBLE);
                        }
                    }

                }).run("Users");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super.onBackPressed so the closing screen uses these enter and exit
        // animations.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 is shared by the add, branch and access screens. Only a RESULT_OK
        // result reloads the list; a cancel leaves it unchanged.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            onReload();
        }
    }

    /**
     * Takes a View so it can be used as a click handler. It delegates to onBackPressed so the same
     * transition animation applies.
     */
    public void onBack(View v) {
        onBackPressed();
    }

    /**
     * Unlike the row's access button, this starts UserAccessControlActivity without a P.data
     * extra.
     */
    public void onAddUser(View v) {
        openActivity(new Intent(UsersActivity.this, UserAccessControlActivity.class), 101);
    }

    /**
     * Toggles payment blocking. A status equal to the string "3" (payment blocked) sends
     * block_payment "0", and any other status sends "1". block_user is always "0". For example,
     * status "1" gives block_payment "1".
     */
    private void blockUserPayment(Json user) {
        H.log("block user payment", user.toString());
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString("block_user_id", user.getString(P.id));
        request.addString(P.block_user, "0");
        request.addString(P.block_payment, user.getString(P.status).equals("3") ? "0" : "1");

        Api.newApi(UsersActivity.this, S.url_block_user)
                .addJson(request)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) {
                        if (!json.getBoolean(P.status)) {
                            H.showMessage(UsersActivity.this, json.getString(P.message));
                        } else {
                            H.showMessage(UsersActivity.this, getString(R.string.done));
                            // Reloads without clearing first, so the old rows stay visible until
                            // the new list arrives.
                            load();
                        }
                    }
                }).run("Block user");
    }

    /**
     * Toggles the user block on the same endpoint as blockUserPayment. An integer status of 2
     * (blocked) sends block_user "0", and any other status sends "1". block_payment is always "0".
     */
    private void blockUser(Json user) {
        H.log("block user", user.toString());
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString("block_user_id", user.getString(P.id));
        request.addString(P.block_user, user.getInt(P.status) == 2 ? "0" : "1");
        request.addString(P.block_payment, "0");

        Api.newApi(UsersActivity.this, S.url_block_user)
                .addJson(request)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json json) {
                        if (!json.getBoolean(P.status)) {
                            H.showMessage(UsersActivity.this, json.getString(P.message));
                        } else {
                            H.showMessage(UsersActivity.this, getString(R.string.done));
                            load();
                        }
                    }
                }).run("Block user");
    }

    /**
     * Posts the user's id as delete_user_id together with block_user "1" to the delete endpoint,
     * then reloads on success.
     */
    private void deleteUser(Json user) {
        H.log("delete user", user.toString());
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        request.addString("delete_user_id", user.getString(P.id));
        request.addString(P.block_user, "1");

        Api.newApi(UsersActivity.this, S.url_delete_user)
                .addJson(request)
                .onLoading(new Api.OnLoadingListener() {

                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }

                })
                .onSuccess(new Api.OnSuccessListener() {

                    @Override
                    public void onSuccess(Json json) {
                        if (!json.getBoolean(P.status)) {
                            H.showMessage(UsersActivity.this, json.getString(P.message));
                        } else {
                            H.showMessage(UsersActivity.this, getString(R.string.done));
                            load();
                        }
                    }

                }).run("Delete user");
    }

    /**
     * getItem returns null and getItemId returns 0, so rows are identified only through the user
     * Json tagged on each button. The adapter is also the click listener for all five row buttons.
     */
    class UserAdapter extends BaseAdapter implements View.OnClickListener {

        /**
         * Starts empty, so getCount is 0 before the first load completes.
         */
        private JsonList users = new JsonList();

        public void setUsers(JsonList users) {
            // Stores the given list itself and redraws.
            this.users = users;
            notifyDataSetChanged();
        }

        /**
         * Does not notify; onReload calls notifyDataSetChanged right after.
         */
        public void clear() {
            users.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled convertView keeps the previous row's text, visibility and swipe state.
            // That is why every label, visibility and listener is set again below.
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item_user, parent, false);

            SwipeLayout swipe = view.findViewById(R.id.swipe);
            // Closes a recycled row that was left swiped open. The dialog callbacks'
            // notifyDataSetChanged relies on this to close the row after a choice.
            swipe.close(true);

            Json user = users.get(position);
            ((TextView) view.findViewById(R.id.name)).setText(user.getString(P.name));
            ((TextView) view.findViewById(R.id.email)).setText(user.getString(P.email));

            View btnBlockPayment = view.findViewById(R.id.btnBlockPayment);
            // Both block buttons are made visible again here because the status branches below may
            // hide them.
            btnBlockPayment.setVisibility(View.VISIBLE);

            view.findViewById(R.id.btnBlock).setVisibility(View.VISIBLE);

            ((TextView) view.findViewById(R.id.btnDeleteTitle)).setText(getString(R.string.delete));
            ((TextView) view.findViewById(R.id.btnBlockTitle)).setText(getString(R.string.block_user));
            ((TextView) view.findViewById(R.id.btnBlockPaymentTitle)).setText(getString(R.string.block_payment));

            // Statuses other than 1 to 4 keep this label, and their date text is cleared.
            String statusMessage = getString(R.string.inactive);

            // Status is read as an int to pick the label, date text and colour. For status 2, the
            // block button is relabelled "unblock", which matches blockUser sending block_user "0"
            // for status 2.
            if (user.getInt(P.status) == 1) {
                statusMessage = getString(R.string.active);
                ((TextView) view.findViewById(R.id.date)).setText(getString(R.string.active_on) + " " + user.getString(P.active_on));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.green));
            } else if (user.getInt(P.status) == 2) {

                statusMessage = getString(R.string.blocked);
                ((TextView) view.findViewById(R.id.date)).setText(getString(R.string.blocked_on) + " " + user.getString(P.blocked_on));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.yellow));
                ((TextView) view.findViewById(R.id.btnBlockTitle)).setText(getString(R.string.unblock_user));

                // A blocked user has no payment-block action.
                btnBlockPayment = view.findViewById(R.id.btnBlockPayment);
                btnBlockPayment.setVisibility(View.GONE);

            } else if (user.getInt(P.status) == 3) {
                statusMessage = getString(R.string.payment_blocked);
                ((TextView) view.findViewById(R.id.date)).setText(getString(R.string.blocked_on) + " " + user.getString(P.blocked_on));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.yellow));
                ((TextView) view.findViewById(R.id.btnBlockPaymentTitle)).setText(getString(R.string.unblock_payment));
            } else if (user.getInt(P.status) == 4) {
                statusMessage = getString(R.string.invitation_sent);
                ((TextView) view.findViewById(R.id.date)).setText(getString(R.string.invited_on) + " " + user.getString(P.active_on));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.text_light));

                // The variable is reused here to hold btnBlock. For status 4 (invitation sent),
                // both block buttons are hidden, leaving branches, access and delete.
                btnBlockPayment = view.findViewById(R.id.btnBlock);
                btnBlockPayment.setVisibility(View.GONE);

                btnBlockPayment = view.findViewById(R.id.btnBlockPayment);
                btnBlockPayment.setVisibility(View.GONE);

            } else {
                ((TextView) view.findViewById(R.id.date)).setText("");
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(UsersActivity.this, R.color.text_light));
            }

            // The payment block button is hidden for every status
            btnBlockPayment = view.findViewById(R.id.btnBlockPayment);
            btnBlockPayment.setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.status)).setText(statusMessage);

            // Listeners and tags are set on every call so a recycled view acts on this position's
            // user, not the one it last showed.
            view.findViewById(R.id.btnUserBranches).setOnClickListener(this);
            view.findViewById(R.id.btnUserAccess).setOnClickListener(this);
            view.findViewById(R.id.btnBlockPayment).setOnClickListener(this);
            view.findViewById(R.id.btnBlock).setOnClickListener(this);
            view.findViewById(R.id.btnDelete).setOnClickListener(this);

            view.findViewById(R.id.btnUserBranches).setTag(user);
            view.findViewById(R.id.btnUserAccess).setTag(user);
            view.findViewById(R.id.btnBlockPayment).setTag(user);
            view.findViewById(R.id.btnBlock).setTag(user);
            view.findViewById(R.id.btnDelete).setTag(user);

            return view;
        }

        @Override
        public Object getItem(int i) {
            // Nothing uses this adapter's items by position; onClick reads the user from the
            // button's tag instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getCount() {
            return users.size();
        }

        @Override
        public void onClick(View view) {
            // Dispatches on the clicked button's id. Each branch takes the user Json from the tag
            // set in getView.
            if (view.getId() == R.id.btnUserBranches) {
                Json user = (Json) view.getTag();
                // The branch and access screens receive the user as a JSON string under P.data.
                // Both use request code 101, so a RESULT_OK return reloads the list.
                openActivity(new Intent(UsersActivity.this, UserBranchControlActivity.class).putExtra(P.data, user.toString()), 101);
            } else if (view.getId() == R.id.btnUserAccess) {
                Json user = (Json) view.getTag();
                openActivity(new Intent(UsersActivity.this, UserAccessControlActivity.class).putExtra(P.data, user.toString()), 101);
            } else if (view.getId() == R.id.btnBlockPayment) {
                final Json user = (Json) view.getTag();
                MessageBox.showYesNoDialog(UsersActivity.this, getString(R.string.are_u_sure), getString(R.string.want_to_block_payment), getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        // Redraws before acting on the answer, whether yes or no. Because getView
                        // closes the swipe on each row, the row closes either way.
                        adapter.notifyDataSetChanged();
                        if (isYes) {
                            blockUserPayment(user);
                        }
                    }
                });
            } else if (view.getId() == R.id.btnBlock) {
                final Json user = (Json) view.getTag();
                MessageBox.showYesNoDialog(UsersActivity.this, getString(R.string.are_u_sure), getString(R.string.want_to_block_this_user), getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        adapter.notifyDataSetChanged();
                        if (isYes) {
                            blockUser(user);
                        }
                    }
                });
            } else if (view.getId() == R.id.btnDelete) {
                final Json user = (Json) view.getTag();
                MessageBox.showYesNoDialog(UsersActivity.this, getString(R.string.are_u_sure), getString(R.string.want_to_delete_this_user), getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean isYes) {
                        adapter.notifyDataSetChanged();
                        if (isYes) {
                            deleteUser(user);
                        }
                    }
                });
            }
        }
    }

}
