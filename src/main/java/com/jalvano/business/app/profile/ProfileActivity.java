package com.jalvano.business.app.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.adoisstudio.helper.Api;
import com.adoisstudio.helper.H;
import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.LoadingDialog;
import com.adoisstudio.helper.MessageBox;
import com.jalvano.business.App;
import com.jalvano.business.R;
import com.jalvano.business.app.HomeActivity;
import com.jalvano.business.app.home.tour.TourActivity;
import com.jalvano.business.app.profile.user.UsersActivity;
import com.jalvano.business.auth.LanguageActivity;
import com.jalvano.business.auth.SliderActivity;
import com.jalvano.business.common.MyBaseActivity;
import com.jalvano.business.common.P;
import com.jalvano.business.common.S;
import com.squareup.picasso.Picasso;

/**
 * The profile screen, opened from the home dashboard. It shows the user, the business and the
 * profile status, loads the profile sections into the session keys that ShowDetailActivity and
 * EditDetailActivity read, and leads to users, invoice settings, fingerprint, help, terms, the tour
 * and the accounts (switch, add, log out).
 */
public class ProfileActivity extends MyBaseActivity implements Api.OnAllApiEventListener, SwitchAccountsDialog.OnAccountChangeListener {

    /**
     * Profile status of the account on screen: 3 active, 2 under review, anything else inactive.
     * EditDetailActivity asks before changing an active profile.
     */
    public static int profileStatus = 0;

    private static final int REQUEST_SECTION = 100;

    /**
     * What the mode argument of SwitchAccountsDialog is for a plain switch: neither LOGOUT nor
     * SWITCH_ACCOUNT, so the tapped account just becomes the default.
     */
    private static final int SWITCH = 0;

    /**
     * Keys of the sections in the profile answer, the session keys they are kept under, and the
     * rows that open them. The three arrays go together by index.
     */
    private final String[] sectionKeys = {P.personal_detail, P.business_detail, P.bank_detail, P.kyc_detail,
            P.contact_details, P.commission_details, P.notification_details, P.change_password};
    private final String[] sessionKeys = {P.data_personal_detail, P.data_business_detail, P.data_bank_detail, P.data_kyc_details,
            P.data_contact_details, P.data_commission_details, P.data_notification_details, P.data_change_password};
    private final int[] sectionRows = {R.id.rowPersonal, R.id.rowBusiness, R.id.rowBank, R.id.rowKyc,
            R.id.rowContact, R.id.rowCommission, R.id.rowNotificationSettings, R.id.rowChangePassword};

    private LoadingDialog loadingDialog;
    /**
     * vendor_business_id of the account this screen was opened for. Another one on return (after
     * add account, which makes the new account the default) means the account changed.
     */
    private String openedBusinessId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        loadingDialog = new LoadingDialog(this, false);
        openedBusinessId = App.session.getString(P.vendor_business_id);

        Json user = App.session.getJson(P.user_data);
        ((TextView) findViewById(R.id.name)).setText(user.getString(P.first_name) + " " + user.getString(P.last_name));
        ((TextView) findViewById(R.id.business)).setText(user.getString(P.vendor_name));
        ImageView profilePic = findViewById(R.id.profilePic);
        // Picasso refuses an empty address, so a missing photo shows the default logo.
        try {
            Picasso.get().load(user.getString(P.profile_image)).placeholder(R.drawable.default_logo).error(R.drawable.default_logo).into(profilePic);
        } catch (Exception ignored) {
            profilePic.setImageResource(R.drawable.default_logo);
        }

        // The login status shows until the server answers with the current one.
        profileStatus = user.getInt(P.profile_status);
        showStatus();

        // Admins have every right, so only normal users without the invite right lose this row.
        findViewById(R.id.rowUsers).setVisibility(S.hasAccess(S.ACCESS_INVITE_USER) ? View.VISIBLE : View.GONE);

        // Section rows appear only once the server has sent their section.
        for (int row : sectionRows)
            findViewById(row).setVisibility(View.GONE);

        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adding an account logs it in as the default one, so the whole app restarts on it.
        if (!App.session.getString(P.token).isEmpty() && !openedBusinessId.equals(App.session.getString(P.vendor_business_id)))
            openHome();
    }

    private void showStatus() {
        TextView status = findViewById(R.id.profileStatus);
        if (profileStatus == 3) {
            status.setText(getString(R.string.active));
            status.setTextColor(ContextCompat.getColor(this, R.color.green));
        } else if (profileStatus == 2) {
            status.setText(getString(R.string.under_review));
            status.setTextColor(ContextCompat.getColor(this, R.color.yellow));
        } else {
            status.setText(getString(R.string.inactive));
            status.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * Asks the server for the profile status and the sections.
     */
    private void load() {
        Json request = S.getRequest();
        request.addString(P.user_id, App.session.getString(P.user_id));
        request.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));

        Api.newApi(this, S.url_profile)
                .addJson(request)
                .onAllEvent(this)
                .run("Profile");
    }

    @Override
    public void onLoading(boolean isLoading) {
        loadingDialog.setVisibility(isLoading);
    }

    /**
     * Each section of data is kept in the session under its data_ key. A section the server did
     * not send is stored empty and its row hidden, so no other account's copy stays behind.
     */
    @Override
    public void onSuccess(Json json) {
        if (!json.getBoolean(P.status)) {
            H.showMessage(this, json.getString(P.message));
            return;
        }

        Json data = json.getJson(P.data);
        if (data.has(P.profile_status))
            profileStatus = data.getInt(P.profile_status);
        showStatus();

        for (int i = 0; i < sectionKeys.length; i++) {
            boolean has = data.has(sectionKeys[i]);
            App.session.addJson(sessionKeys[i], has ? data.getJson(sectionKeys[i]) : new Json());
            findViewById(sectionRows[i]).setVisibility(has ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onError() {
        MessageBox.showOkDialog(this, getString(R.string.failed), getString(R.string.errNetwork));
    }

    /**
     * Opens a section. The section itself may carry the extras its screens need (title, url,
     * is_api, warn, can_edit, hide_blank, from_bank_details, for_commission); the values given here
     * are used for the ones it lacks. Read-only sections open in ShowDetailActivity, whose edit
     * button hands the same extras to EditDetailActivity.
     */
    private void openSection(Class<?> screen, String sessionKey, int title, String url, boolean isApi, boolean warn) {
        Json section = App.session.getJson(sessionKey);
        boolean bank = sessionKey.equals(P.data_bank_detail);
        boolean commission = sessionKey.equals(P.data_commission_details);
        // A section the user may not change is only shown, even where the editor would open.
        if (section.has(P.can_edit) && !section.getBoolean(P.can_edit))
            screen = ShowDetailActivity.class;
        openActivity(new Intent(this, screen)
                .putExtra(P.data, sessionKey)
                .putExtra(P.title, section.getString(P.title).isEmpty() ? getString(title) : section.getString(P.title))
                .putExtra(P.url, section.getString(P.url).isEmpty() ? url : section.getString(P.url))
                .putExtra(P.is_api, section.has(P.is_api) ? section.getBoolean(P.is_api) : isApi)
                .putExtra(P.warn, section.has(P.warn) ? section.getBoolean(P.warn) : warn)
                .putExtra(P.can_edit, section.has(P.can_edit) ? section.getBoolean(P.can_edit) : !commission)
                .putExtra(P.hide_blank, !section.has(P.hide_blank) || section.getBoolean(P.hide_blank))
                .putExtra(P.from_bank_details, section.has(P.from_bank_details) ? section.getBoolean(P.from_bank_details) : bank)
                .putExtra(P.for_commission, section.has(P.for_commission) ? section.getBoolean(P.for_commission) : commission),
                REQUEST_SECTION);
    }

    public void onPersonalDetails(View view) {
        // Holds the profile photo, so by default it goes as a multipart form.
        openSection(ShowDetailActivity.class, P.data_personal_detail, R.string.profile_personal_details, S.url_update_personal_detail, false, true);
    }

    public void onBusinessDetails(View view) {
        openSection(ShowDetailActivity.class, P.data_business_detail, R.string.profile_business_details, S.url_update_business_detail, false, true);
    }

    public void onBankDetails(View view) {
        openSection(ShowDetailActivity.class, P.data_bank_detail, R.string.profile_bank_details, S.url_save_bank_details, true, true);
    }

    public void onKycDetails(View view) {
        // Documents are images, so by default they go as a multipart form.
        openSection(ShowDetailActivity.class, P.data_kyc_details, R.string.profile_kyc_details, S.url_update_kyc_details, false, true);
    }

    public void onContactDetails(View view) {
        openSection(ShowDetailActivity.class, P.data_contact_details, R.string.profile_contact_details, S.url_update_contact_details, true, false);
    }

    public void onCommissionDetails(View view) {
        openSection(ShowDetailActivity.class, P.data_commission_details, R.string.profile_commission_details, "", false, false);
    }

    /**
     * Settings, not details: opened straight in the editor.
     */
    public void onNotificationSettings(View view) {
        openSection(EditDetailActivity.class, P.data_notification_details, R.string.profile_notification_settings, S.url_update_notification, true, false);
    }

    public void onChangePassword(View view) {
        openSection(EditDetailActivity.class, P.data_change_password, R.string.profile_change_password, S.url_change_password, true, false);
    }

    public void onUsers(View view) {
        openActivity(new Intent(this, UsersActivity.class));
    }

    public void onInvoiceSettings(View view) {
        openActivity(new Intent(this, InvoiceSettingsActivity.class));
    }

    public void onFingerprint(View view) {
        openActivity(new Intent(this, FingerPrintActivity.class));
    }

    public void onHelp(View view) {
        openActivity(new Intent(this, HelpActivity.class));
    }

    public void onTerms(View view) {
        openActivity(new Intent(this, TNCActivity.class));
    }

    public void onTour(View view) {
        openActivity(new Intent(this, TourActivity.class).putExtra(P.from_profile, true));
    }

    public void onSwitchAccount(View view) {
        new SwitchAccountsDialog(this, SWITCH, this).show();
    }

    public void onAddAccount(View view) {
        openActivity(new Intent(this, SliderActivity.class).putExtra(P.from_add_account, true));
    }

    /**
     * With other accounts logged in, the user picks the one to go on with and the current one is
     * logged out. The last account asks first, then leaves for the language screen.
     */
    public void onLogout(View view) {
        if (hasOtherAccounts()) {
            H.showMessage(this, getString(R.string.profile_choose_account_to_continue));
            new SwitchAccountsDialog(this, SwitchAccountsDialog.LOGOUT, this).show();
            return;
        }

        MessageBox.showYesNoDialog(this, getString(R.string.are_u_sure), getString(R.string.profile_logout_message),
                getString(R.string.yes), getString(R.string.no), new MessageBox.OnYesNoListener() {
                    @Override
                    public void onYesNo(boolean yes) {
                        if (yes)
                            logoutLast();
                    }
                });
    }

    private boolean hasOtherAccounts() {
        for (Json j : App.session.getJsonList(P.logged_accounts))
            if (!j.getString(P.vendor_business_id).equals(App.session.getString(P.vendor_business_id)))
                return true;
        return false;
    }

    private void logoutLast() {
        Json current = new Json();
        current.addString(P.vendor_business_id, App.session.getString(P.vendor_business_id));
        S.removeAccount(current);

        // An empty token sends the splash to the language screen next time too.
        App.session.addString(P.token, "");
        App.session.addString(P.vendor_business_id, "");
        App.session.addString(P.user_id, "");
        App.session.addJson(P.user_data, new Json());
        profileStatus = 0;

        startActivity(new Intent(this, LanguageActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    /**
     * Called by the dialog in LOGOUT mode with the account to go on with.
     */
    @Override
    public void onAccountSelected(Json account, Json activeAccount) {
        S.removeAccount(activeAccount);
        S.setDefaultAccount(account);
        openHome();
    }

    /**
     * Called by the dialog after a plain switch; the new default account starts from home.
     */
    @Override
    public void onAccountChanged() {
        openHome();
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A saved section may change the profile status, so everything is asked for again.
        if (requestCode == REQUEST_SECTION && resultCode == RESULT_OK)
            load();
    }

    public void onBack(View view) {
        onBackPressed();
    }
}
