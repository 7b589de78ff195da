/*
 * Holds several hundred shared string keys as public static fields of one class, read elsewhere as
 * P.name; ImageViewerActivity, for one, reads its image address from the launching Intent under
 * P.url. No field is final, so each is an ordinary static variable set when the class loads, not a
 * compile-time constant. The class declares no methods and keeps no instance state, so it is used
 * only through its static fields.
 */
package com.jalvano.business.common;

/**
 * Because the fields lack final, the compiler cannot inline their values and they cannot appear as
 * case labels in a switch statement; code that branches on one of these keys must compare with
 * equals in an if chain. Any assignment to a field changes the key for every later reader in the
 * process.
 */
public class P {
    /**
     * In every field the string value repeats the field name exactly, character for character.
     * Renaming a field with a refactoring tool changes only the Java identifier, not the string,
     * so the two drift apart unless the literal is edited too. Because each value equals its name
     * and Java rejects a repeated field name, no two keys here share a string.
     */
    public static String bank_detail = "bank_detail";
    public static String kyc_detail = "kyc_detail";
    public static String business_detail = "business_detail";
    public static String contact_details = "contact_details";
    public static String commission_details = "commission_details";

    /**
     * The general keys below are lower-case snake_case words; the only exceptions in the class are
     * sectionName and inputType near the end.
     */
    public static String user = "user";
    public static String message = "message";
    public static String id = "id";
    public static String name = "name";
    public static String user_id = "user_id";
    public static String type = "type";
    /**
     * username, user_name, user_id and user are separate strings, so a value stored under one
     * cannot be read under another.
     */
    public static String username = "username";
    public static String token = "token";
    /**
     * ImageViewerActivity reads its image address with getIntent().getStringExtra(P.url) and
     * closes itself when that extra is missing or empty, so a launcher must put a non-empty string
     * under this exact key.
     */
    public static String url = "url";
    public static String user_name = "user_name";
    public static String status = "status";
    public static String url_data = "url_data";
    public static String image_uri = "image_uri";
    public static String amount = "amount";
    public static String unpaid_amount = "unpaid_amount";
    public static String payment_id = "payment_id";
    public static String payment_method = "payment_method";
    public static String fingerprint_enable = "fingerprint_enable";
    /**
     * first_name and last_name coexist with firstname and lastname further down. Each pair differs
     * only by the underscore, so these are four distinct keys and cannot stand in for one another.
     */
    public static String first_name = "first_name";
    public static String last_name = "last_name";
    public static String password = "password";
    public static String is_arabic = "is_arabic";
    public static String arabic_name = "arabic_name";
    public static String english_name = "english_name";
    public static String iban_type = "iban_type";
    public static String can_edit = "can_edit";
    public static String account_number = "account_number";
    public static String data = "data";
    public static String sub_type = "sub_type";
    public static String is_tnc_approved = "is_tnc_approved";
    /**
     * phone_number, mobile, mobile_number, phone, new_mobile and current_mobile are all different
     * strings. Treating them as interchangeable because they seem alike would break lookups, since
     * a key must equal the stored one exactly.
     */
    public static String phone_number = "phone_number";
    public static String mobile = "mobile";
    public static String email = "email";
    public static String device_code = "device_code";
    public static String item = "item";
    public static String firstname = "firstname";
    public static String lastname = "lastname";
    public static String gender = "gender";
    public static String country_id = "country_id";
    public static String vendor_name = "vendor_name";
    public static String address = "address";
    public static String logged_accounts = "logged_accounts";
    public static String mobile_number = "mobile_number";
    public static String auth_number = "auth_number";
    public static String verification_code = "verification_code";
    public static String title = "title";
    public static String description = "description";
    public static String invalid = "invalid";
    public static String parent_id = "parent_id";
    public static String latest_version = "latest_version";
    public static String business_name = "business_name";
    public static String business_email = "business_email";
    public static String business_phone = "business_phone";
    public static String business_type = "business_type";
    public static String instagram_account = "instagram_account";
    public static String facebook_account = "facebook_account";
    public static String website = "website";
    public static String twitter_account = "twitter_account";
    public static String category_name = "category_name";
    public static String current = "current";
    public static String credit = "credit";
    public static String debit = "debit";
    public static String duration = "duration";
    public static String total = "total";
    public static String code = "code";
    public static String adons_id = "adons_id";
    public static String value = "value";
    public static String price = "price";
    public static String select_value = "select_value";
    public static String sub_type_id = "sub_type_id";
    public static String branch_id = "branch_id";
    public static String profile_image = "profile_image";
    public static String active_on = "active_on";
    public static String status_color = "status_color";
    public static String category = "category";
    public static String bank_name = "bank_name";
    public static String personal_number = "personal_number";
    public static String civil_id = "civil_id";
    /**
     * Keys such as benificiary_name are matched exactly as written, so the value must stay letter
     * for letter as it is for every reader and writer that uses it.
     */
    public static String benificiary_name = "benificiary_name";
    public static String payment_date = "payment_date";

    /**
     * Blank lines between groups are layout only; the class has no nested types, so every key is
     * reached as P.name whatever group it sits in.
     */
    public static String new_background = "new_background";
    public static String lang = "lang";
    public static String end_date = "end_date";
    public static String category_id = "category_id";

    public static String total_amount = "total_amount";

    public static String quantity = "quantity";

    public static String product_id = "product_id";

    public static String image = "image";

    public static String vendor_id = "vendor_id";
    public static String time = "time";

    public static String country = "country";
    public static String personal_detail = "personal_detail";
    /**
     * Each data_ key is its plain counterpart with the prefix added, but not always letter for
     * letter. data_kyc_details pairs with kyc_detail, so these names cannot be built at run time
     * by prefixing a plain key. personal_detail, notification_details and change_password are the
     * unprefixed counterparts defined outside the opening group.
     */
    public static String data_personal_detail = "data_personal_detail";
    public static String data_bank_detail = "data_bank_detail";
    public static String data_kyc_details = "data_kyc_details";
    public static String data_business_detail = "data_business_detail";
    public static String data_contact_details = "data_contact_details";
    public static String data_commission_details = "data_commission_details";
    public static String data_notification_details = "data_notification_details";
    public static String data_change_password = "data_change_password";
    public static String settled_date = "settled_date";
    public static String payment_method_type = "payment_method_type";
    /**
     * credit_card_payment, debit_card_payment further down, is_credit_card, credit_enabled and
     * knet_enabled are separate keys, each matched by its full string.
     */
    public static String credit_card_payment = "credit_card_payment";
    public static String block_payment_message = "block_payment_message";
    public static String block_payment = "block_payment";
    public static String for_commission = "for_commission";
    public static String blocked_on = "blocked_on";
    public static String is_credit_card = "is_credit_card";

    public static String notification_details = "notification_details";
    public static String action = "action";
    public static String action_data = "action_data";
    /**
     * block_user_messaage pairs by position with block_user, as block_payment_message does with
     * block_payment. Only the latter message key ends in message, so code that derives one key
     * from the other by appending a fixed suffix would miss the first.
     */
    public static String block_user_messaage = "block_user_messaage";
    public static String block_user = "block_user";

    /**
     * fcm_token, device_id and device_type sit apart from device_code near the top and token;
     * these are five distinct keys.
     */
    public static String fcm_token = "fcm_token";
    public static String device_id = "device_id";
    public static String device_type = "device_type";

    public static String eng_status = "eng_status";

    public static String change_password = "change_password";

    public static String is_active = "is_active";
    public static String vendor = "vendor";
    public static String is_api = "is_api";
    public static String subricption_id = "subricption_id";
    public static String is_duplicate = "is_duplicate";
    public static String percent = "percent";
    public static String fixed = "fixed";
    public static String key = "key";

    public static String is_second_time = "is_second_time";
    public static String is_first_time = "is_first_time";

    public static String vendor_news = "vendor_news";
    public static String news_id = "news_id";
    public static String vendor_locations = "vendor_locations";

    public static String language = "language";
    public static String download_lang = "download_lang";

    /**
     * from_login and from_signup share the from_ prefix with from_add_account, from_bank_details,
     * from_kyc, from_notif and from_profile near the end, while the plain key from stands alone.
     * Nothing in this class links them, so each must be used by its full name.
     */
    public static String from_login = "from_login";
    public static String from_signup = "from_signup";
    public static String security_check = "security_check";
    public static String access = "access";
    public static String active = "active";

    public static String emi_amount = "emi_amount";

    /**
     * created_date, created_at and created_by are three distinct keys, even though two of them
     * differ only in their last word.
     */
    public static String created_date = "created_date";
    public static String current_total = "current_total";
    public static String days = "days";
    public static String last_total = "last_total";
    public static String created_by = "created_by";
    public static String is_see_all = "is_see_all";
    public static String enable_weblink = "enable_weblink";

    /**
     * item_name_eng and item_name_ar use the suffixes eng and ar, while english_name, arabic_name
     * and is_arabic spell the language out, so one naming pattern cannot produce the other.
     * MyBaseActivity picks its locale from the codes "ar" and "en" in its own constants, not from
     * these keys.
     */
    public static String item_name_eng = "item_name_eng";
    public static String item_name_ar = "item_name_ar";

    public static String key_name = "key_name";
    public static String key_title = "key_title";

    public static String redirect_to = "redirect_to";
    public static String hide_blank = "hide_blank";

    public static String user_access = "user_access";

    public static String card_image = "card_image";

    public static String user_data = "user_data";
    public static String invoice_settings = "invoice_settings";
    public static String print_type = "print_type";
    public static String placeholder = "placeholder";
    public static String enable_quantity = "enable_quantity";
    public static String availability_status = "availability_status";

    public static String weblink = "weblink";
    public static String new_mobile = "new_mobile";
    public static String current_mobile = "current_mobile";

    public static String result = "result";

    public static String change_phone = "change_phone";
    public static String country_list = "country_list";
    public static String options = "options";
    public static String thumb_image = "thumb_image";
    public static String child_elements = "child_elements";

    public static String filter_by_date = "filter_by_date";
    public static String product = "product";

    public static String created_at = "created_at";

    public static String vendor_image = "vendor_image";
    /**
     * sectionName and inputType are the only camel-case values in the class, so a lookup written
     * in snake_case, such as section_name, would not match them.
     */
    public static String sectionName = "sectionName";
    public static String field = "field";

    public static String index = "index";
    public static String from = "from";
    public static String inputType = "inputType";
    public static String last = "last";

    public static String promo_id = "promo_id";
    public static String api = "api";
    public static String enable_api = "enable_api";
    public static String knet_enabled = "knet_enabled";
    public static String credit_enabled = "credit_enabled";
    public static String push_to_arzan = "push_to_arzan";
    public static String print_lang = "print_lang";
    public static String edit_mode = "edit_mode";
    public static String is_branch_allocated = "is_branch_allocated";
    public static String branch_access = "branch_access";
    public static String branches = "branches";
    public static String vendor_type = "vendor_type";
    public static String vendor_plans = "vendor_plans";
    public static String can_expire = "can_expire";
    public static String debit_card_payment = "debit_card_payment";
    public static String invoice_lang = "invoice_lang";

    public static String profile_status = "profile_status";

    public static String ads_data = "ads_data";
    public static String splash_ads_data = "splash_ads_data";
    public static String share_link = "share_link";
    public static String share_message = "share_message";

    public static String to_be_deposited = "to_be_deposited";
    public static String today_transaction = "today_transaction";
    public static String month_transaction = "month_transaction";
    public static String service_charge = "service_charge";
    public static String max_amount_limit = "max_amount_limit";
    public static String service_charge_to = "service_charge_to";
    public static String signup_data = "signup_data";
    public static String invoice_number = "invoice_number";
    public static String graph = "graph";
    public static String news = "news";

    /**
     * month_income, month_refund and all_graph sit beside graph, today_income, today_transaction
     * and month_transaction; each is a separate key, so related figures are read one key at a
     * time.
     */
    public static String month_income = "month_income";
    public static String month_refund = "month_refund";
    public static String all_graph = "all_graph";

    public static String is_mobile_verified = "is_mobile_verified";

    public static String delivery_status = "delivery_status";
    public static String offer_text = "offer_text";

    public static String actual_amount = "actual_amount";
    public static String refunded_amount = "refunded_amount";
    public static String refunded_on = "refunded_on";
    public static String is_kyc_updated = "is_kyc_updated";

    public static String reminders = "reminders";
    public static String late_amount = "late_amount";

    /**
     * balance_amount and paid_amount join amount, unpaid_amount, total_amount, actual_amount,
     * refunded_amount, late_amount, settled_amount, emi_amount, commission_amount and
     * refund_requested_amount as separate keys, each matched exactly.
     */
    public static String balance_amount = "balance_amount";
    public static String paid_amount = "paid_amount";
    public static String seen = "seen";
    public static String has_profile_status = "has_profile_status";

    public static String delivery_fees = "delivery_fees";

    /**
     * link_expiry_on and link_expired_on differ only in expiry versus expired, and
     * link_expired_status is a third key, so the three are easy to confuse while remaining
     * distinct strings.
     */
    public static String link_expiry_on = "link_expiry_on";
    public static String link_expired_on = "link_expired_on";
    public static String link_expired_status = "link_expired_status";

    public static String estore = "estore";

    public static String plan_name = "plan_name";
    public static String plan_id = "plan_id";

    public static String all = "all";

    public static String warn = "warn";

    public static String service_type = "service_type";

    public static String vendor_quickpay = "vendor_quickpay";

    public static String vendor_promos = "vendor_promos";

    /**
     * promo, promo_id, promo_old_price, vendor_promos and selling_plan_promo are five independent
     * keys that share no lookup beyond their spelling.
     */
    public static String promo = "promo";
    public static String promo_old_price = "promo_old_price";

    public static String photo = "photo";
    public static String reference = "reference";

    public static String ads = "ads";
    public static String ads_clicked = "ads_clicked";

    public static String response_url = "response_url";

    public static String epl_id = "epl_id";

    public static String payapp = "payapp";

    public static String add_ons_item = "add_ons_item";
    public static String add_ons_list = "add_ons_list";

    /**
     * ad_click_content and ad_type use the singular ad_, while ads, ads_clicked, ads_data and
     * splash_ads_data use ads, so a prefix search on one form misses the other.
     */
    public static String ad_click_content = "ad_click_content";
    public static String ad_type = "ad_type";

    public static String show_guided_screen = "show_guided_screen";

    public static String new_data = "new_data";

    public static String selected = "selected";
    public static String deleted = "deleted";

    public static String minutes = "minutes";

    public static String commission_amount = "commission_amount";

    public static String web_link_name = "web_link_name";
    public static String web_link_id = "web_link_id";
    public static String web_link_item_id = "web_link_item_id";

    public static String vendor_video = "vendor_video";
    public static String video_url = "video_url";

    /**
     * The last block lists its keys in alphabetical order from branch to view_only, unlike the
     * groups above. A name added here that repeats any field elsewhere in the class fails to
     * compile.
     */
    public static String branch = "branch";
    public static String buffer_date = "buffer_date";
    public static String business_desc = "business_desc";
    public static String business_name_ar = "business_name_ar";
    public static String confirm_password = "confirm_password";
    public static String dont_show_tour = "dont_show_tour";
    public static String editable = "editable";
    public static String enable_estore = "enable_estore";
    public static String from_add_account = "from_add_account";
    public static String from_bank_details = "from_bank_details";
    public static String from_kyc = "from_kyc";
    public static String from_notif = "from_notif";
    public static String from_profile = "from_profile";
    public static String is_normal_user = "is_normal_user";
    public static String is_section = "is_section";
    public static String is_title_item = "is_title_item";
    public static String mandatory = "mandatory";
    public static String notification = "notification";
    public static String pending_notif_count = "pending_notif_count";
    public static String phone = "phone";
    public static String refund_requested_amount = "refund_requested_amount";
    public static String refund_requested_on = "refund_requested_on";
    public static String seen_at = "seen_at";
    public static String selling_plan_promo = "selling_plan_promo";
    public static String service_charge_applied_to = "service_charge_applied_to";
    public static String settled_amount = "settled_amount";
    public static String share_url = "share_url";
    public static String signing_as = "signing_as";
    public static String statistic = "statistic";
    public static String today_income = "today_income";
    public static String urls = "urls";
    public static String vendor_business_id = "vendor_business_id";
    /**
     * A new key follows the same rule as every field above: a public static String whose value is
     * exactly its field name.
     */
    public static String view_only = "view_only";

}
