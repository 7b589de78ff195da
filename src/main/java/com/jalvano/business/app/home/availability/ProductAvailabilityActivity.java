/*
 * Shows a vendor's products for one branch and lets the user change availability for one product
 * or a checked batch, change the branch's open status, switch branch, search and sort. load posts
 * the user, business and current branchId to the product endpoint. onSuccess stores the allocation
 * flag, branches and products, reruns setupBranches to pick branchId, and copies the products into
 * MyAdapter. The adapter keeps its own displayItems list that search and sort rebuild from items.
 * Checked rows collect ids in selectedItems, and isBranchAllocated decides whether epl_id or
 * product_id is used. Each successful change calls reload to fetch the list again.
 */
package com.jalvano.business.app.home.availability;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.util.ArrayList;

import org.json.JSONArray;

public class ProductAvailabilityActivity extends MyBaseActivity implements Api.OnAllApiEventListener, View.OnClickListener, TextWatcher {

    /**
     * Its spinner is also driven by onLoading, for the list fetch and for both update calls.
     */
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private MyAdapter adapter;
    /**
     * Holds the latest product-list request so that a new load can cancel it first.
     */
    private Api api;

    /**
     * Empty until the first response, so the setupBranches call in onCreate only hides the branch
     * box.
     */
    private JsonList branches = new JsonList();
    /**
     * Full product list as the server sent it; search and sort read from it but build their
     * results in the adapter's own list.
     */
    private JsonList items = new JsonList();

    /**
     * A value of 1 means products are identified by epl_id, and any other value by product_id. It
     * is also sent back as a string in both update requests.
     */
    private int isBranchAllocated = 0;
    /**
     * Empty on the first load, so the first request sends an empty branch id. After that it is set
     * by setupBranches or by the branch-switch dialog.
     */
    private String branchId = "";
    private int branchIndex = -1;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_availability);

        ((EditText)findViewById(R.id.inputSearch)).addTextChangedListener(this);

        listView = findViewById(R.id.listView);
        adapter = new MyAdapter();
        listView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.refresher);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe's own spinner is turned off at once; onLoading shows it again while
                // the request runs.
                refreshLayout.setRefreshing(false);
                reload();
            }
        });

        // Runs before any response, so branches is still empty here.
        setupBranches();
        reload();


    }


    /* MY METHODS */

    private ArrayList<String> selectedItems = new ArrayList<>();

    /**
     * Also resets the filter icon to unfilled, because the fresh list comes back in server order.
     * It clears items, but the adapter's displayItems copy is left as it is until onSuccess
     * refills it.
     */
    private void reload() {
        ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter);
        items.clear();
        adapter.notifyDataSetChanged();
        load();
    }

    private void load() {
        // Any request still running is cancelled before a new one starts.
        if (api != null) {
            api.cancel();
        }
        Json input = S.getRequest();
        input.addString(P.user_id, App.session.getString(P.user_id));
        input.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        input.addString(P.branch_id, branchId);
        // onAllEvent routes the loading, success and error callbacks to this activity.
        api = Api.newApi(this, S.url_get_products).addJson(input).onAllEvent(this).run("Product list");
    }

    @Override
    public void onSuccess(Json response) {
        // On a false status only a dialog is shown, and the current list is kept.
        if (!response.getBoolean(P.status)) {
            MessageBox.showOkDialog(this, getString(R.string.failed), response.getString(P.message), getString(R.string.ok));
        } else {
            Json result = response.getJson(P.data);
            // This flag is read again before the products are used, because it decides which id
            // field selection and updates rely on.
            isBranchAllocated = result.getInt(P.is_branch_allocated);
            branches = result.getJsonList(P.branch);
            // setupBranches overwrites branchId with the branch the server flags as selected, or
            // with the first branch. So a branch picked in SwitchBranchDialog lasts only if the
            // server reports it as selected.
            setupBranches();
            items = result.getJsonList(P.product);
            adapter.setDisplayItems(items);
            findViewById(R.id.boxEmpty).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            // The product list was replaced, so old selections are dropped and every checkbox
            // renders unchecked.
            selectedItems.clear();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoading(boolean loading) {
        refreshLayout.setRefreshing(loading);
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    /**
     * Three kinds of views share this listener and are told apart by id. Each carries its product
     * or add-on Json in its tag, which is set in getView.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnChangeStatus) {
            final Json product = (Json) v.getTag();
            if (product != null) {
                // The same epl_id/product_id choice is made here as in the checkbox branch, so
                // single and bulk updates send the same kind of id.
                showOptionDialog(product.getString(isBranchAllocated == 1 ? P.epl_id : P.product_id));
            }

        }
        else if (v.getId() == R.id.btnChild) {
            Json child = (Json) v.getTag();
            // The add-on dialog gets the child's add-on items and the current branch context. Any
            // change it reports triggers a full reload.
            AddOnProductDialog addOnProductDialog = new AddOnProductDialog(this, child.getString(P.name), child.getJsonList(P.add_ons_item), isBranchAllocated, branchId, new AddOnProductDialog.OnAddOnChangeListener() {
                @Override
                public void onChanged() {
                    reload();
                }
            });
            addOnProductDialog.show();
            child.exploreSelf();
        } else if (v.getId() == R.id.checkboxProduct) {

            Json product = (Json) v.getTag();
            CheckBox checkBox = (CheckBox)v;

            // The checkbox has already toggled when onClick runs, so isChecked is its new state.
            if (checkBox.isChecked()) {
                selectedItems.add(product.getString(isBranchAllocated == 1 ? P.epl_id : P.product_id));
            } else {
                // The loop calls remove size+1 times, and each call drops only the first equal
                // entry. This removes repeated copies of the id as well.
                for (int i = 0; i <=selectedItems.size(); i++)
                    selectedItems.remove( product.getString(isBranchAllocated == 1 ? P.epl_id : P.product_id));
            }
            Log.e("Select IDS", selectedItems.toString());
        }
    }

    /**
     * Sends a non-empty id, so updateAvailabilityStatus updates only this one product.
     */
    private void showOptionDialog(String id) {
        AvailabilityStatusDialog dialog = new AvailabilityStatusDialog(this, new AvailabilityStatusDialog.OnAvailabilityStatusChangeListener() {
            @Override
            public void onStatusChanged(String status) {
                updateAvailabilityStatus(id, status, false);
            }
        });
        dialog.show();
    }

    /**
     * Fills exactly one of the three id arrays, but always sends all three. With addon false, an
     * empty id means a bulk update from selectedItems. For example, isBranchAllocated 1, id "" and
     * selectedItems ["5","9"] send epl_id [5,9] with empty product_id and adons_id.
     */
    private void updateAvailabilityStatus(String id, String status, boolean addon) {

        Json input = S.getRequest();
        input.addString(P.user_id, App.session.getString(P.user_id));
        input.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        input.addString(P.is_branch_allocated, "" + isBranchAllocated);
        input.addString(P.branch_id, branchId);

        JSONArray  productIds = new JSONArray() ;
        JSONArray eplIds = new JSONArray();
        JSONArray addonIds = new JSONArray();

        if (addon) {
            addonIds.put(id);
        } else if (isBranchAllocated == 1) {
            if (id.isEmpty()) {
                for (String s : selectedItems)
                    eplIds.put(s);
            } else {
                eplIds.put(id);
            }
        }
        else if (id.isEmpty()){
            for (String s : selectedItems)
                productIds.put(s);
        } else {
            productIds.put(id);
        }

        input.addJSONArray(P.product_id, productIds);
        input.addJSONArray(P.epl_id, eplIds);
        input.addJSONArray(P.adons_id,addonIds);

        input.addString(P.status, status);


        // Uses onLoading only, so errors are not reported here. On success the selection is
        // cleared and the list reloaded; on failure the selection is kept so the user can retry.
        Api.newApi(this, S.url_update_availability_status).addJson(input).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json response) {
                if (!response.getBoolean(P.status)) {
                    H.showMessage(ProductAvailabilityActivity.this, response.getString(P.message));
                } else {
                    selectedItems.clear();
                    reload();
                }
            }
        }).run("Update Availability Status");

    }

    /**
     * Sets the open status of the current branch. The server message is shown on both outcomes,
     * and only success reloads, which refreshes the branch dot through setupBranches.
     */
    private void updateStoreStatus(String status) {
        Json input = S.getRequest();
        input.addString(P.user_id, App.session.getString(P.user_id));
        input.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        input.addString(P.is_branch_allocated, "" + isBranchAllocated);
        input.addString(P.branch_id, branchId);
        input.addString(P.status, status);
        Api.newApi(this, S.url_update_branch_status).addJson(input).onLoading(this).onSuccess(new Api.OnSuccessListener() {
            @Override
            public void onSuccess(Json response) {
                if (!response.getBoolean(P.status)) {
                    H.showMessage(ProductAvailabilityActivity.this, response.getString(P.message));
                } else {
                    H.showMessage(ProductAvailabilityActivity.this, response.getString(P.message));
                    reload();
                }
            }
        }).run("Update Branch Status");
    }

    /**
     * The first branch is the default. The first branch with selected == 1 overrides it and
     * updates the title and status dot. If no branch is flagged, branchId falls back to the first
     * branch while the title and dot keep their previous values.
     */
    private void setupBranches() {
        if (branches.isEmpty()) {
            findViewById(R.id.boxBrances).setVisibility(View.GONE);
        } else {
            branchId = branches.get(0).getString(P.id);
            findViewById(R.id.boxBrances).setVisibility(View.VISIBLE);
            for (int i = 0; i < branches.size(); i++) {
                if (branches.get(i).getInt(P.selected) == 1) {
                    branchIndex = i;
                    branchId = branches.get(i).getString(P.id);
                    findViewById(R.id.storeStatus).setBackgroundResource(branches.get(i).getInt(P.status) == 1 ? R.drawable.dot_green : R.drawable.dot_red);
                    ((TextView) findViewById(R.id.navTitle)).setText(branches.get(i).getString(P.value));
                    break;
                }
            }
        }
    }

    /**
     * Filtering is done in onTextChanged, so nothing is needed here.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Lowercasing here and on each name in filter makes the match case-insensitive.
        adapter.filter(s.toString().toLowerCase());
    }


    /**
     * Renders displayItems, a separate list of the same Json objects. Filtering and sorting
     * reorder or trim only that list, never items.
     */
    private class MyAdapter extends BaseAdapter
    {

        private JsonList displayItems = new JsonList();

        /**
         * Copies the references one by one, so later clears of displayItems do not empty the
         * source list.
         */
        public void setDisplayItems(JsonList items) {
            displayItems.clear();
            for (Json item : items)
                displayItems.add(item);
        }

        /**
         * Empty text restores the full list in server order. This also discards any sort applied
         * earlier.
         */
        public void filter(String text) {
            if (text.isEmpty()) {
                setDisplayItems(items);
                notifyDataSetChanged();
                return;
            }
            displayItems.clear();
            for (Json item : items) {
                if (item.getString(P.name).toLowerCase().contains(text))
                    displayItems.add(item);
            }

            notifyDataSetChanged();
        }

        /**
         * Always rebuilds from all of items, so an active search filter is lost. "1" puts status 1
         * before 0 and "2" does the reverse; products with any other status are left out of both.
         * "3" and "4" insert by price, and any other code leaves the list unchanged.
         */
        public void sort(String type){
            if (type.equals("1")){
                displayItems.clear();
                for (Json item : items) {
                    if (item.getInt(P.availability_status) == 1)
                        displayItems.add(item);
                }
                for (Json item : items) {
                    if (item.getInt(P.availability_status) == 0)
                        displayItems.add(item);
                }
                notifyDataSetChanged();
            } else if (type.equals("2")){
                displayItems.clear();
                for (Json item : items) {
                    if (item.getInt(P.availability_status) == 0)
                        displayItems.add(item);
                }
                for (Json item : items) {
                    if (item.getInt(P.availability_status) == 1)
                        displayItems.add(item);
                }
                notifyDataSetChanged();
            } else if (type.equals("3")){
                displayItems.clear();
                // This is an insertion sort. Each product goes before the first shown product with
                // a higher price, so equal prices keep server order. For prices 5, 3, 5 it builds
                // [5], then [3,5], then [3,5,5].
                for (Json item : items) {
                    int index = 0;
                    boolean found = false;
                    for (int j = 0; j < displayItems.size(); j++) {
                        if (displayItems.get(j).getDouble(P.price) > item.getDouble(P.price)){
                            index = j;
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        displayItems.add(index, item);
                    else
                        displayItems.add(item);
                }
                notifyDataSetChanged();
            } else if (type.equals("4")){
                displayItems.clear();
                // This is the mirror of the ascending case: insert before the first lower price.
                // For prices 5, 3, 5 it builds [5], then [5,3], then [5,5,3].
                for (Json item : items) {
                    int index = 0;
                    boolean found = false;
                    for (int j = 0; j < displayItems.size(); j++) {
                        if (displayItems.get(j).getDouble(P.price) < item.getDouble(P.price)){
                            index = j;
                            found = true;
                            break;
                        }
                    }
                    if (found)
                        displayItems.add(index, item);
                    else
                        displayItems.add(item);
                }
                notifyDataSetChanged();
            }

        }

        @Override
        public int getCount() {
            return displayItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Rows are recycled, so every field is set again here, because convertView may still show
         * another product.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(ProductAvailabilityActivity.this).inflate(R.layout.list_item_availability, parent, false);
            }
            Json product = displayItems.get(position);

            v.findViewById(R.id.productStatus).setBackgroundResource(product.getInt(P.availability_status) == 1 ? R.drawable.dot_green : R.drawable.dot_red);

            // The checkbox follows membership in selectedItems, so a recycled row does not keep
            // another product's check.
            if (selectedItems.isEmpty()) {
                ((CheckBox) v.findViewById(R.id.checkboxProduct)).setChecked(false);
            } else {
                // select products
                for (String s : selectedItems) {
                    if (selectedItems.contains(product.getString(isBranchAllocated == 1 ? P.epl_id : P.product_id)))
                        ((CheckBox) v.findViewById(R.id.checkboxProduct)).setChecked(true);
                    else
                        ((CheckBox) v.findViewById(R.id.checkboxProduct)).setChecked(false);
                }
            }

            ((TextView) v.findViewById(R.id.productName)).setText(product.getString(P.name));
            ((TextView) v.findViewById(R.id.productPrice)).setText(product.getString(P.price) + " " + getString(R.string.kd));

            // The product stored in the tag is what onClick reads to build the update id.
            v.findViewById(R.id.btnChangeStatus).setTag(product);
            v.findViewById(R.id.btnChangeStatus).setOnClickListener(ProductAvailabilityActivity.this);

            v.findViewById(R.id.checkboxProduct).setTag(product);
            v.findViewById(R.id.checkboxProduct).setOnClickListener(ProductAvailabilityActivity.this);

            // Add-on rows are reused as well. All are hidden, the first n are shown and refilled,
            // and missing rows are inflated. Extra rows from a longer earlier product stay hidden.
            final LinearLayout listChildren = v.findViewById(R.id.listChildren);
            listChildren.setVisibility(View.GONE);
            for (int i = 0; i < listChildren.getChildCount(); i++)
                listChildren.getChildAt(i).setVisibility(View.GONE);
            JsonList children = product.getJsonList(P.add_ons_list);
            // The expand icon appears only for products that have add-ons.
            v.findViewById(R.id.btnChangeStatusIcon).setVisibility(!children.isEmpty() ? View.VISIBLE : View.GONE);
            if (!children.isEmpty()) {
                v.findViewById(R.id.btnProduct).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the product toggles its add-on list. The list starts hidden each
                        // time the row is bound.
                        listChildren.setVisibility(listChildren.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                    }
                });
            }
            for (int i = 0; i < children.size(); i++) {
                Json child = children.get(i);
                if (i < listChildren.getChildCount()) {
                    listChildren.getChildAt(i).setVisibility(View.VISIBLE);
                    ((TextView) listChildren.getChildAt(i).findViewById(R.id.productChildName)).setText(child.getString(P.name));
                    listChildren.getChildAt(i).findViewById(R.id.btnChild).setTag(child);
                    listChildren.getChildAt(i).findViewById(R.id.btnChild).setOnClickListener(ProductAvailabilityActivity.this);
                } else {
                    // Inflated with no parent, then added to listChildren so that later bindings
                    // can reuse it.
                    View childItem = LayoutInflater.from(ProductAvailabilityActivity.this).inflate(R.layout.list_item_child, null, false);
                    ((TextView) childItem.findViewById(R.id.productChildName)).setText(child.getString(P.name));
                    childItem.findViewById(R.id.btnChild).setTag(child);
                    childItem.findViewById(R.id.btnChild).setOnClickListener(ProductAvailabilityActivity.this);
                    listChildren.addView(childItem);
                }
            }
            return v;
        }
    }





    /* MY CLICKS */

    public void onBackPressed(View view) {
        finishActivity();
    }

    public void onChangeBranchPressed(View view) {
        // With one branch or none there is nothing to switch to, so the dialog is not opened.
        if (branches.size() > 1)
            new SwitchBranchDialog(this, branches, new SwitchBranchDialog.OnBranchChangeListener() {
                @Override
                public void onBranchChanged(Json branch) {
                    // branchId is set before reload so that the new request fetches this branch's
                    // products.
                    branchId = branch.getString(P.id);
                    ((TextView) findViewById(R.id.navTitle)).setText(branch.getString(P.value));
                    findViewById(R.id.storeStatus).setBackgroundResource(branch.getInt(P.status) == 1 ? R.drawable.dot_green : R.drawable.dot_red);
                    reload();
                }
            }).show();
    }

    public void onSearchPressed(View view) {
        // Toggles the search box.
        findViewById(R.id.searchBox).setVisibility(findViewById(R.id.searchBox).getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (findViewById(R.id.searchBox).getVisibility() == View.GONE) {
            // Closing search restores the full list, but the text typed in inputSearch is not
            // cleared.
            adapter.setDisplayItems(items);
            adapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.searchBox).requestFocus();
        }
    }

    public void onEyePressed(View view) {
        if (selectedItems.isEmpty()) {
          H.showMessage(this, getString(R.string.please_select_products));
        } else {
            AvailabilityStatusDialog dialog = new AvailabilityStatusDialog(this, new AvailabilityStatusDialog.OnAvailabilityStatusChangeListener() {
                @Override
                public void onStatusChanged(String status) {
                    // The empty id tells updateAvailabilityStatus to send every id in
                    // selectedItems.
                    updateAvailabilityStatus("", status, false);
                }
            });
            dialog.show();
        }
    }

    public void onStoreOption(View view) {
        BranchStatusDialog dialog = new BranchStatusDialog(this, new BranchStatusDialog.OnAvailabilityStatusChangeListener() {
            @Override
            public void onStatusChanged(String status) {
                // The chosen status applies to the current branchId.
                updateStoreStatus(status);
            }
        });
        dialog.show();
    }

    public void onFilterPressed(View view) {

        ProductSortingDialog dialog = new ProductSortingDialog(this, new ProductSortingDialog.OnSortingStatusChangeListener() {
            @Override
            public void onStatusChanged(String type) {
                // The sort codes come from ProductSortingDialog. The filled icon marks that a sort
                // is active until reload resets it.
                adapter.sort(type);
                ((ImageView)findViewById(R.id.btnFilter)).setImageResource(R.drawable.icon_filter_filled);
            }
        });
        dialog.show();
    }
}
