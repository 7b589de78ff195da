/*
 * Holds the app's shared client state and helpers as static members: the endpoint addresses, all
 * built from url_main; the per-account limits the dashboard fills in; and the session-backed
 * account list. Requests start from getRequest or getHeaders, which read the current token from
 * App.session. setDefaultAccount changes that token, so it has to run before the calls meant for
 * the new account. The amount helpers all go through one parse and one three-decimal format, so
 * every screen shows money the same way.
 */
package com.jalvano.business.common;

import android.view.View;
import android.view.Window;

import com.adoisstudio.helper.Json;
import com.adoisstudio.helper.JsonList;
import com.jalvano.business.App;

import org.json.JSONArray;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import okhttp3.Response;

/**
 * Server addresses, the request every call starts from, the logged accounts, and the amount, month
 * and access helpers that the screens share.
 */
public class S {
    /**
     * The one setting for the server's address. It points at the stand-in backend on this machine
     * (stubs/server, port 8089).
     */
    public static String url_main = "http://localhost:8089/";
    /**
     * Each address below is joined once when the class loads, so assigning url_main or url later
     * does not change the url_* fields already built.
     */
    public static String url = url_main + "api/";

    /**
     * Token sent by the calls made before a login (sign-up checks and the sign-up form).
     */
    public static String token = "guest";

    /**
     * Codes that hasAccess checks against a normal user's access list.
     */
    public static final String ACCESS_INVITE_USER = "invite_user";
    public static final String ACCESS_REFUND_TRANSACTION = "refund_transaction";

    // Set from the dashboard answer (HomeFragment). 0 means no limit / the default expiry.
    public static double max_amount_limit = 0;
    /**
     * Like max_amount_limit, both are put back to 0 by setDefaultAccount when the account changes.
     */
    public static int minutes = 0;
    public static int enable_api = 0;

    public static String url_login = url + "auth/login";
    public static String url_verify_otp = url + "auth/verify-otp";
    public static String url_resend_otp = url + "auth/resend-otp";
    public static String url_set_password = url + "auth/set-password";
    public static String url_forgot_password = url + "auth/forgot-password";
    public static String url_validate_email = url + "auth/validate-email";
    public static String url_validate_business_email = url + "auth/validate-business-email";
    public static String url_bank_names = url + "auth/bank-names";
    public static String url_sign_up = url + "auth/sign-up";

    public static String url_dashboard = url + "home/dashboard";
    public static String url_all_bills = url + "bills/all";
    public static String url_received_bills = url + "bills/received";
    public static String url_sent_bills = url + "bills/sent";
    public static String url_send_bills = url + "bills/send";
    public static String url_resend_bill = url + "bills/resend";
    public static String url_delete_bill = url + "bills/delete";
    public static String url_refund_bill = url + "bills/refund";
    public static String url_download_receipt = url + "bills/receipt";
    public static String url_invoice_details = url + "bills/details";
    public static String url_push_arzan_records = url + "bills/arzan-refresh";
    public static String url_estore_order_cancel = url + "estore/order-cancel";
    public static String url_estore_order_status = url + "estore/order-status";
    public static String url_loan_records = url + "loans/records";

    public static String url_get_products = url + "products/list";
    public static String url_update_availability_status = url + "products/availability";
    public static String url_update_branch_status = url + "products/branch-status";

    public static String url_get_web_link = url + "weblink/list";
    public static String url_web_link_status = url + "weblink/status";
    public static String url_delete_web_link = url + "weblink/delete";
    public static String url_get_web_link_details = url + "weblink/details";
    public static String url_create_web_link = url + "weblink/create";
    public static String url_update_web_link = url + "weblink/update";
    public static String url_web_link_item_status = url + "weblink/item-status";
    public static String url_delete_web_link_item = url + "weblink/item-delete";
    public static String url_save_web_link_item = url + "weblink/item-save";
    public static String url_update_web_link_item = url + "weblink/item-update";

    public static String url_profile = url + "profile/sections";
    public static String url_save_bank_details = url + "profile/save-bank-details";
    public static String url_contact_detail = url + "profile/contact-details";
    public static String url_update_personal_detail = url + "profile/update-personal-details";
    public static String url_update_business_detail = url + "profile/update-business-details";
    public static String url_update_kyc_details = url + "profile/update-kyc-details";
    public static String url_update_contact_details = url + "profile/update-contact-details";
    public static String url_update_notification = url + "profile/update-notification";
    public static String url_change_password = url + "profile/change-password";

    public static String url_notification_list = url + "notification/list";
    public static String url_notification_seen = url + "notification/seen";
    public static String url_notification_mark_all_read = url + "notification/mark-all-read";

    public static String url_normal_users = url + "users/list";
    public static String url_block_user = url + "users/block";
    public static String url_delete_user = url + "users/delete";
    public static String url_access_list = url + "users/access-list";
    public static String url_create_user = url + "users/create";
    public static String url_update_user_access = url + "users/update-access";
    public static String url_update_user_branch = url + "users/update-branch";

    private static final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static final String[] MONTHS_AR = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو", "يوليو", "اغسطس", "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"};

    /**
     * A new request on each call: the session token, this device, the app language and the device type.
     */
    public static Json getRequest() {
        // A new object each call, so a caller can add its own fields without them leaking into
        // another request.
        Json json = new Json();
        json.addString(P.token, App.session.getString(P.token));
        json.addString(P.device_code, App.device_id);
        json.addString(P.lang, App.getInstance().getLang());
        json.addString(P.device_type, "android");
        return json;
    }

    /**
     * The logged-in token, or the guest token before a login.
     */
    public static String getToken() {
        String sessionToken = App.session.getString(P.token);
        // An empty session token means nobody is logged in, so the pre-login guest token is used
        // instead.
        return sessionToken.isEmpty() ? token : sessionToken;
    }

    public static Json getHeaders() {
        Json json = new Json();
        // Gives a header of the form "Bearer <token>", built from getToken, so it carries the
        // guest token before a login.
        json.addString("Authorization", "Bearer " + getToken());
        return json;
    }

    public static void addAccount(Json account) {
        JsonList list = App.session.getJsonList(P.logged_accounts);
        JsonList kept = new JsonList();
        // Drops any saved entry for the same vendor_business_id and then appends the new one. Each
        // business is stored at most once and the latest login is last: adding B2 to [A, B1] gives
        // [A, B2].
        for (Json j : list)
            if (!j.getString(P.vendor_business_id).equals(account.getString(P.vendor_business_id)))
                kept.add(j);
        kept.add(account);
        App.session.addJsonList(P.logged_accounts, kept);
    }

    public static void removeAccount(Json account) {
        JsonList kept = new JsonList();
        // The same filter without the append; an account not in the list leaves it unchanged.
        for (Json j : App.session.getJsonList(P.logged_accounts))
            if (!j.getString(P.vendor_business_id).equals(account.getString(P.vendor_business_id)))
                kept.add(j);
        App.session.addJsonList(P.logged_accounts, kept);
    }

    /**
     * Makes the account the session's own; the dashboard sets the limits again for it.
     */
    public static void setDefaultAccount(Json account) {
        App.session.addString(P.token, account.getString(P.token));
        App.session.addString(P.vendor_business_id, account.getString(P.vendor_business_id));
        App.session.addString(P.user_id, account.getString(P.user_id));
        App.session.addJson(P.user_data, account.getJson(P.user_data));
        // Zeroed here so the old account's limits are not applied to the new one before its
        // dashboard answer arrives.
        max_amount_limit = 0;
        minutes = 0;
        enable_api = 0;
    }

    public static void updateRTL(Window window) {
        window.getDecorView().setLayoutDirection(App.getInstance().isLangArabic() ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
    }

    private static double parse(String amount) {
        try {
            // Accepts a comma as the decimal mark, so "12,5" gives 12.5. Text that does not parse,
            // including empty text, gives 0 instead of an exception.
            return Double.parseDouble(amount.trim().replace(",", "."));
        } catch (Exception e) {
            return 0;
        }
    }

    private static String threeDecimals(String amount) {
        // English symbols keep a point as the separator and Western digits whatever the app
        // language. The pattern forces three decimals and no grouping, so "7" gives "7.000" and
        // null gives "0.000".
        return new DecimalFormat("0.000", DecimalFormatSymbols.getInstance(Locale.ENGLISH)).format(parse(amount == null ? "" : amount));
    }

    public static String formatKD(String amount) {
        // The amount in three decimals, a space, then the kd string of the current language.
        return threeDecimals(amount) + " " + App.getInstance().getString(com.jalvano.business.R.string.kd);
    }

    /**
     * Whether a receipt download's answer is the PDF: a success whose body starts with "%PDF", not
     * an error status or the server's JSON error.
     */
    public static boolean isPdf(Response response, byte[] body) {
        // Only the first four bytes are compared, or fewer when the body is shorter, so a short or
        // empty body fails the test.
        return response.isSuccessful() && new String(body, 0, Math.min(body.length, 4)).equals("%PDF");
    }

    /**
     * The whole part of an amount (false) or its point and three decimals (true).
     */
    public static String getAmountText(String amount, boolean decimalPart) {
        String text = threeDecimals(amount);
        int dot = text.indexOf('.');
        // The pattern writes a point for every finite amount, which makes the split work: "1234.5"
        // becomes "1234.500", giving "1234" or ".500". The decimal part keeps its point.
        return decimalPart ? text.substring(dot) : text.substring(0, dot);
    }

    /**
     * In Arabic, the English month names in a date become Arabic ones; other text stays.
     */
    public static String getMonthName(String text) {
        // Null becomes empty text in every language; outside Arabic the text is returned
        // untouched.
        if (text == null || !App.getInstance().isLangArabic()) return text == null ? "" : text;
        for (int i = 0; i < MONTHS.length; i++)
            text = text.replaceAll(MONTHS[i] + "[a-z]*", MONTHS_AR[i]);
        return text;
    }

    public static String formatNull(String text) {
        // The literal text "null" counts as empty, the same as a real null.
        return text == null || text.equals("null") ? "" : text;
    }

    /**
     * Admins have every right; a normal user only those in their access list.
     */
    public static boolean hasAccess(String code) {
        Json user = App.session.getJson(P.user_data);
        // Any value other than 1 for is_normal_user is taken as an admin, which passes every check
        // without reading the access list.
        if (user.getInt(P.is_normal_user) != 1) return true;
        JSONArray access = user.getJsonArray(P.user_access);
        // An exact, case-sensitive match of the code against each entry of the user's access list.
        for (int i = 0; i < access.length(); i++)
            if (code.equals(access.optString(i))) return true;
        return false;
    }

    public static boolean isInvoiceSettingExist() {
        // Settings count as saved only when the stored object holds a non-empty user_id.
        return !App.session.getJson(P.invoice_settings).getString(P.user_id).isEmpty();
    }

    public static Json getInvoiceSetting() {
        return App.session.getJson(P.invoice_settings);
    }

    public static void addInvoiceSetting(Json json) {
        // Replaces any settings saved before.
        App.session.addJson(P.invoice_settings, json);
    }
}
