package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in backend for tests and runs: bills and payments (api/bills/..., the refund requests, the
 * e-store order calls, the receipt PDFs, the printable invoice page, the Arzan push, the loan
 * records) and the customer's side of a bill (the payment link page /pay/ORDER and
 * {@link #pay(Backend.Store, String, String)}).
 * <p>
 * A bill is kept in the store's "bills" list with its own stamps ("yyyy-MM-dd HH:mm:ss") and a
 * {@code state}: sent, seen, collected, refund_requested, refunded, settled or cancelled (an unpaid
 * bill past its expiry reads as "expired"). {@link #row} turns it into the object the app reads.
 * service_type: 1 invoice (sent from the app), 2 web link, 3 e-store, 4 API (made by
 * {@link #newOrder}, e.g. from POST /dev/order).
 * <p>
 * Access keys of invited users (is_normal_user 1): "send_bill" to send, "refund_transaction" to
 * refund, "view_all_bills" to see the whole account's bills in the lists and the dashboard (else
 * only their own).
 */
public class BillRoutes {
    public static final String DISPLAY = "d MMM, yyyy H:mm";
    private static final String[] MONTHS = {"January", "February", "March", "April", "May", "June", "July",
            "August", "September", "October", "November", "December"};

    public static void register(Backend b) {
        String a = Backend.API;
        b.route(a + "bills/send", BillRoutes::send);
        b.route(a + "bills/all", r -> list(r, "all"));
        b.route(a + "bills/sent", r -> list(r, "sent"));
        b.route(a + "bills/received", r -> list(r, "received"));
        b.route(a + "bills/details", BillRoutes::details);
        b.route(a + "bills/resend", BillRoutes::resend);
        b.route(a + "bills/delete", BillRoutes::delete);
        b.route(a + "bills/refund", r -> refund(r, false));
        b.route(a + "weblink/refund-request", r -> refund(r, true));
        b.route(a + "estore/refund-request", r -> refund(r, true));
        b.route(a + "paymentgateway/refund-request", r -> refund(r, true));
        b.route(a + "bills/receipt", BillRoutes::receipt);
        b.route(a + "weblink/get-order-details-pdf", BillRoutes::receipt);
        b.route(a + "estore/get-order-details-pdf", BillRoutes::receipt);
        b.route(a + "bills/arzan-refresh", BillRoutes::arzan);
        b.route(a + "estore/order-status", BillRoutes::orderStatus);
        b.route(a + "estore/order-cancel", BillRoutes::orderCancel);
        b.route(a + "loans/records", BillRoutes::loanRecords);
        b.route("forms/invoice", BillRoutes::invoicePage);
        b.routePrefix("pay", BillRoutes::payPage);
    }

    private static String t(Backend.Request r, String eng, String arabic) {
        return r.arabic() ? arabic : eng;
    }

    static String money(double d) {
        return String.format(Locale.ROOT, "%.3f", d);
    }

    private static double round3(double d) {
        return Math.round(d * 1000.0) / 1000.0;
    }

    // ------------------------------------------------------------------ model

    /** The bill's status as the app reads it: the stored state, or "expired" for an unpaid link past its date. */
    public static String state(JSONObject bill) throws Exception {
        String s = bill.optString("state");
        if ((s.equals("sent") || s.equals("seen")) && bill.optInt("link_expired_status") == 1) {
            Date until = Dates.parse(bill.optString("link_expired_on"));
            if (until != null && until.before(new Date())) return "expired";
        }
        return s;
    }

    public static boolean isPaid(String state) {
        return state.equals("collected") || state.equals("refund_requested") || state.equals("refunded") || state.equals("settled");
    }

    public static boolean isUnpaid(String state) {
        return state.equals("sent") || state.equals("seen") || state.equals("expired");
    }

    static double balance(JSONObject bill) throws Exception {
        return round3(bill.optDouble("amount", 0) - bill.optDouble("refunded_amount", 0) - bill.optDouble("refund_requested_amount", 0));
    }

    private static String statusText(String state, boolean ar, boolean v2) {
        switch (state) {
            case "sent":
                return ar ? "مرسلة" : "Sent";
            case "seen":
                return ar ? "تمت المشاهدة" : "Seen";
            case "collected":
                return ar ? "مدفوعة" : "Paid";
            case "refund_requested":
                return ar ? "طلب استرداد" : "Refund requested";
            case "refunded":
                return ar ? "مستردة" : "Refunded";
            case "settled":
                return v2 ? (ar ? "تم الإيداع" : "Deposited") : (ar ? "مدفوعة" : "Paid");
            case "expired":
                return ar ? "منتهية" : "Expired";
            case "cancelled":
                return ar ? "ملغاة" : "Cancelled";
            default:
                return state;
        }
    }

    private static String statusColor(String state) {
        switch (state) {
            case "sent":
                return "#1E88E5";
            case "seen":
                return "#FB8C00";
            case "collected":
            case "settled":
                return "#43A047";
            case "refund_requested":
                return "#8E24AA";
            case "refunded":
            case "cancelled":
                return "#E53935";
            default:
                return "#757575";
        }
    }

    private static String display(String stamp) {
        Date d = Dates.parse(stamp);
        return d == null ? "" : Dates.format(d, DISPLAY);
    }

    private static final String[] MONTHS_AR = {"يناير", "فبراير", "مارس", "ابريل", "مايو", "يونيو", "يوليو", "اغسطس",
            "سبتمبر", "اكتوبر", "نوفمبر", "ديسمبر"};

    /** A stamp as "17 December 2026, 14:25" in the receipt's language (Arabic month names read right in RTL). */
    private static String longDate(String stamp, boolean ar) {
        Date d = Dates.parse(stamp);
        if (d == null) return "";
        int month = Integer.parseInt(Dates.format(d, "M")) - 1;
        return Dates.format(d, "d") + " " + (ar ? MONTHS_AR[month] : MONTHS[month]) + " " + Dates.format(d, "yyyy") + (ar ? "، " : ", ")
                + Dates.format(d, "HH:mm");
    }

    private static String methodText(JSONObject bill, boolean ar) throws Exception {
        String type = bill.optString("payment_method_type");
        if (type.equals("3")) return "COD";
        if (type.equals("2")) return ar ? "بطاقة ائتمان" : "Credit card";
        if (type.equals("1")) return ar ? "كي نت" : "KNET";
        String allowed = bill.optString("payment_method", "1");
        if (allowed.equals("2")) return ar ? "بطاقة ائتمان" : "Credit card";
        if (allowed.equals("3")) return ar ? "كي نت، بطاقة ائتمان" : "KNET, Credit card";
        return ar ? "كي نت" : "KNET";
    }

    /** The bill as the app reads it (the lists, the details, the intents between screens). */
    public static JSONObject row(JSONObject bill, boolean ar, boolean v2) throws Exception {
        String state = state(bill);
        JSONObject o = new JSONObject();
        o.put("id", bill.optString("id"));
        o.put("vendor_business_id", bill.optString("vendor_business_id"));
        o.put("user_id", bill.optString("user_id"));
        o.put("service_type", bill.optString("service_type", "1"));
        o.put("payment_id", bill.optString("payment_id"));
        o.put("order_number", bill.optString("payment_id"));
        o.put("invoice_number", bill.optString("invoice_number"));
        o.put("user_name", bill.optString("user_name"));
        o.put("email", bill.optString("email"));
        o.put("phone", bill.optString("phone"));
        o.put("amount", bill.optDouble("amount", 0));
        o.put("actual_amount", money(bill.optDouble("amount", 0)));
        o.put("balance_amount", money(Math.max(0, balance(bill))));
        o.put("eng_status", !v2 && (state.equals("collected") || state.equals("settled")) ? "paid" : state);
        o.put("status", statusText(state, ar, v2));
        o.put("status_color", statusColor(state));
        o.put("created_at", display(bill.optString("created")));
        o.put("seen_at", display(bill.optString("seen")));
        o.put("payment_date", display(bill.optString("paid")));
        o.put("settled_date", display(bill.optString("settled")));
        o.put("refunded_on", bill.optString("refunded"));
        o.put("refund_requested_on", bill.optString("refund_requested"));
        o.put("refunded_amount", money(bill.optDouble("refunded_amount", 0)));
        o.put("refund_requested_amount", money(bill.optDouble("refund_requested_amount", 0)));
        o.put("commission_amount", money(bill.optDouble("commission_amount", 0)));
        o.put("settled_amount", money(bill.optDouble("settled_amount", 0)));
        o.put("message", bill.optString("message"));
        o.put("share_message", bill.optString("share_message"));
        o.put("share_link", bill.optString("share_link"));
        o.put("delivery_status", bill.optString("delivery_status", "0"));
        o.put("payment_method", methodText(bill, ar));
        o.put("payment_method_type", bill.optString("payment_method_type"));
        o.put("invoice_lang", bill.optString("invoice_lang", "eng"));
        o.put("link_expired_status", bill.optInt("link_expired_status"));
        o.put("link_expired_on", bill.optString("link_expired_on"));
        o.put("reference", bill.optString("reference"));
        o.put("push_to_arzan", bill.optString("push_to_arzan", "0"));
        o.put("service_charge_applied_to", bill.optString("service_charge_applied_to", "1"));
        for (String k : new String[]{"civil_id", "account_number", "name_ar", "late_amount", "emi_amount", "due_amount"})
            if (bill.has(k)) o.put(k, bill.optString(k));
        return o;
    }

    /** The account's bills that are not deleted. */
    public static List<JSONObject> bills(Backend.Store store, String vendorId) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject b : store.of("bills", vendorId))
            if (b.optInt("deleted") != 1) out.add(b);
        return out;
    }

    /**
     * The bills the caller sees: the whole account's, or only its own for an invited user without
     * the "view_all_bills" access key.
     */
    public static List<JSONObject> visibleBills(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        List<JSONObject> all = bills(r.store, r.vendorId());
        if (user.optInt("is_normal_user") != 1 || hasAccess(user, "view_all_bills")) return all;
        List<JSONObject> own = new ArrayList<>();
        for (JSONObject b : all)
            if (b.optString("user_id").equals(user.optString("user_id"))) own.add(b);
        return own;
    }

    /** A bill of the caller's account by row id, or by order number; refused when there is none. */
    private static JSONObject find(Backend.Request r, String idOrOrder) throws Exception {
        String vendor = r.vendorId();
        for (JSONObject b : bills(r.store, vendor))
            if (b.optString("id").equals(idOrOrder)) return b;
        for (JSONObject b : bills(r.store, vendor))
            if (b.optString("payment_id").equalsIgnoreCase(idOrOrder)) return b;
        throw Backend.refuse(t(r, "The record was not found.", "لم يتم العثور على السجل."));
    }

    private static JSONObject byOrder(Backend.Store store, String orderNumber) throws Exception {
        if (orderNumber == null || orderNumber.isEmpty()) return null;
        for (JSONObject b : store.list("bills"))
            if (b.optInt("deleted") != 1 && b.optString("payment_id").equalsIgnoreCase(orderNumber.trim())) return b;
        return null;
    }

    private static String newOrderNumber(Backend.Store store, String id) {
        return Dates.format(new Date(), "yyMMdd") + id;
    }

    private static String shareMessage(Backend.Store store, JSONObject bill) throws Exception {
        JSONObject acc = store.account(bill.optString("vendor_business_id"));
        String business = acc == null ? "" : acc.optString("business_name");
        boolean ar = bill.optString("invoice_lang").equals("ar");
        if (ar) {
            if (acc != null && !acc.optString("business_name_ar").isEmpty()) business = acc.optString("business_name_ar");
            return "عزيزي " + bill.optString("user_name") + "، أرسل لك " + business + " فاتورة بمبلغ " + money(bill.optDouble("amount"))
                    + " د.ك. للدفع: " + bill.optString("share_link");
        }
        return "Dear " + bill.optString("user_name") + ", " + business + " has sent you a bill of " + money(bill.optDouble("amount"))
                + " KD. Pay here: " + bill.optString("share_link");
    }

    // ------------------------------------------------------------------ send

    static Object send(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject acc = r.account();
        if (user.optInt("active", 1) == 0)
            return Backend.fail(t(r, "Your account is not active.", "حسابك غير مفعل."));
        if (user.optInt("is_normal_user") == 1 && !hasAccess(user, "send_bill"))
            return Backend.fail(t(r, "You don't have access to send bills.", "ليس لديك صلاحية إرسال الفواتير."));
        double amount = r.d("amount", 0);
        if (amount <= 0) return Backend.fail(t(r, "Please enter a valid amount.", "يرجى إدخال مبلغ صحيح."));
        double max = acc.optDouble("max_amount_limit", 0);
        if (max > 0 && amount > max)
            return Backend.fail(t(r, "The amount cannot be more than " + money(max) + " KD.", "لا يمكن أن يزيد المبلغ عن " + money(max) + " د.ك."));
        JSONArray recipients = r.array("user");
        if (recipients.length() == 0)
            return Backend.fail(t(r, "Please add at least one customer.", "يرجى إضافة عميل واحد على الأقل."));
        String method = r.s("payment_method");
        if (method.isEmpty()) method = "1";
        if (!method.equals("1") && !method.equals("2") && !method.equals("3"))
            return Backend.fail(t(r, "Please select a payment method.", "يرجى اختيار طريقة الدفع."));
        if (!method.equals("1") && acc.optJSONObject("credit_card_payment") != null
                && acc.getJSONObject("credit_card_payment").optInt("is_credit_card") == 0)
            return Backend.fail(t(r, "Credit card payments are not enabled for your account.", "الدفع بالبطاقة الائتمانية غير مفعل لحسابك."));
        int expires = r.i("link_expired_status", 0) == 1 ? 1 : 0;
        String expiresOn = expires == 1 ? r.s("link_expired_on") : "";
        if (expires == 1) {
            Date until = Dates.parse(expiresOn);
            if (until == null)
                return Backend.fail(t(r, "Please select the link expiry date.", "يرجى اختيار تاريخ انتهاء الرابط."));
            if (!until.after(new Date()))
                return Backend.fail(t(r, "The expiry date must be in the future.", "يجب أن يكون تاريخ الانتهاء في المستقبل."));
            expiresOn = Dates.format(until, Dates.STAMP);
        }
        List<JSONObject> people = new ArrayList<>();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject p = recipients.optJSONObject(i);
            if (p == null) continue;
            String name = p.optString("name").trim();
            String mobile = p.optString("mobile_number").trim();
            String email = p.optString("email").trim();
            if (name.isEmpty())
                return Backend.fail(t(r, "Please enter the customer's name.", "يرجى إدخال اسم العميل."));
            if (mobile.isEmpty() && email.isEmpty())
                return Backend.fail(t(r, "Please enter a mobile number or an email for " + name + ".", "يرجى إدخال رقم الهاتف أو البريد الإلكتروني لـ " + name + "."));
            if (!mobile.isEmpty() && (mobile.length() < 8 || !mobile.matches("[0-9+]+")))
                return Backend.fail(t(r, "The mobile number of " + name + " is not valid.", "رقم هاتف " + name + " غير صحيح."));
            people.add(p);
        }
        if (people.isEmpty()) return Backend.fail(t(r, "Please add at least one customer.", "يرجى إضافة عميل واحد على الأقل."));

        String lang = r.s("invoice_lang").startsWith("ar") ? "ar" : "eng";
        String chargeTo = r.s("service_charge_applied_to");
        if (chargeTo.isEmpty()) chargeTo = String.valueOf(acc.optInt("service_charge_to", 1));
        JSONArray result = new JSONArray();
        String firstShare = "";
        for (JSONObject p : people) {
            JSONObject bill = new JSONObject();
            String id = r.store.nextId();
            bill.put("id", id);
            bill.put("vendor_business_id", acc.optString("vendor_business_id"));
            bill.put("user_id", user.optString("user_id"));
            bill.put("service_type", "1");
            bill.put("invoice_number", "INV-" + id);
            bill.put("payment_id", newOrderNumber(r.store, id));
            bill.put("user_name", p.optString("name").trim());
            bill.put("phone", p.optString("mobile_number").trim());
            bill.put("email", p.optString("email").trim());
            bill.put("amount", round3(amount));
            bill.put("message", r.s("description"));
            bill.put("invoice_lang", lang);
            bill.put("payment_method", method);
            bill.put("payment_method_type", "");
            bill.put("service_charge_applied_to", chargeTo);
            bill.put("link_expired_status", expires);
            bill.put("link_expired_on", expiresOn);
            bill.put("created", Dates.now());
            bill.put("state", "sent");
            bill.put("delivery_status", "0");
            for (String k : new String[]{"civil_id", "account_number", "name_ar", "late_amount", "emi_amount", "due_amount"})
                if (p.has(k)) bill.put(k, p.optString(k));
            bill.put("share_link", r.store.baseUrl + "pay/" + bill.getString("payment_id"));
            bill.put("share_message", shareMessage(r.store, bill));
            r.store.list("bills").add(bill);
            if (firstShare.isEmpty()) firstShare = bill.getString("share_message");
            System.out.println("[backend] bill " + bill.getString("payment_id") + " sent to " + bill.optString("user_name")
                    + " " + bill.optString("phone") + " " + bill.optString("email") + ": " + bill.getString("share_link"));
            r.store.notify(acc.optString("vendor_business_id"),
                    t(r, "Bill sent", "تم إرسال الفاتورة"),
                    t(r, "A bill of " + money(amount) + " KD was sent to " + bill.optString("user_name") + " (order " + bill.getString("payment_id") + ").",
                            "تم إرسال فاتورة بمبلغ " + money(amount) + " د.ك. إلى " + bill.optString("user_name") + " (طلب " + bill.getString("payment_id") + ")."),
                    "bill_sent", bill.getString("payment_id"));
            result.put(new JSONObject()
                    .put("id", id)
                    .put("name", bill.optString("user_name"))
                    .put("mobile_number", bill.optString("phone"))
                    .put("email", bill.optString("email"))
                    .put("order_number", bill.getString("payment_id"))
                    .put("share_link", bill.getString("share_link")));
        }
        JSONObject out = Backend.ok(people.size() == 1 ? t(r, "The bill has been sent.", "تم إرسال الفاتورة.")
                : t(r, "The bills have been sent.", "تم إرسال الفواتير."));
        out.put("result", result);
        out.put("share_message", firstShare);
        out.put("link_expired_status", String.valueOf(expires));
        out.put("link_expired_on", expiresOn);
        return out;
    }

    // ------------------------------------------------------------------ lists

    /**
     * all: every record (version "2" = the bills screen's statuses; filters type, service_type,
     * filter_by_date, filter_by_range); sent: unpaid invoices; received: paid records.
     */
    static Object list(Backend.Request r, String which) throws Exception {
        r.user();
        boolean v2 = r.s("version").equals("2");
        boolean ar = r.arabic();
        String type = r.has("type") ? r.s("type") : "0";
        String serviceType = r.has("service_type") ? r.s("service_type") : "0";
        String month = r.s("filter_by_date");
        boolean range = r.s("filter_by_range").equals("1");
        Date from = range ? Dates.parse(r.s("range_from")) : null;
        Date to = range ? Dates.parse(r.s("range_to")) : null;
        if (to != null) to = new Date(to.getTime() + 24L * 3600 * 1000 - 1);

        List<JSONObject> picked = new ArrayList<>();
        Map<JSONObject, String> when = new LinkedHashMap<>();
        for (JSONObject b : visibleBills(r)) {
            String state = state(b);
            String dateKey;
            if (which.equals("sent")) {
                if (!isUnpaid(state) || !b.optString("service_type").equals("1")) continue;
                dateKey = "created";
            } else if (which.equals("received")) {
                if (!isPaid(state)) continue;
                dateKey = "paid";
            } else {
                if (!serviceType.equals("0") && !serviceType.isEmpty() && !b.optString("service_type").equals(serviceType)) continue;
                if (type.equals("1")) {
                    if (!state.equals("settled")) continue;
                    dateKey = "settled";
                } else if (type.equals("2")) {
                    if (!isPaid(state)) continue;
                    dateKey = "paid";
                } else if (type.equals("3")) {
                    if (!state.equals("sent") && !state.equals("seen")) continue;
                    dateKey = "created";
                } else {
                    dateKey = "created";
                }
            }
            String stamp = b.optString(dateKey);
            if (stamp.isEmpty()) stamp = b.optString("created");
            if (!month.isEmpty() && !stamp.startsWith(month)) continue;
            Date d = Dates.parse(stamp);
            if (range && (d == null || (from != null && d.before(from)) || (to != null && d.after(to)))) continue;
            picked.add(b);
            when.put(b, stamp);
        }
        picked.sort(Comparator.comparing((JSONObject b) -> when.get(b)).thenComparing(b -> b.optLong("id")).reversed());

        Map<String, JSONObject> sections = new LinkedHashMap<>();
        Map<String, double[]> sums = new LinkedHashMap<>();
        double grand = 0;
        for (JSONObject b : picked) {
            String stamp = when.get(b);
            String key = stamp.length() >= 7 ? stamp.substring(0, 7) : "";
            JSONObject sec = sections.get(key);
            if (sec == null) {
                sec = new JSONObject();
                String name = key;
                try {
                    name = MONTHS[Integer.parseInt(key.substring(5, 7)) - 1] + " " + key.substring(0, 4);
                } catch (Exception ignored) {
                }
                sec.put("sectionName", name);
                sec.put("data", new JSONArray());
                sections.put(key, sec);
                sums.put(key, new double[4]);
            }
            sec.getJSONArray("data").put(row(b, ar, v2));
            String state = state(b);
            double amount = b.optDouble("amount", 0);
            double[] s = sums.get(key);
            s[0] += amount;
            if (isPaid(state)) s[1] += amount;
            if (isUnpaid(state)) s[2] += amount;
            if (state.equals("settled")) s[3] += b.optDouble("settled_amount", 0);
            grand += amount;
        }
        JSONArray newData = new JSONArray();
        for (Map.Entry<String, JSONObject> e : sections.entrySet()) {
            double[] s = sums.get(e.getKey());
            JSONObject sec = e.getValue();
            sec.put("total_amount", money(s[0]));
            sec.put("paid_amount", money(s[1]));
            sec.put("unpaid_amount", money(s[2]));
            sec.put("settled_amount", money(s[3]));
            newData.put(sec);
        }
        JSONObject out = Backend.ok(picked.isEmpty() ? t(r, "No bills found.", "لا توجد فواتير.") : t(r, "Bills", "الفواتير"));
        out.put("total_amount", money(grand));
        out.put("new_data", newData);
        return out;
    }

    static Object details(Backend.Request r) throws Exception {
        JSONObject b = find(r, r.has("id") ? r.s("id") : r.need("order_number", t(r, "The record was not found.", "لم يتم العثور على السجل.")));
        return Backend.ok(t(r, "Record details", "تفاصيل السجل")).put("data", row(b, r.arabic(), true));
    }

    // ------------------------------------------------------------------ actions

    static Object resend(Backend.Request r) throws Exception {
        r.user();
        String ids = r.need("id", t(r, "Please choose a bill.", "يرجى اختيار فاتورة."));
        List<JSONObject> list = new ArrayList<>();
        for (String id : ids.split(",")) {
            if (id.trim().isEmpty()) continue;
            JSONObject b = find(r, id.trim());
            String state = state(b);
            if (!isUnpaid(state))
                return Backend.fail(t(r, "The bill " + b.optString("payment_id") + " is already " + statusText(state, false, true).toLowerCase(Locale.ROOT) + ".",
                        "الفاتورة " + b.optString("payment_id") + " " + statusText(state, true, true) + "."));
            list.add(b);
        }
        boolean expires = r.s("link_expired_status").equals("1");
        String expiresOn = "";
        if (expires) {
            Date until = Dates.parse(r.s("link_expired_on"));
            if (until == null || !until.after(new Date()))
                return Backend.fail(t(r, "The expiry date must be in the future.", "يجب أن يكون تاريخ الانتهاء في المستقبل."));
            expiresOn = Dates.format(until, Dates.STAMP);
        }
        List<String> names = new ArrayList<>();
        for (JSONObject b : list) {
            if (r.has("link_expired_status")) {
                b.put("link_expired_status", expires ? 1 : 0);
                b.put("link_expired_on", expiresOn);
            } else if (state(b).equals("expired")) {
                b.put("link_expired_status", 0);
                b.put("link_expired_on", "");
            }
            b.put("resent", b.optInt("resent") + 1);
            b.put("resent_at", Dates.now());
            names.add(b.optString("user_name"));
            System.out.println("[backend] bill " + b.optString("payment_id") + " sent again to " + b.optString("phone") + " " + b.optString("email"));
        }
        return Backend.ok(t(r, "The bill has been sent again to " + String.join(", ", names) + ".",
                "تمت إعادة إرسال الفاتورة إلى " + String.join("، ", names) + "."));
    }

    static Object delete(Backend.Request r) throws Exception {
        r.user();
        JSONObject b = find(r, r.need("id", t(r, "Please choose a bill.", "يرجى اختيار فاتورة.")));
        if (!isUnpaid(state(b)) || !b.optString("service_type").equals("1"))
            return Backend.fail(t(r, "Only an unpaid bill can be deleted.", "يمكن حذف الفاتورة غير المدفوعة فقط."));
        b.put("deleted", 1);
        b.put("deleted_at", Dates.now());
        return Backend.ok(t(r, "The bill has been deleted.", "تم حذف الفاتورة."));
    }

    /** bills/refund refunds at once; the three refund-request urls file a request. */
    static Object refund(Backend.Request r, boolean request) throws Exception {
        JSONObject user = r.user();
        if (user.optInt("is_normal_user") == 1 && !hasAccess(user, "refund_transaction"))
            return Backend.fail(t(r, "You don't have access to refunds.", "ليس لديك صلاحية الاسترداد."));
        JSONObject b = find(r, r.need("id", t(r, "Please choose a payment.", "يرجى اختيار عملية دفع.")));
        String state = state(b);
        if (!(state.equals("collected") || state.equals("settled") || (state.equals("refunded") && balance(b) > 0)))
            return Backend.fail(t(r, "Only a paid record can be refunded.", "يمكن استرداد المبالغ المدفوعة فقط."));
        if (b.optString("payment_method_type").equals("3"))
            return Backend.fail(t(r, "A cash on delivery order cannot be refunded.", "لا يمكن استرداد طلب الدفع عند الاستلام."));
        double amount = round3(r.d("amount", 0));
        double balance = balance(b);
        if (r.s("type").equals("1") && amount <= 0) amount = balance;
        if (amount <= 0) return Backend.fail(t(r, "Please enter the refund amount.", "يرجى إدخال مبلغ الاسترداد."));
        if (amount > balance + 0.0005)
            return Backend.fail(t(r, "The refund cannot be more than the paid amount (" + money(balance) + " KD).",
                    "لا يمكن أن يزيد الاسترداد عن المبلغ المدفوع (" + money(balance) + " د.ك.)."));
        b.put("refund_reason", r.s("message"));
        String what;
        if (request) {
            b.put("refund_requested_amount", round3(b.optDouble("refund_requested_amount", 0) + amount));
            b.put("refund_requested", Dates.now());
            b.put("state", "refund_requested");
            what = t(r, "A refund of " + money(amount) + " KD has been requested.", "تم طلب استرداد مبلغ " + money(amount) + " د.ك.");
        } else {
            b.put("refunded_amount", round3(b.optDouble("refunded_amount", 0) + amount));
            b.put("refunded", Dates.now());
            b.put("state", "refunded");
            what = t(r, "A refund of " + money(amount) + " KD has been made.", "تم استرداد مبلغ " + money(amount) + " د.ك.");
        }
        r.store.notify(b.optString("vendor_business_id"), t(r, "Refund", "استرداد"),
                what + " " + t(r, "Order ", "طلب ") + b.optString("payment_id") + ", " + b.optString("user_name") + ".",
                request ? "refund_requested" : "refunded", b.optString("payment_id"));
        return Backend.ok(what);
    }

    static boolean hasAccess(JSONObject user, String key) throws Exception {
        JSONArray a = user.optJSONArray("user_access");
        if (a == null) return false;
        for (int i = 0; i < a.length(); i++)
            if (key.equals(a.optString(i))) return true;
        return false;
    }

    static Object orderStatus(Backend.Request r) throws Exception {
        r.user();
        JSONObject b = find(r, r.has("order_number") ? r.s("order_number") : r.need("id", t(r, "Please choose an order.", "يرجى اختيار طلب.")));
        if (!b.optString("service_type").equals("3"))
            return Backend.fail(t(r, "This is not an e-store order.", "هذا ليس طلب متجر إلكتروني."));
        String state = state(b);
        if (state.equals("cancelled") || state.equals("refunded") || state.equals("refund_requested"))
            return Backend.fail(t(r, "This order is " + statusText(state, false, true).toLowerCase(Locale.ROOT) + ".", "هذا الطلب " + statusText(state, true, true) + "."));
        String status = r.s("delivery_status");
        if (!status.equals("1") && !status.equals("2"))
            return Backend.fail(t(r, "Please choose the delivery status.", "يرجى اختيار حالة التوصيل."));
        if (b.optString("delivery_status").equals("1"))
            return Backend.fail(t(r, "This order is already out for delivery.", "هذا الطلب قيد التوصيل بالفعل."));
        b.put("delivery_status", status);
        b.put("delivery_notes", r.s("delivery_notes"));
        b.put("delivery_updated", Dates.now());
        return Backend.ok(status.equals("1") ? t(r, "The order is out for delivery.", "الطلب قيد التوصيل.")
                : t(r, "The order is being prepared.", "جاري تجهيز الطلب."));
    }

    static Object orderCancel(Backend.Request r) throws Exception {
        r.user();
        JSONObject b = find(r, r.has("order_number") ? r.s("order_number") : r.need("id", t(r, "Please choose an order.", "يرجى اختيار طلب.")));
        if (!b.optString("service_type").equals("3"))
            return Backend.fail(t(r, "This is not an e-store order.", "هذا ليس طلب متجر إلكتروني."));
        if (!b.optString("payment_method_type").equals("3"))
            return Backend.fail(t(r, "Only a cash on delivery order can be cancelled.", "يمكن إلغاء طلبات الدفع عند الاستلام فقط."));
        if (state(b).equals("cancelled"))
            return Backend.fail(t(r, "This order is already cancelled.", "هذا الطلب ملغى بالفعل."));
        if (b.optString("delivery_status").equals("1"))
            return Backend.fail(t(r, "An order out for delivery cannot be cancelled.", "لا يمكن إلغاء طلب قيد التوصيل."));
        b.put("state", "cancelled");
        b.put("cancelled", Dates.now());
        b.put("cancel_reason", r.s("reason"));
        r.store.notify(b.optString("vendor_business_id"), t(r, "Order cancelled", "تم إلغاء الطلب"),
                t(r, "The order " + b.optString("payment_id") + " has been cancelled.", "تم إلغاء الطلب " + b.optString("payment_id") + "."),
                "order_cancelled", b.optString("payment_id"));
        return Backend.ok(t(r, "The order has been cancelled.", "تم إلغاء الطلب."));
    }

    static Object arzan(Backend.Request r) throws Exception {
        r.user();
        JSONObject b = find(r, r.need("payment_id", t(r, "Please choose a payment.", "يرجى اختيار عملية دفع.")));
        if (!isPaid(state(b)))
            return Backend.fail(t(r, "The payment is not complete yet.", "لم تكتمل عملية الدفع بعد."));
        b.put("push_to_arzan", "1");
        if (b.optString("reference").isEmpty()) b.put("reference", "ARZ" + b.optString("id"));
        b.put("arzan_pushed", Dates.now());
        JSONObject data = new JSONObject().put("reference", b.optString("reference")).put("push_to_arzan", "1");
        return Backend.ok(t(r, "The record has been pushed to Arzan.", "تم إرسال السجل إلى أرزان.")).put("data", data);
    }

    static Object loanRecords(Backend.Request r) throws Exception {
        r.user();
        String civil = r.s("civil_id");
        if (civil.length() < 10) return Backend.fail(t(r, "Please enter a valid civil ID.", "يرجى إدخال رقم مدني صحيح."));
        JSONArray all = r.store.dataArray("loan_records");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject l = all.getJSONObject(i);
            if (civil.equals(l.optString("civil_id"))) out.put(new JSONObject(l.toString()));
        }
        if (out.length() == 0)
            return Backend.fail(t(r, "No loan account was found for this civil ID.", "لم يتم العثور على حساب قرض لهذا الرقم المدني."));
        return Backend.ok(t(r, "Loan accounts", "حسابات القروض")).put("data", out);
    }

    // ------------------------------------------------------------------ paying (the customer's side)

    /** The fee of a payment by method ("1" KNET uses debit_card_payment, "2" credit_card_payment). */
    static double fee(JSONObject acc, String methodType, double amount) throws Exception {
        if (acc == null) return 0;
        String prefix = methodType.equals("2") ? "credit" : "debit";
        JSONObject c = acc.optJSONObject(prefix + "_card_payment");
        if (c == null) return 0;
        int mode = c.optInt(prefix + "_quick_payment");
        double fixed = c.optDouble(prefix + "_quick_fixed_commission", 0);
        double percent = c.optDouble(prefix + "_quick_percentage_commission", 0);
        double f = mode == 1 ? fixed : mode == 2 ? amount * percent / 100 : mode == 3 ? amount * percent / 100 + fixed : 0;
        return round3(f);
    }

    private static void markPaid(Backend.Store store, JSONObject b, String methodType) throws Exception {
        JSONObject acc = store.account(b.optString("vendor_business_id"));
        double amount = b.optDouble("amount", 0);
        double fee = methodType.equals("3") ? 0 : fee(acc, methodType, amount);
        b.put("state", "collected");
        b.put("paid", Dates.now());
        b.put("payment_method_type", methodType);
        b.put("commission_amount", fee);
        b.put("settled_amount", round3(b.optString("service_charge_applied_to").equals("2") ? amount : amount - fee));
        b.put("reference", "REF" + b.optString("id") + (100 + new java.util.Random().nextInt(900)));
        if (b.optString("seen").isEmpty()) b.put("seen", b.optString("paid"));
    }

    /**
     * Pays the bill as its customer would (method "knet"/"1", "credit"/"2"; "" = the first the
     * bill allows): it becomes a received payment and the account gets a notification.
     */
    public static JSONObject pay(Backend.Store store, String orderNumber, String method) throws Exception {
        JSONObject b = byOrder(store, orderNumber);
        if (b == null) return Backend.fail("No bill has the order number " + orderNumber + ".");
        String state = state(b);
        if (isPaid(state)) return Backend.fail("This bill is already paid.");
        if (state.equals("expired")) return Backend.fail("This payment link has expired.");
        if (state.equals("cancelled")) return Backend.fail("This bill has been cancelled.");
        String allowed = b.optString("payment_method", "1");
        String m = method == null ? "" : method.trim().toLowerCase(Locale.ROOT);
        String type;
        if (m.isEmpty()) type = allowed.equals("2") ? "2" : "1";
        else if (m.equals("1") || m.equals("knet") || m.equals("debit")) type = "1";
        else if (m.equals("2") || m.equals("credit") || m.equals("cc")) type = "2";
        else return Backend.fail("Unknown payment method " + method + ".");
        if (!allowed.equals("3") && !allowed.equals(type))
            return Backend.fail("This bill can't be paid by " + (type.equals("2") ? "credit card" : "KNET") + ".");
        markPaid(store, b, type);
        store.notify(b.optString("vendor_business_id"), "Payment received",
                "You received " + money(b.optDouble("amount")) + " KD from " + b.optString("user_name") + " (order " + b.optString("payment_id") + ").",
                "payment_received", b.optString("payment_id"));
        System.out.println("[backend] bill " + b.optString("payment_id") + " paid");
        return Backend.ok("The bill has been paid.").put("data", row(b, false, true));
    }

    /** Marks the customer's opening of the link (sent becomes seen). */
    public static void seen(JSONObject b) throws Exception {
        if (b.optString("state").equals("sent")) {
            b.put("state", "seen");
            b.put("seen", Dates.now());
        }
    }

    /** Deposits the paid record to the vendor (collected becomes settled). */
    public static boolean settle(JSONObject b) throws Exception {
        if (!b.optString("state").equals("collected")) return false;
        b.put("state", "settled");
        b.put("settled", Dates.now());
        return true;
    }

    /**
     * A web link (2), e-store (3) or API (4) order of the account, as a customer's order through
     * those channels would make it; paid unless asked otherwise (payment_method_type "3" = cash on
     * delivery, which counts as collected).
     */
    public static JSONObject newOrder(Backend.Store store, String vendorId, JSONObject p) throws Exception {
        JSONObject acc = store.account(vendorId);
        if (acc == null) return Backend.fail("No account " + vendorId + ".");
        String serviceType = p.optString("service_type", "3");
        if (!serviceType.matches("[1234]")) return Backend.fail("service_type must be 1..4.");
        double amount = round3(p.optDouble("amount", 10));
        if (amount <= 0) return Backend.fail("amount must be more than 0.");
        JSONObject b = new JSONObject();
        String id = store.nextId();
        b.put("id", id);
        b.put("vendor_business_id", vendorId);
        b.put("user_id", acc.optString("owner_user_id"));
        b.put("service_type", serviceType);
        b.put("invoice_number", (serviceType.equals("4") ? "API-" : serviceType.equals("3") ? "EST-" : serviceType.equals("2") ? "WL-" : "INV-") + id);
        b.put("payment_id", p.optString("order_number", newOrderNumber(store, id)));
        b.put("user_name", p.optString("user_name", p.optString("name", "Customer " + id)));
        b.put("phone", p.optString("phone", ""));
        b.put("email", p.optString("email", ""));
        b.put("amount", amount);
        b.put("message", p.optString("message", p.optString("description", "")));
        b.put("invoice_lang", p.optString("invoice_lang", "eng"));
        b.put("payment_method", "3");
        b.put("payment_method_type", "");
        b.put("service_charge_applied_to", p.optString("service_charge_applied_to", String.valueOf(acc.optInt("service_charge_to", 1))));
        b.put("link_expired_status", 0);
        b.put("link_expired_on", "");
        b.put("created", Dates.now());
        b.put("state", "sent");
        b.put("delivery_status", "0");
        if (p.has("web_link_id")) b.put("web_link_id", p.optString("web_link_id"));
        if (p.has("items")) b.put("items", p.opt("items"));
        b.put("share_link", store.baseUrl + "pay/" + b.getString("payment_id"));
        b.put("share_message", shareMessage(store, b));
        store.list("bills").add(b);
        if (p.optInt("paid", 1) == 1) {
            String type = p.optString("payment_method_type", "1");
            markPaid(store, b, type.matches("[123]") ? type : "1");
            store.notify(vendorId, "New order", "A new order of " + money(amount) + " KD from " + b.optString("user_name")
                    + " (order " + b.optString("payment_id") + ").", "payment_received", b.optString("payment_id"));
        }
        return Backend.ok("Order created.").put("data", row(b, false, true));
    }

    /** GET /pay/ORDER: the customer's payment page (opening it marks the bill seen); POST pays. */
    static Object payPage(Backend.Request r) throws Exception {
        String order = r.path.substring("pay/".length());
        JSONObject b = byOrder(r.store, order);
        if (b == null) return html("Payment", "<p>No bill has this number.</p>", false);
        boolean ar = b.optString("invoice_lang").equals("ar");
        String message = "";
        if (r.method.equalsIgnoreCase("POST")) {
            JSONObject res = pay(r.store, order, r.s("method"));
            message = "<p class=note>" + esc(res.optString("message")) + "</p>";
        } else {
            seen(b);
        }
        JSONObject acc = r.store.account(b.optString("vendor_business_id"));
        String state = state(b);
        StringBuilder body = new StringBuilder();
        body.append("<h2>").append(esc(acc == null ? "" : ar ? acc.optString("business_name_ar") : acc.optString("business_name"))).append("</h2>");
        body.append(message);
        body.append("<table>");
        rowHtml(body, ar ? "رقم الطلب" : "Order number", b.optString("payment_id"));
        rowHtml(body, ar ? "العميل" : "Customer", b.optString("user_name"));
        rowHtml(body, ar ? "المبلغ" : "Amount", money(b.optDouble("amount")) + (ar ? " د.ك." : " KD"));
        rowHtml(body, ar ? "الوصف" : "Description", b.optString("message"));
        rowHtml(body, ar ? "الحالة" : "Status", statusText(state, ar, true));
        body.append("</table>");
        if (isUnpaid(state) && !state.equals("expired")) {
            String allowed = b.optString("payment_method", "1");
            if (!allowed.equals("2"))
                body.append("<form method=post><input type=hidden name=method value=knet><button>").append(ar ? "ادفع بالكي نت" : "Pay with KNET").append("</button></form>");
            if (!allowed.equals("1"))
                body.append("<form method=post><input type=hidden name=method value=credit><button>").append(ar ? "ادفع بالبطاقة الائتمانية" : "Pay by credit card").append("</button></form>");
        }
        return html(ar ? "الدفع" : "Payment", body.toString(), ar);
    }

    // ------------------------------------------------------------------ receipt PDF and invoice page

    static Object receipt(Backend.Request r) throws Exception {
        r.user();
        String id = r.s("subricption_id");
        if (id.isEmpty()) id = r.s("order_number");
        if (id.isEmpty()) id = r.need("id", t(r, "Please choose a record.", "يرجى اختيار سجل."));
        JSONObject b = find(r, id);
        boolean ar = r.lang().equals("ar");
        boolean roll = r.s("layout").equals("2");
        JSONObject acc = r.store.account(b.optString("vendor_business_id"));
        List<Pdf.Line> lines = new ArrayList<>();
        String business = acc == null ? "" : ar && !acc.optString("business_name_ar").isEmpty() ? acc.optString("business_name_ar") : acc.optString("business_name");
        float big = roll ? 12 : 18, normal = roll ? 8 : 11;
        lines.add(new Pdf.Line(business, big, true));
        lines.add(new Pdf.Line(ar ? "إيصال دفع" : "Payment receipt", normal + 2, true));
        lines.add(new Pdf.Line("", normal, false));
        for (String[] kv : receiptFields(b, ar))
            if (!kv[1].isEmpty()) lines.add(new Pdf.Line(kv[0] + ": " + kv[1], normal, false));
        lines.add(new Pdf.Line("", normal, false));
        lines.add(new Pdf.Line(ar ? "شكراً لك" : "Thank you", normal, false));
        float width = roll ? 227 : 595;
        float height = roll ? Math.max(300, 60 + lines.size() * normal * 1.45f + 40) : 842;
        return new Backend.Raw(Pdf.make(lines, ar, width, height), "application/pdf");
    }

    private static List<String[]> receiptFields(JSONObject b, boolean ar) throws Exception {
        String state = state(b);
        String kd = ar ? " د.ك." : " KD";
        List<String[]> f = new ArrayList<>();
        f.add(new String[]{ar ? "رقم الطلب" : "Order number", b.optString("payment_id")});
        f.add(new String[]{ar ? "رقم الفاتورة" : "Invoice number", b.optString("invoice_number")});
        f.add(new String[]{ar ? "العميل" : "Customer", b.optString("user_name")});
        f.add(new String[]{ar ? "الهاتف" : "Phone", b.optString("phone")});
        f.add(new String[]{ar ? "البريد الإلكتروني" : "Email", b.optString("email")});
        f.add(new String[]{ar ? "المبلغ" : "Amount", money(b.optDouble("amount")) + kd});
        f.add(new String[]{ar ? "الحالة" : "Status", statusText(state, ar, true)});
        f.add(new String[]{ar ? "تاريخ الإرسال" : "Sent on", longDate(b.optString("created"), ar)});
        f.add(new String[]{ar ? "تاريخ الدفع" : "Paid on", longDate(b.optString("paid"), ar)});
        if (isPaid(state)) f.add(new String[]{ar ? "طريقة الدفع" : "Payment method", methodText(b, ar)});
        f.add(new String[]{ar ? "المرجع" : "Reference", b.optString("reference")});
        if (b.optDouble("refunded_amount", 0) > 0)
            f.add(new String[]{ar ? "المبلغ المسترد" : "Refunded", money(b.optDouble("refunded_amount")) + kd});
        f.add(new String[]{ar ? "الوصف" : "Description", b.optString("message")});
        return f;
    }

    /** GET forms/invoice?lang=..&order_number=..&user_id=..: the printable invoice (A6). */
    static Object invoicePage(Backend.Request r) throws Exception {
        boolean ar = r.lang().equals("ar");
        JSONObject b = byOrder(r.store, r.s("order_number"));
        JSONObject caller = r.user != null ? r.user : r.store.user(r.s("user_id"));
        if (b == null || caller == null || !caller.optString("vendor_business_id").equals(b.optString("vendor_business_id")))
            return html(ar ? "فاتورة" : "Invoice", "<p>" + (ar ? "لم يتم العثور على الفاتورة." : "The invoice was not found.") + "</p>", ar);
        JSONObject acc = r.store.account(b.optString("vendor_business_id"));
        StringBuilder body = new StringBuilder();
        String business = acc == null ? "" : ar && !acc.optString("business_name_ar").isEmpty() ? acc.optString("business_name_ar") : acc.optString("business_name");
        body.append("<h2>").append(esc(business)).append("</h2><h3>").append(ar ? "فاتورة" : "Invoice").append("</h3><table>");
        for (String[] kv : receiptFields(b, ar))
            if (!kv[1].isEmpty()) rowHtml(body, kv[0], kv[1]);
        body.append("</table>");
        if (b.optString("service_type").equals("3")) {
            String ds = b.optString("delivery_status", "0");
            body.append("<p>").append(ar ? "حالة التوصيل: " : "Delivery: ")
                    .append(ds.equals("1") ? (ar ? "قيد التوصيل" : "Out for delivery") : ds.equals("2") ? (ar ? "قيد التجهيز" : "Preparing") : (ar ? "طلب جديد" : "New order"))
                    .append("</p>");
        }
        return html(ar ? "فاتورة" : "Invoice", body.toString(), ar);
    }

    private static void rowHtml(StringBuilder b, String k, String v) {
        if (v == null || v.isEmpty()) return;
        b.append("<tr><th>").append(esc(k)).append("</th><td>").append(esc(v)).append("</td></tr>");
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String html(String title, String body, boolean ar) {
        return "<!DOCTYPE html><html lang=\"" + (ar ? "ar" : "en") + "\" dir=\"" + (ar ? "rtl" : "ltr") + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<style>@page{size:A6;margin:6mm}body{font-family:sans-serif;color:#222;margin:8px;font-size:12px}"
                + "h2{margin:0 0 4px;font-size:16px}h3{margin:0 0 8px;font-size:13px;color:#555}table{border-collapse:collapse;width:100%}"
                + "th,td{text-align:start;padding:3px 4px;border-bottom:1px solid #ddd;vertical-align:top}th{color:#555;font-weight:normal;width:40%}"
                + "button{margin-top:10px;padding:8px 14px;font-size:14px}.note{color:#1565C0}</style></head><body>"
                + body + "</body></html>";
    }
}
