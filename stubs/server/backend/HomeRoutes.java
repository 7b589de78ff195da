package backend;

import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in backend for tests and runs: the home screen's figures (api/home/dashboard), computed
 * from the account's bills and notifications.
 * <p>
 * Answer (each key both at the top level and inside {@code data}): {@code today_income},
 * {@code today_transaction}, {@code month_income}, {@code month_transaction},
 * {@code settled_amount} (deposited this month), {@code to_be_deposited}, {@code month_refund}, {@code unpaid_amount},
 * {@code unpaid_count} (money as "0.000" strings, counts as ints); the account's settings
 * {@code max_amount_limit} (number, 0 = no limit), {@code minutes} (int), {@code enable_api}
 * (0/1), {@code vendor_type} (int, 4 = loan vendor), {@code credit_card_payment} and
 * {@code debit_card_payment} (objects), {@code service_charge_to} (int); the unread notification
 * count {@code unread_notifications} (also as {@code pending_notif_count}); and the fresh
 * {@code user_data}.
 */
public class HomeRoutes {
    public static void register(Backend b) {
        b.route(Backend.API + "home/dashboard", HomeRoutes::dashboard);
    }

    static Object dashboard(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject acc = r.account();
        String vendor = acc.optString("vendor_business_id");
        Date now = new Date();
        String today = Dates.format(now, "yyyy-MM-dd");
        String month = Dates.format(now, "yyyy-MM");
        double todaySales = 0, monthSales = 0, monthDeposited = 0, toBeDeposited = 0, monthRefund = 0, unpaid = 0;
        int todayCount = 0, monthCount = 0, unpaidCount = 0;
        for (JSONObject b : BillRoutes.visibleBills(r)) {
            String state = BillRoutes.state(b);
            double amount = b.optDouble("amount", 0);
            if (BillRoutes.isPaid(state)) {
                String paid = b.optString("paid");
                if (paid.startsWith(today)) {
                    todaySales += amount;
                    todayCount++;
                }
                if (paid.startsWith(month)) {
                    monthSales += amount;
                    monthCount++;
                }
                if (state.equals("collected")) toBeDeposited += b.optDouble("settled_amount", 0);
                if (state.equals("settled") && b.optString("settled").startsWith(month)) monthDeposited += b.optDouble("settled_amount", 0);
                if (b.optString("refunded").startsWith(month)) monthRefund += b.optDouble("refunded_amount", 0);
            } else if (BillRoutes.isUnpaid(state) && !state.equals("expired")) {
                unpaid += amount;
                unpaidCount++;
            }
        }
        int unread = 0;
        for (JSONObject n : r.store.of("notifications", vendor))
            if (n.optInt("is_seen") == 0) unread++;

        JSONObject d = new JSONObject();
        d.put("today_income", BillRoutes.money(todaySales));
        d.put("today_transaction", todayCount);
        d.put("month_income", BillRoutes.money(monthSales));
        d.put("month_transaction", monthCount);
        d.put("settled_amount", BillRoutes.money(monthDeposited));
        d.put("to_be_deposited", BillRoutes.money(toBeDeposited));
        d.put("month_refund", BillRoutes.money(monthRefund));
        d.put("unpaid_amount", BillRoutes.money(unpaid));
        d.put("unpaid_count", unpaidCount);
        d.put("max_amount_limit", acc.optDouble("max_amount_limit", 0));
        d.put("minutes", acc.optInt("minutes", 0));
        d.put("enable_api", acc.optInt("enable_api", 0));
        d.put("vendor_type", acc.optInt("vendor_type", 1));
        d.put("credit_card_payment", acc.optJSONObject("credit_card_payment") == null ? new JSONObject() : acc.getJSONObject("credit_card_payment"));
        d.put("debit_card_payment", acc.optJSONObject("debit_card_payment") == null ? new JSONObject() : acc.getJSONObject("debit_card_payment"));
        d.put("service_charge_to", acc.optInt("service_charge_to", 1));
        d.put("unread_notifications", unread);
        d.put("pending_notif_count", unread);
        d.put("user_data", AuthRoutes.userData(r.store, user));

        JSONObject out = Backend.ok(r.arabic() ? "لوحة التحكم" : "Dashboard");
        for (String k : d.keySet()) out.put(k, d.get(k));
        out.put("data", d);
        return out;
    }
}
