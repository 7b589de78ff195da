/*
 * Registers user-management routes on a Backend. Each route first passes manager, which admits
 * admins and any normal user holding invite_user, and then acts on user rows of the caller's
 * vendor account in the shared Store. create checks the name, email and mobile, and keeps only
 * known access keys and the caller's branches, dropping duplicates. It makes the user with status
 * 4 and change_password 1, and stores the temporary password in the invitations list that
 * dev/invitation reads. Statuses in use are 1 active, 2 blocked, 3 payments blocked, 4 invited and
 * 0 deleted; list promotes a 4 whose change_password is 0 to 1 as it reads.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Stand-in backend: the users an account admin invites, their access rights (data.json
 * "access_list") and branches, blocking and deleting them. Invited users are ordinary users of
 * the Store ({@link Backend.Store#newUser}) with is_normal_user 1, so they can log in: with a
 * temporary password (printed, and given by GET /dev/invitation?email=..) and change_password 1.
 * Each user row carries its own vendor_business_id (the user's membership id, kept on the user
 * as member_id), which the access and branch updates name the user by.
 */
public class UserRoutes {
    public static void register(Backend b) {
        b.route(Backend.API + "users/list", UserRoutes::list);
        b.route(Backend.API + "users/block", UserRoutes::block);
        b.route(Backend.API + "users/delete", UserRoutes::delete);
        b.route(Backend.API + "users/access-list", UserRoutes::accessList);
        b.route(Backend.API + "users/create", UserRoutes::create);
        b.route(Backend.API + "users/update-access", UserRoutes::updateAccess);
        b.route(Backend.API + "users/update-branch", UserRoutes::updateBranch);
        b.route("dev/invitation", r -> {
            JSONObject inv = r.store.find("invitations", "email", r.s("email"));
            if (inv == null) return Backend.fail("No invitation was sent to " + r.s("email"));
            return Backend.ok("Invitation").put("password", inv.getString("password"));
        });
    }

    private static Object list(Backend.Request r) throws Exception {
        JSONObject me = manager(r);
        JSONArray rows = new JSONArray();
        for (JSONObject u : r.store.of("users", r.vendorId())) {
            if (u == me || u.optInt("deleted") == 1 || u.optInt("is_normal_user") != 1) continue;
            int status = u.optInt("status", 1);
            // An invited user who has set a password is active from then on.
            if (status == 4 && u.optInt("change_password") == 0) {
                status = 1;
                u.put("status", 1).put("active_on", Dates.now());
            }
            rows.put(new JSONObject()
                    .put("id", u.optString("user_id"))
                    .put("name", (u.optString("first_name") + " " + u.optString("last_name")).trim())
                    .put("email", u.optString("email"))
                    .put("status", status)
                    .put("active_on", u.optString("active_on"))
                    .put("blocked_on", u.optString("blocked_on"))
                    .put("vendor_business_id", memberId(r.store, u))
                    .put("access", copy(u.optJSONArray("user_access")))
                    .put("branch_access", copy(u.optJSONArray("branch_access"))));
        }
        return Backend.ok("").put("data", rows);
    }

    private static Object block(Backend.Request r) throws Exception {
        manager(r);
        JSONObject u = member(r, r.s("block_user_id"));
        boolean ar = r.arabic();
        String blockUser = r.s("block_user");
        String blockPayment = r.s("block_payment");
        if (blockUser.equals("1")) {
            if (u.optInt("status") == 4) throw Backend.refuse(ar ? "لم يقبل المستخدم الدعوة بعد" : "The user has not accepted the invitation yet.");
            u.put("status", 2).put("blocked_on", Dates.now());
            // Ends the blocked user's session.
            u.put("token", r.store.newToken());
            return Backend.ok(ar ? "تم حظر المستخدم" : "User blocked.");
        }
        if (blockPayment.equals("1")) {
            if (u.optInt("status") != 1) throw Backend.refuse(ar ? "المستخدم غير نشط" : "The user is not active.");
            u.put("status", 3).put("blocked_on", Dates.now());
            return Backend.ok(ar ? "تم حظر المدفوعات" : "Payments blocked.");
        }
        if (blockUser.equals("0") && blockPayment.equals("0")) {
            if (u.optInt("status") != 2 && u.optInt("status") != 3)
                throw Backend.refuse(ar ? "المستخدم غير محظور" : "The user is not blocked.");
            u.put("status", u.optInt("change_password") == 1 ? 4 : 1).put("blocked_on", "");
            return Backend.ok(ar ? "تم إلغاء الحظر" : "User unblocked.");
        }
        throw Backend.refuse(ar ? "طلب غير صحيح" : "Invalid request.");
    }

    private static Object delete(Backend.Request r) throws Exception {
        manager(r);
        JSONObject u = member(r, r.s("delete_user_id"));
        u.put("deleted", 1).put("status", 0).put("token", r.store.newToken());
        return Backend.ok(r.arabic() ? "تم حذف المستخدم" : "User deleted.");
    }

    private static Object accessList(Backend.Request r) throws Exception {
        manager(r);
        JSONArray rights = new JSONArray();
        JSONArray all = r.store.dataArray("access_list");
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            rights.put(new JSONObject().put("key", a.optString("key")).put("value", ProductRoutes.text(a, "value", r.arabic())));
        }
        return Backend.ok("").put("data", rights).put("branches", ProductRoutes.branchOptions(r.store, r.vendorId(), r.arabic()));
    }

    private static Object create(Backend.Request r) throws Exception {
        manager(r);
        boolean ar = r.arabic();
        String first = r.need("first_name", ar ? "يرجى إدخال الاسم الأول" : "Please enter the first name.");
        String last = r.need("last_name", ar ? "يرجى إدخال اسم العائلة" : "Please enter the last name.");
        String email = r.s("email").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw Backend.refuse(ar ? "البريد الإلكتروني غير صحيح" : "Please enter a valid email.");
        String mobile = r.s("mobile").replace(" ", "");
        if (!mobile.matches("\\+?[0-9]{8,15}"))
            throw Backend.refuse(ar ? "رقم الهاتف غير صحيح" : "Please enter a valid mobile number.");
        if (r.store.userByEmail(email) != null)
            throw Backend.refuse(ar ? "هذا البريد مسجل مسبقاً" : "This email is already registered.");
        JSONArray access = accessKeys(r, r.array("access_level"));
        JSONArray branches = branchKeys(r, r.array("branch_id"));

        String password = temporaryPassword();
        JSONObject u = r.store.newUser(r.vendorId(), first, last, email, mobile, password, 1, access);
        u.put("branch_access", branches).put("change_password", 1).put("status", 4).put("active_on", Dates.now());
        memberId(r.store, u);
        JSONObject inv = r.store.find("invitations", "email", email);
        if (inv == null) r.store.list("invitations").add(inv = new JSONObject().put("email", email));
        inv.put("password", password).put("user_id", u.optString("user_id"));
        System.out.println("[backend] invitation for " + email + " / " + mobile + ": password " + password);
        return Backend.ok(ar ? "تم إرسال الدعوة" : "The invitation has been sent to " + email + ".");
    }

    private static Object updateAccess(Backend.Request r) throws Exception {
        manager(r);
        JSONObject u = memberByVendorId(r);
        u.put("user_access", accessKeys(r, r.array("access_level")));
        return Backend.ok(r.arabic() ? "تم تحديث الصلاحيات" : "Access updated.");
    }

    private static Object updateBranch(Backend.Request r) throws Exception {
        manager(r);
        JSONObject u = memberByVendorId(r);
        u.put("branch_access", branchKeys(r, r.array("branch_id")));
        return Backend.ok(r.arabic() ? "تم تحديث الفروع" : "Branches updated.");
    }

    // ------------------------------------------------------------------ helpers

    /** The caller, who must be an admin or have the invite_user right. */
    private static JSONObject manager(Backend.Request r) throws Exception {
        JSONObject me = r.user();
        if (me.optInt("is_normal_user") == 1 && !ProductRoutes.contains(me.optJSONArray("user_access") == null
                ? new JSONArray() : me.getJSONArray("user_access"), "invite_user"))
            throw Backend.refuse(r.arabic() ? "ليس لديك صلاحية إدارة المستخدمين" : "You don't have access to manage users.");
        return me;
    }

    /** An invited user of the caller's account, by user_id. */
    private static JSONObject member(Backend.Request r, String userId) throws Exception {
        JSONObject u = r.store.user(userId);
        if (u == null || u.optInt("deleted") == 1 || u.optInt("is_normal_user") != 1
                || !u.optString("vendor_business_id").equals(r.vendorId()) || u == r.user())
            throw Backend.refuse(r.arabic() ? "المستخدم غير موجود" : "User not found.");
        return u;
    }

    /** An invited user of the caller's account, by the row's vendor_business_id (or its user id). */
    private static JSONObject memberByVendorId(Backend.Request r) throws Exception {
        String id = r.s("access_vendor_business_id");
        for (JSONObject u : r.store.of("users", r.vendorId()))
            if (!id.isEmpty() && id.equals(u.optString("member_id"))) return member(r, u.optString("user_id"));
        return member(r, id);
    }

    /** The user's own membership id, made on first need. */
    static String memberId(Backend.Store store, JSONObject u) throws Exception {
        if (u.optString("member_id").isEmpty()) u.put("member_id", store.nextId());
        return u.getString("member_id");
    }

    private static JSONArray accessKeys(Backend.Request r, JSONArray asked) throws Exception {
        JSONArray all = r.store.dataArray("access_list");
        JSONArray out = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String key = asked.optString(i);
            if (ProductRoutes.find(all, "key", key) == null)
                throw Backend.refuse((r.arabic() ? "صلاحية غير معروفة: " : "Unknown access right: ") + key);
            if (!ProductRoutes.contains(out, key)) out.put(key);
        }
        return out;
    }

    private static JSONArray branchKeys(Backend.Request r, JSONArray asked) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String key = asked.optString(i);
            if (!ProductRoutes.isBranch(r.store, r.vendorId(), key))
                throw Backend.refuse((r.arabic() ? "فرع غير معروف: " : "Unknown branch: ") + key);
            if (!ProductRoutes.contains(out, key)) out.put(key);
        }
        return out;
    }

    private static JSONArray copy(JSONArray a) throws Exception {
        return a == null ? new JSONArray() : new JSONArray(a.toString());
    }

    private static String temporaryPassword() throws Exception {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        java.security.SecureRandom random = new java.security.SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }
}
