/*
 * Shows a bottom-anchored sheet listing add-ons, each row with a status dot, name, price, a
 * checkbox and a per-row status button. Checking rows collects their ids in selectedItems. The eye
 * button starts a bulk change over those ids, and a row button starts a change for that one id;
 * both open AvailabilityStatusDialog and then call updateAvailabilityStatus. On server success,
 * updateList rewrites the status inside the shared addons list, setupList rebuilds every row, and
 * the owner's listener is told to reload.
 */
package com.jalvano.business.app.home.availability;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.adoisstudio.helper.LoadingDialog;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;

import java.util.ArrayList;

import org.json.JSONArray;

public class AddOnProductDialog extends Dialog implements View.OnClickListener {

    /**
     * Fired only after the server accepts a status change, so the owner can refresh its own views.
     */
    public interface OnAddOnChangeListener {
        void onChanged();
    }

    private OnAddOnChangeListener listener;
    private LoadingDialog loadingDialog;
    private LinearLayout list;

    /**
     * The constructor keeps the caller's JsonList reference, so status edits made by updateList
     * are visible to the caller too.
     */
    private JsonList addons = new JsonList();
    /**
     * Outlives row rebuilds: setupList reads it to re-check boxes, and a bulk request sends every
     * id in it.
     */
    private ArrayList<String> selectedItems = new ArrayList<>();
    /**
     * Sent as a string, so 1 becomes "1" in the request.
     */
    private int isBranchAllocated = 0;
    private String branchId = "";

    /**
     * setupList must run after setContentView, because it looks up R.id.list inside the inflated
     * layout.
     */
    public AddOnProductDialog(Context context, String name, JsonList addons, int isBranchAllocated, String branchId, OnAddOnChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.addons = addons;
        this.isBranchAllocated = isBranchAllocated;
        this.branchId = branchId;
        this.listener = listener;
        this.loadingDialog = new LoadingDialog(context, false);

        setCancelable(true);
        setContentView(R.layout.dialog_addons);
        ((TextView) findViewById(R.id.textAddonName)).setText(name);
        findViewById(R.id.btnEye).setOnClickListener(this);

        setupList();

        // The window is sized after the content is set, giving a full-width sheet pinned to the
        // bottom.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Clears and re-inflates every row, so it can be called again after each status update without
     * duplicating rows.
     */
    private void setupList() {
        list = findViewById(R.id.list);
        list.removeAllViews();
        View lastLine = null;
        // Rows are rebuilt from scratch, so each checkbox state is restored from selectedItems
        // rather than kept from the old view.
        for (final Json addon : addons) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_addon, null, false);

            // APPLY SELECTION
            if (selectedItems.isEmpty()) {
                ((CheckBox) view.findViewById(R.id.checkboxAddon)).setChecked(false);
            } else {
                for (String id : selectedItems) {
                    if (selectedItems.contains(addon.getString(P.adons_id))) {                                                  // WHEN CHECKED
                        ((CheckBox) view.findViewById(R.id.checkboxAddon)).setChecked(true);
                    } else {
                        ((CheckBox) view.findViewById(R.id.checkboxAddon)).setChecked(false);
                    }
                }
            }

            // Only availability_status 1 gives a green dot; 0 and the timed codes 2 to 5 all show
            // red.
            view.findViewById(R.id.productStatus).setBackgroundResource(addon.getInt(P.availability_status) == 1 ? R.drawable.dot_green : R.drawable.dot_red);
            ((TextView) view.findViewById(R.id.addonName)).setText(addon.getString(P.name));
            ((TextView) view.findViewById(R.id.addonPrice)).setText(S.formatKD(addon.getString(P.price)));
            // The row's Json travels as the view tag, so onClick can read the id without searching
            // the list.
            view.findViewById(R.id.btnChangeStatus).setTag(addon);
            view.findViewById(R.id.btnChangeStatus).setOnClickListener(this);
            view.findViewById(R.id.checkboxAddon).setTag(addon);
            view.findViewById(R.id.checkboxAddon).setOnClickListener(this);

            // Keeps the divider of the latest row; after the loop only the final row's divider is
            // hidden. With no add-ons it stays null and nothing is hidden.
            lastLine = view.findViewById(R.id.line);
            list.addView(view);
        }

        if (lastLine != null) {
            lastLine.setVisibility(View.GONE);
        }
    }

    /**
     * An empty addonId means a bulk change applied to every id in selectedItems.
     */
    private void updateList(String addonId, String status) {
        // For a single id only the first matching add-on is changed. Status "1" is stored as "1"
        // and every other code as "0", so "3" is stored as "0".
        if (!addonId.isEmpty()) {
            for (Json item : addons) {
                if (item.getString(P.adons_id).equals(addonId)) {
                    item.addString(P.availability_status, status.equals("1") ? "1" : "0");
                    break;
                }
            }
        } else {
            // Bulk case: every add-on whose id appears in selectedItems gets the new status.
            for (Json item : addons) {
                for (String selectedId : selectedItems) {
                    if (item.getString(P.adons_id).equals(selectedId)) {
                        item.addString(P.availability_status, status.equals("1") ? "1" : "0");
                    }
                }
            }
        }

        // The dots are redrawn from the edited addons list.
        setupList();
    }

    @Override
    public void onClick(View v) {
        // A bulk change needs at least one checked row; otherwise a message is shown and no status
        // dialog opens.
        if (v.getId() == R.id.btnEye) {
            if (selectedItems.isEmpty()) {
                H.showMessage(getContext(), getContext().getString(R.string.please_select_products));
                return;
            }

            AvailabilityStatusDialog dialog = new AvailabilityStatusDialog(getContext(), new AvailabilityStatusDialog.OnAvailabilityStatusChangeListener() {
                @Override
                public void onStatusChanged(String status) {
                    // The empty id marks the bulk path through updateAvailabilityStatus and
                    // updateList.
                    updateAvailabilityStatus("", status);
                }
            });
            dialog.show();
        } else if (v.getId() == R.id.btnChangeStatus) {
            Json addon = (Json) v.getTag();
            addon.exploreSelf();
            if (addon == null) {
                return;
            }

            showOptionDialog(addon.getString(P.adons_id));
        } else if (v.getId() == R.id.checkboxAddon) {
            Json addon = (Json) v.getTag();
            // By the time onClick runs, the CheckBox has already toggled, so isChecked is the new
            // state.
            if (((CheckBox) v).isChecked()) {
                selectedItems.add(addon.getString(P.adons_id));
            } else {
                for (int i = 0; i <= selectedItems.size(); i++) {
                    selectedItems.remove(addon.getString(P.adons_id));
                }
            }
            Log.e("Select ADDON IDS", selectedItems.toString());
        }
    }

    private void showOptionDialog(String addonId) {
        AvailabilityStatusDialog dialog = new AvailabilityStatusDialog(getContext(), new AvailabilityStatusDialog.OnAvailabilityStatusChangeListener() {
            @Override
            public void onStatusChanged(String status) {
                updateAvailabilityStatus(addonId, status);
            }
        });
        dialog.show();
    }

    /**
     * Builds one request for both paths. The product and epl arrays are always sent empty, and
     * only the add-on ids are filled.
     */
    private void updateAvailabilityStatus(final String addonId, final String status) {
        Json json = S.getRequest();
        json.addString(P.user_id, App.session.getString(P.user_id));
        json.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        json.addString(P.is_branch_allocated, isBranchAllocated + "");
        json.addString(P.branch_id, branchId);
        JSONArray productIds = new JSONArray();
        JSONArray eplIds = new JSONArray();
        JSONArray addonIds = new JSONArray();
        // Empty id means all selected ids; with selectedItems [a, b] the request carries ["a",
        // "b"].
        if (addonId.isEmpty()) {
            for (String id : selectedItems) {
                addonIds.put(id);
            }
        } else {
            addonIds.put(addonId);
        }

        json.addJSONArray(P.product_id, productIds);
        json.addJSONArray(P.epl_id, eplIds);
        json.addJSONArray(P.adons_id, addonIds);
        json.addString(P.status, status);

        // The loading dialog follows the request's loading state, shown while it runs and hidden
        // when it ends.
        Api api = Api.newApi(getContext(), S.url_update_availability_status)
                .addJson(json)
                .onLoading(new Api.OnLoadingListener() {
                    @Override
                    public void onLoading(boolean isLoading) {
                        loadingDialog.setVisibility(isLoading);
                    }
                })
                .onSuccess(new Api.OnSuccessListener() {
                    @Override
                    public void onSuccess(Json response) {
                        // A false status shows the server message and leaves the local list and
                        // the listener untouched.
                        if (!response.getBoolean(P.status)) {
                            H.showMessage(getContext(), response.getString(P.message));
                            return;
                        }

                        // The local copy changes only after the server confirms. It reuses the
                        // same addonId, so the single or bulk edit matches what was sent.
                        updateList(addonId, status);
                        // The caller reloads its list, where the add-on also shows under other products.
                        listener.onChanged();
                    }
                });
        api.run("Update Addon Availability Status");
    }
}
