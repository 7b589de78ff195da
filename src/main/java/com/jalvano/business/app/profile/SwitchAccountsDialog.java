/*
 * Bottom-anchored dialog listing every logged-in account from App.session, marking the one whose
 * vendor_business_id equals the session's as active. Tapping another account dismisses the dialog
 * and acts according to the mode given to the constructor. LOGOUT reports the chosen and active
 * accounts to the listener. SWITCH_ACCOUNT removes the active account and then makes the chosen
 * one default. Any other mode only makes the chosen one default before notifying the listener.
 */
package com.jalvano.business.app.profile;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.squareup.picasso.Picasso;

public class SwitchAccountsDialog extends Dialog implements View.OnClickListener {

    private LinearLayout list;
    public static final int LOGOUT = 1;
    public static final int SWITCH_ACCOUNT = 2;
    private int mode = 0;
    /**
     * Stays an empty Json if no listed account matches the session's vendor_business_id.
     */
    private Json activeAccount = new Json();

    /**
     * onAccountSelected is called only in LOGOUT mode; onAccountChanged is called after the
     * default account has been changed in the other modes.
     */
    public interface OnAccountChangeListener {
        void onAccountSelected(Json account, Json activeAccount);

        void onAccountChanged();
    }

    private OnAccountChangeListener listener;

    public SwitchAccountsDialog(Context context, int mode, OnAccountChangeListener listener) {
        super(context, R.style.DialogSlideAnim);
        this.listener = listener;
        this.mode = mode;
        setCancelable(true);
        setContentView(R.layout.dialog_accounts);
        // Must follow setContentView, since setupList looks up the list container in that layout.
        setupList();
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


    }

    private void setupList() {
        list = findViewById(R.id.list);
        JsonList accounts = App.session.getJsonList(P.logged_accounts);
        View line = null;
        for (Json account : accounts) {

            View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_account, null, false);
            ImageView profilePic = view.findViewById(R.id.profilePic);
            try {
                // Picasso shows the default logo while loading and on failure; the catch covers a
                // load call that throws outright.
                Picasso.get().load(account.getJson(P.user_data).getString(P.profile_image)).placeholder(R.drawable.default_logo).error(R.drawable.default_logo).into(profilePic);
            } catch (Exception ignored) {
                profilePic.setImageResource(R.drawable.default_logo);
            }

            ((TextView) view.findViewById(R.id.vendor_name)).setText(account.getJson(P.user_data).getString(P.vendor_name));
            ((TextView) view.findViewById(R.id.user_name)).setText(
                    account.getJson(P.user_data).getString(P.first_name) + " " + account.getJson(P.user_data).getString(P.last_name)
            );
            ((TextView) view.findViewById(R.id.userType)).setText(account.getJson(P.user_data).getInt(P.is_normal_user) == 1 ? getContext().getString(R.string.normal) : getContext().getString(R.string.admin));
            // profile_status 3 is shown as active in green, 2 as under review in yellow, and any
            // other value as inactive in red.
            if (account.getJson(P.user_data).getInt(P.profile_status) == 3) {
                ((TextView) view.findViewById(R.id.status)).setText(getContext().getString(R.string.active));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(getContext(), R.color.green));
            } else if (account.getJson(P.user_data).getInt(P.profile_status) == 2) {
                ((TextView) view.findViewById(R.id.status)).setText(getContext().getString(R.string.under_review));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(getContext(), R.color.yellow));
            } else {
                ((TextView) view.findViewById(R.id.status)).setText(getContext().getString(R.string.inactive));
                ((TextView) view.findViewById(R.id.status)).setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            }

            // The active account's row gets the check mark and no click listener, so only other
            // accounts can be chosen; every row still carries its account in the tag.
            if (App.session.getString(P.vendor_business_id).equals(account.getString(P.vendor_business_id))) {
                view.findViewById(R.id.checkbox).setBackgroundResource(R.drawable.circle_blue);
                ((ImageView) view.findViewById(R.id.checkbox)).setImageResource(R.drawable.ic_checked);
                activeAccount = account;
            } else {
                view.findViewById(R.id.btnAccount).setOnClickListener(this);
            }
            view.findViewById(R.id.btnAccount).setTag(account);
            // Each pass overwrites this, so after the loop it points at the divider of the last
            // row added.
            line = view.findViewById(R.id.line);
            list.addView(view);
        }

        // hide the divider below the last account
        if (line != null)
            line.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        Json account = (Json) view.getTag();
        H.log("Account selected", account.toString());
        // Dismissed before the listener runs, so the listener works with the dialog already
        // closed.
        dismiss();
        if (mode == LOGOUT) {
            listener.onAccountSelected(account, activeAccount);
        } else if (mode == SWITCH_ACCOUNT) {
            // The active account is removed before the chosen one becomes default.
            S.removeAccount(activeAccount);
            S.setDefaultAccount(account);
            listener.onAccountChanged();
        } else {
            S.setDefaultAccount(account);
            listener.onAccountChanged();
        }
    }
}
