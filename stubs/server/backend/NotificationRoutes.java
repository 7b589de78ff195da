package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Date;

/**
 * Stand-in backend for tests and runs: the account's notifications (api/notification/...). They
 * are added by the bill work through {@link Backend.Store#notify}; a row reads
 * {@code notification_user_id}, {@code title}, {@code created_date}, {@code description},
 * {@code seen} (0/1).
 */
public class NotificationRoutes {
    public static void register(Backend b) {
        String a = Backend.API + "notification/";
        b.route(a + "list", NotificationRoutes::list);
        b.route(a + "seen", NotificationRoutes::seen);
        b.route(a + "mark-all-read", NotificationRoutes::markAllRead);
    }

    private static String t(Backend.Request r, String eng, String arabic) {
        return r.arabic() ? arabic : eng;
    }

    /** The caller's account id; refused when the request names another account. */
    private static String vendor(Backend.Request r) {
        String mine = r.vendorId();
        if (r.has("vendor_business_id") && !r.s("vendor_business_id").equals(mine))
            throw Backend.refuse(t(r, "This account does not match your login.", "هذا الحساب لا يطابق تسجيل الدخول."));
        return mine;
    }

    static Object list(Backend.Request r) throws Exception {
        JSONArray data = new JSONArray();
        for (JSONObject n : r.store.of("notifications", vendor(r))) {
            Date d = Dates.parse(n.optString("created_at"));
            data.put(new JSONObject()
                    .put("notification_user_id", n.optString("id"))
                    .put("title", n.optString("title"))
                    .put("description", n.optString("description"))
                    .put("created_date", d == null ? "" : Dates.format(d, BillRoutes.DISPLAY))
                    .put("seen", n.optInt("is_seen"))
                    .put("type", n.optString("type"))
                    .put("order_number", n.optString("order_number")));
        }
        return Backend.ok(data.length() == 0 ? t(r, "No notifications.", "لا توجد إشعارات.") : t(r, "Notifications", "الإشعارات"))
                .put("data", data);
    }

    static Object seen(Backend.Request r) throws Exception {
        String vendor = vendor(r);
        String id = r.need("notification_user_id", t(r, "Please choose a notification.", "يرجى اختيار إشعار."));
        for (JSONObject n : r.store.of("notifications", vendor)) {
            if (n.optString("id").equals(id)) {
                n.put("is_seen", 1);
                return Backend.ok(t(r, "Marked as read.", "تم التحديد كمقروء."));
            }
        }
        return Backend.fail(t(r, "The notification was not found.", "لم يتم العثور على الإشعار."));
    }

    static Object markAllRead(Backend.Request r) throws Exception {
        int count = 0;
        for (JSONObject n : r.store.of("notifications", vendor(r))) {
            if (n.optInt("is_seen") == 0) count++;
            n.put("is_seen", 1);
        }
        return Backend.ok(count == 0 ? t(r, "There are no unread notifications.", "لا توجد إشعارات غير مقروءة.")
                : t(r, "All notifications are marked as read.", "تم تحديد جميع الإشعارات كمقروءة."));
    }
}
