/*
 * Shows the signed-in vendor's web links, each with nested items, in a swipe-to-refresh list and
 * lets the user edit, copy, toggle or delete links and items. load() posts the session's user and
 * business ids, and on success swaps the response's data list into webLinks, which the inner
 * adapter reads on every bind. All row buttons share one click handler that reads an id or URL
 * from the clicked view's tag. Each server action then calls reload(), which empties the list and
 * fetches it again. Status toggles read the current status from the cached webLinks, so that cache
 * must match what is on screen.
 */
package com.jalvano.business.app.home.weblinks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

/**
 * The activity is its own error and loading listener, so every Api call here shares one
 * network-error dialog and one loading dialog.
 */
public class WebLinksActivity extends MyBaseActivity implements Api.OnErrorListener, Api.OnLoadingListener {
    private LoadingDialog loadingDialog;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    /**
     * Starts empty so getCount returns 0 before the first response arrives. load() replaces the
     * reference rather than filling it, and the adapter reads the field on each call, so it sees
     * the new list.
     */
    private JsonList webLinks = new JsonList();
    private WebLinkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_links);

        loadingDialog = new LoadingDialog(this, false);
        refreshLayout = findViewById(R.id.refresher);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once because progress for the new request is
                // shown by loadingDialog through onLoading.
                refreshLayout.setRefreshing(false);
                reload();
            }
        });

        adapter = new WebLinkAdapter();
        listView = findViewById(R.id.list);
        listView.setAdapter(adapter);

        load();
    }

    /**
     * Clearing and notifying before the fetch removes stale rows while the request runs. If the
     * request fails or the server reports false status, the list stays empty until the next
     * refresh.
     */
    private void reload() {
        webLinks.clear();
        adapter.notifyDataSetChanged();
        load();
    }

    private void load() {
        // Each request below starts from S.getRequest() and adds the same two session ids before
        // any action-specific fields.
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(this, S.url_get_web_link).addJson(json).onError(this).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) {
                // A false status shows the server's message and leaves webLinks unchanged.
                if (!json.getBoolean(P.status)) {
                    H.showMessage(WebLinksActivity.this, json.getString(P.message));
                    return;
                }

                webLinks = json.getJsonList(P.data);
                adapter.notifyDataSetChanged();
            }
        }).run("Get web links");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The custom transition is set after super so it applies to the closing of this screen.
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Takes a View so it can serve as a click handler, and routes through onBackPressed so the
     * same exit animation plays.
     */
    public void onBack(View view) {
        onBackPressed();
    }

    public void onAddWebLink(View view) {
        // Create and edit both use request code 1, which onActivityResult uses to trigger a
        // reload.
        openActivity(new Intent(this, CreateWebLinkActivity.class), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from code 1 reloads; a cancelled create or edit leaves the
        // current list as it is.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            reload();
        }
    }

    @Override
    public void onError() {
        // Every network failure shows the same generic dialog, with no retry.
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    /**
     * getItem returns null and getItemId returns 0, so nothing should rely on them. Rows instead
     * carry their ids in view tags, and this adapter is the single click listener for every
     * button.
     */
    private class WebLinkAdapter extends BaseAdapter implements View.OnClickListener {
        @Override
        public int getCount() {
            return webLinks.size();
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
        public View getView(final int position, View view, ViewGroup parent) {
            // Rows are recycled, so both status branches below set every styled view, and no look
            // from a previous row carries over.
            if (view == null) {
                view = LayoutInflater.from(WebLinksActivity.this).inflate(R.layout.list_item_web_link, parent, false);
            }
            Json webLink = webLinks.get(position);
            ((TextView) view.findViewById(R.id.webLinkName)).setText(webLink.getString(P.web_link_name));
            ((TextView) view.findViewById(R.id.webLinkCreatedBy)).setText(webLink.getString(P.created_by));
            // Only status 1 gets the enabled styling; any other value falls through to the
            // disabled look.
            if (webLink.getInt(P.status) == 1) {
                view.setBackgroundResource(R.color.bg_web_link_enabled);
                view.findViewById(R.id.webLinkSidebar).setBackgroundResource(R.drawable.web_link_side_bar);
                view.findViewById(R.id.btnActivate).setBackgroundResource(R.drawable.btn_yellow);
                ((TextView) view.findViewById(R.id.btnActivateText)).setText(R.string.deactivate);
                ((ImageView) view.findViewById(R.id.btnActivateIcon)).setImageResource(R.drawable.ic_visibility_off);
            } else {
                view.setBackgroundResource(R.color.bg_web_link_disabled);
                view.findViewById(R.id.webLinkSidebar).setBackgroundResource(R.drawable.web_link_side_bar_disabled);
                view.findViewById(R.id.btnActivate).setBackgroundResource(R.drawable.btn_green);
                ((TextView) view.findViewById(R.id.btnActivateText)).setText(R.string.activate);
                ((ImageView) view.findViewById(R.id.btnActivateIcon)).setImageResource(R.drawable.ic_visibility_on);
            }

            // btnWebLink, btnActivate and btnDelete carry the web link id, while btnLink carries
            // the URL. onClick reads these tags, so they must be set on every bind.
            view.findViewById(R.id.btnWebLink).setTag(webLink.getString(P.web_link_id));
            view.findViewById(R.id.btnWebLink).setOnClickListener(this);
            view.findViewById(R.id.btnLink).setOnClickListener(this);
            view.findViewById(R.id.btnActivate).setOnClickListener(this);
            view.findViewById(R.id.btnDelete).setOnClickListener(this);

            view.findViewById(R.id.btnLink).setTag(webLink.getString(P.url));
            view.findViewById(R.id.btnActivate).setTag(webLink.getString(P.web_link_id));
            view.findViewById(R.id.btnDelete).setTag(webLink.getString(P.web_link_id));
            JsonList items = webLink.getJsonList(P.item);
            LinearLayout listItems = view.findViewById(R.id.listItems);
            // A recycled row may hold more item views than this link has items, so all are hidden
            // first and only the ones filled below are shown again. Example: 3 children and 1 item
            // leaves children 1 and 2 hidden.
            for (int i = 0; i < listItems.getChildCount(); i++) {
                listItems.getChildAt(i).setVisibility(View.GONE);
            }
            // Only the shortfall is inflated. For example, 2 existing children and 5 items inflate
            // 3 more. Children are never removed, so a row's child count only grows.
            if (listItems.getChildCount() < items.size()) {
                int count = items.size() - listItems.getChildCount();
                for (int i = 0; i < count; i++) {
                    View item = LayoutInflater.from(WebLinksActivity.this).inflate(R.layout.list_item_web_link_sub_item, parent, false);
                    listItems.addView(item);
                }
            }
            for (int i = 0; i < items.size(); i++) {
                View item = listItems.getChildAt(i);
                // An item shows white only when both it and its parent link have status 1. A
                // disabled link greys out all of its items.
                if (webLink.getInt(P.status) == 1 && items.get(i).getInt(P.status) == 1) {
                    item.setBackgroundResource(R.color.white);
                } else {
                    item.setBackgroundResource(R.color.bg_web_link_item_disabled);
                }
                ((TextView) item.findViewById(R.id.itemName)).setText(items.get(i).getString(P.item_name_eng));
                ((TextView) item.findViewById(R.id.price)).setText(S.getAmountText(items.get(i).getString(P.price), false));
                ((TextView) item.findViewById(R.id.priceD)).setText(S.getAmountText(items.get(i).getString(P.price), true));
                // Item buttons carry the item id, not the link id. The actions look up the parent
                // link id from webLinks.
                item.findViewById(R.id.btnActivateItem).setOnClickListener(this);
                item.findViewById(R.id.btnDeleteItem).setOnClickListener(this);

                item.findViewById(R.id.btnActivateItem).setTag(items.get(i).getString(P.web_link_item_id));
                item.findViewById(R.id.btnDeleteItem).setTag(items.get(i).getString(P.web_link_item_id));
                if (items.get(i).getInt(P.status) == 1) {
                    item.findViewById(R.id.btnActivateItem).setBackgroundResource(R.drawable.btn_yellow);
                    ((TextView) item.findViewById(R.id.btnActivateItemText)).setText(R.string.deactivate);
                    ((ImageView) item.findViewById(R.id.btnActivateItemIcon)).setImageResource(R.drawable.ic_visibility_off);
                } else {
                    item.findViewById(R.id.btnActivateItem).setBackgroundResource(R.drawable.btn_green);
                    ((TextView) item.findViewById(R.id.btnActivateItemText)).setText(R.string.activate);
                    ((ImageView) item.findViewById(R.id.btnActivateItemIcon)).setImageResource(R.drawable.ic_visibility_on);
                }
                // Set last so each item is shown only after it is fully filled.
                item.setVisibility(View.VISIBLE);
            }

            return view;
        }

        @Override
        public void onClick(View view) {
            // Dispatch is by the clicked view's id, and each branch casts its tag back to the
            // String set in getView.
            if (view.getId() == R.id.btnWebLink) {

                // Edit reuses the create screen, passing the link id as an extra, with the same
                // request code 1 so a saved edit reloads the list.
                openActivity(new Intent(WebLinksActivity.this, CreateWebLinkActivity.class).putExtra(P.id, (String) view.getTag()), 1);

            } else if (view.getId() == R.id.btnLink) {

                copyWebLink((String) view.getTag());

            } else if (view.getId() == R.id.btnActivate) {

                activateWebLink((String) view.getTag());

            } else if (view.getId() == R.id.btnDelete) {

                // Deletion waits for a yes/no confirmation, and the tag is read only when the user
                // answers yes.
                MessageBox.showYesNoDialog(WebLinksActivity.this, getString(R.string.are_u_sure), getString(R.string.want_to_delete_this_web_link), getString(R.string.yes), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean yes) {
                        if (yes) {
                            deleteWebLink((String) view.getTag());
                        }
                    }
                });

            } else if (view.getId() == R.id.btnActivateItem) {

                activateWebLinkItem((String) view.getTag());

            } else if (view.getId() == R.id.btnDeleteItem) {

                MessageBox.showYesNoDialog(WebLinksActivity.this, getString(R.string.are_u_sure), getString(R.string.want_to_delete_this_web_link_item), getString(R.string.yes), getString(R.string.cancel), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean yes) {
                        if (yes) {
                            deleteWebLinkItem((String) view.getTag());
                        }
                    }
                });

            }
        }
    }

    /**
     * Sends the link id with the session ids and reloads on success, so the deleted row disappears
     * only after the server agrees.
     */
    private void deleteWebLink(String webLinkId) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        json.addString(P.web_link_id, webLinkId);

        Api.newApi(this, S.url_delete_web_link).addJson(json).onError(this).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) {
                if (!json.getBoolean(P.status)) {
                    H.showMessage(WebLinksActivity.this, json.getString(P.message));
                    return;
                }

                reload();
            }
        }).run("Delete web link");
    }

    /**
     * Copies the URL from btnLink's tag as plain text labelled "Web Link" and confirms with a
     * short message. No request is made.
     */
    private void copyWebLink(String link) {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("Web Link", link));
        H.showMessage(this, getString(R.string.web_link_link_copied));
    }

    private void activateWebLink(String webLinkId) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        json.addString(P.web_link_id, webLinkId);
        // The new status is the inverse of the cached one: 0 sends "1" and any other value sends
        // "0". An id that is not in webLinks also reads as 0, so it sends "1".
        json.addString(P.status, getWebLinkStatus(webLinkId) == 0 ? "1" : "0");

        Api.newApi(this, S.url_web_link_status).addJson(json).onError(this).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) {
                if (!json.getBoolean(P.status)) {
                    H.showMessage(WebLinksActivity.this, json.getString(P.message));
                    return;
                }

                reload();
            }
        }).run("Activate web link");
    }

    private void activateWebLinkItem(String webLinkItemId) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        json.addString(P.web_link_item_id, webLinkItemId);
        // The server also needs the parent link id, which is found by scanning the cached links.
        // The scan returns "0" if no item matches.
        json.addString(P.web_link_id, getWebLinkIdByItem(webLinkItemId));
        // Uses the same inversion as activateWebLink, applied to the item's own cached status.
        json.addString(P.status, getWebLinkItemStatus(webLinkItemId) == 0 ? "1" : "0");

        Api.newApi(this, S.url_web_link_item_status).addJson(json).onError(this).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) {
                if (!json.getBoolean(P.status)) {
                    H.showMessage(WebLinksActivity.this, json.getString(P.message));
                    return;
                }

                reload();
            }
        }).run("Activate web link item");
    }

    private void deleteWebLinkItem(String webLinkItemId) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        json.addString(P.web_link_item_id, webLinkItemId);
        // As with toggling, the parent link id comes from the cached list and not from the clicked
        // view.
        json.addString(P.web_link_id, getWebLinkIdByItem(webLinkItemId));

        Api.newApi(this, S.url_delete_web_link_item).addJson(json).onError(this).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json json) {
                if (!json.getBoolean(P.status)) {
                    H.showMessage(WebLinksActivity.this, json.getString(P.message));
                    return;
                }

                reload();
            }
        }).run("Delete web link item");
    }

    /**
     * Linear scan over every link and its items. The first item whose id matches wins, and "0" is
     * returned when none does.
     */
    private String getWebLinkIdByItem(String webLinkItemId) {
        for (Json webLink : webLinks) {
            for (Json webLinkItem : webLink.getJsonList(P.item)) {
                if (webLinkItem.getString(P.web_link_item_id).equals(webLinkItemId)) return webLink.getString(P.web_link_id);
            }
        }
        return "0";
    }

    /**
     * Returns 0 when the id is absent, which makes activateWebLink request activation.
     */
    private int getWebLinkStatus(String webLinkId) {
        for (Json webLink : webLinks) {
            if (webLink.getString(P.web_link_id).equals(webLinkId)) return webLink.getInt(P.status);
        }
        return 0;
    }

    /**
     * Searches items across all links. A missing id yields 0, so activateWebLinkItem then sends
     * "1".
     */
    private int getWebLinkItemStatus(String webLinkItemId) {
        for (Json webLink : webLinks) {
            for (Json webLinkItem : webLink.getJsonList(P.item)) {
                if (webLinkItem.getString(P.web_link_item_id).equals(webLinkItemId)) return webLinkItem.getInt(P.status);
            }
        }
        return 0;
    }
}
