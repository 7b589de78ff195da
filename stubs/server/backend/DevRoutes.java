package backend;

import org.json.JSONObject;

/**
 * Stand-in backend for tests and runs: the dev endpoints (dev/...) with which tests and hand runs
 * do what a phone, a customer or the payment gateway would, and look inside the store.
 * <ul>
 * <li>GET dev/otp?phone=.. (or email=..): {@code otp}, the last code sent.</li>
 * <li>GET dev/password?email=..: {@code password}, the last temporary password of forgot-password.</li>
 * <li>POST dev/pay {order_number, method ("knet"/"credit", optional)}: the customer pays the bill.</li>
 * <li>POST dev/seen {order_number}: the customer opens the payment link.</li>
 * <li>POST dev/settle {order_number} or {email | token | vendor_business_id}: deposits one paid
 * record, or all the account's collected ones.</li>
 * <li>POST dev/order {email | token | vendor_business_id, service_type 2/3/4, amount, user_name,
 * phone, email_to, payment_method_type 1 KNET / 2 credit / 3 cash on delivery, paid 1/0}: a web
 * link, e-store or API order of the account.</li>
 * <li>POST dev/account {email | token | vendor_business_id, any account setting, e.g. vendor_type,
 * max_amount_limit, enable_api, profile_status}: changes the account's settings.</li>
 * <li>POST dev/reset: empties the store.</li>
 * <li>GET dev/state: the whole store (users, accounts, bills, notifications...).</li>
 * </ul>
 * The same work from Java: {@link Backend#otp(String)}, {@link Backend#pay(String)},
 * {@link Backend#reset()}.
 */
public class DevRoutes {
    public static void register(Backend b) {
        b.route("dev/otp", r -> {
            String key = r.has("phone") ? r.s("phone") : r.s("email");
            String code = r.store.lastOtp(key);
            if (code.isEmpty()) return Backend.fail("No OTP was sent to " + key);
            return Backend.ok("OTP").put("otp", code);
        });
        b.route("dev/password", r -> {
            String p = r.store.lastTempPassword(r.s("email"));
            if (p.isEmpty()) return Backend.fail("No temporary password was sent to " + r.s("email"));
            return Backend.ok("Temporary password").put("password", p);
        });
        b.route("dev/pay", r -> BillRoutes.pay(r.store, r.need("order_number", "order_number is required"), r.s("method")));
        b.route("dev/seen", r -> {
            JSONObject bill = r.store.find("bills", "payment_id", r.need("order_number", "order_number is required"));
            if (bill == null) return Backend.fail("No bill has this order number.");
            BillRoutes.seen(bill);
            return Backend.ok("Seen").put("data", BillRoutes.row(bill, false, true));
        });
        b.route("dev/settle", r -> {
            int count = 0;
            if (r.has("order_number")) {
                JSONObject bill = r.store.find("bills", "payment_id", r.s("order_number"));
                if (bill == null) return Backend.fail("No bill has this order number.");
                if (BillRoutes.settle(bill)) count++;
            } else {
                for (JSONObject bill : r.store.of("bills", account(r).optString("vendor_business_id")))
                    if (BillRoutes.settle(bill)) count++;
            }
            if (count == 0) return Backend.fail("Nothing to settle (only collected payments are).");
            return Backend.ok(count + " payment(s) deposited").put("count", count);
        });
        b.route("dev/order", r -> {
            JSONObject p = new JSONObject(r.params.toString());
            p.remove("token");
            p.remove("email");
            if (r.has("email_to")) p.put("email", r.s("email_to"));
            return BillRoutes.newOrder(r.store, account(r).optString("vendor_business_id"), p);
        });
        b.route("dev/account", r -> {
            JSONObject acc = account(r);
            for (String k : r.params.keySet()) {
                if (k.equals("email") || k.equals("token") || k.equals("vendor_business_id")) continue;
                Object v = r.params.get(k);
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if (s.startsWith("{")) v = new JSONObject(s);
                    else if (s.matches("-?[0-9]+")) v = Long.parseLong(s);
                    else if (s.matches("-?[0-9]*\\.[0-9]+")) v = Double.parseDouble(s);
                }
                acc.put(k, v);
            }
            return Backend.ok("Account updated").put("data", acc);
        });
        b.route("dev/reset", r -> {
            r.store.reset();
            return Backend.ok("Store emptied");
        });
        b.route("dev/state", r -> {
            JSONObject all = new JSONObject();
            for (String name : new String[]{"accounts", "users", "bills", "notifications"})
                all.put(name, new org.json.JSONArray(r.store.list(name)));
            return Backend.ok("State").put("data", all);
        });
    }

    /** The account named by email (of one of its users), token or vendor_business_id. */
    private static JSONObject account(Backend.Request r) {
        JSONObject acc = null;
        if (r.has("vendor_business_id")) acc = r.store.account(r.s("vendor_business_id"));
        if (acc == null && r.has("email")) {
            JSONObject u = r.store.userByEmail(r.s("email"));
            if (u != null) acc = r.store.account(u.optString("vendor_business_id"));
        }
        if (acc == null && r.user != null) acc = r.store.account(r.user.optString("vendor_business_id"));
        if (acc == null) throw Backend.refuse("Name the account: email, token or vendor_business_id.");
        return acc;
    }
}
