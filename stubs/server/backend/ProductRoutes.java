package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in backend: the product availability screen's endpoints (product list per branch,
 * availability of products and add-ons, branch open/busy). Each vendor account gets its own copy
 * of data.json's "branches", "products" and "addons" on first use; every status change is kept in
 * that copy. A product in a branch is addressed by its epl_id (one per branch and product). Timed
 * unavailability (1 h, 2 h, 4 h, until the next day) ends by itself.
 */
public class ProductRoutes {
    static final String STATE = "product_state";

    public static void register(Backend b) {
        b.route(Backend.API + "products/list", ProductRoutes::list);
        b.route(Backend.API + "products/availability", ProductRoutes::availability);
        b.route(Backend.API + "products/branch-status", ProductRoutes::branchStatus);
    }

    // ------------------------------------------------------------------ state

    /**
     * The account's catalogue, made from data.json the first time it is asked for.
     */
    static JSONObject state(Backend.Store store, String vendorBusinessId) throws Exception {
        List<JSONObject> kept = store.of(STATE, vendorBusinessId);
        if (!kept.isEmpty()) return kept.get(0);

        JSONObject s = new JSONObject();
        s.put("vendor_business_id", vendorBusinessId);
        JSONArray branches = new JSONArray();
        JSONArray data = store.dataArray("branches");
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            branches.put(new JSONObject()
                    .put("id", d.optString("id"))
                    .put("name", d.optString("name"))
                    .put("name_ar", d.optString("name_ar"))
                    .put("status", d.optInt("status", 1)));
        }
        s.put("branches", branches);

        JSONArray products = new JSONArray();
        JSONArray epl = new JSONArray();
        data = store.dataArray("products");
        for (int i = 0; i < data.length(); i++) {
            JSONObject d = data.getJSONObject(i);
            JSONObject p = new JSONObject(d.toString());
            p.put("status", d.optInt("availability_status", 1));
            products.put(p);
            JSONArray in = d.optJSONArray("branches");
            for (int k = 0; k < branches.length(); k++) {
                String branchId = branches.getJSONObject(k).getString("id");
                if (in != null && !contains(in, branchId)) continue;
                epl.put(new JSONObject()
                        .put("epl_id", store.nextId())
                        .put("branch_id", branchId)
                        .put("product_id", d.optString("id"))
                        .put("status", 1));
            }
        }
        s.put("products", products);
        s.put("epl", epl);
        s.put("addon_status", new JSONObject());
        s.put("selected_branch", new JSONObject());
        store.list(STATE).add(s);
        return s;
    }

    /**
     * The branches the user may see: all for an admin, only those of branch_access for an
     * invited user.
     */
    static List<JSONObject> visibleBranches(Backend.Store store, JSONObject user) throws Exception {
        JSONObject s = state(store, user.optString("vendor_business_id"));
        JSONArray all = s.getJSONArray("branches");
        JSONArray allowed = user.optJSONArray("branch_access");
        boolean limited = user.optInt("is_normal_user") == 1;
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject br = all.getJSONObject(i);
            if (!limited || (allowed != null && contains(allowed, br.getString("id")))) out.add(br);
        }
        return out;
    }

    /** The account's branches as {key, value} rows in the caller's language. */
    static JSONArray branchOptions(Backend.Store store, String vendorBusinessId, boolean arabic) throws Exception {
        JSONArray all = state(store, vendorBusinessId).getJSONArray("branches");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject br = all.getJSONObject(i);
            out.put(new JSONObject().put("key", br.getString("id")).put("value", text(br, "name", arabic)));
        }
        return out;
    }

    /** True when the id is one of the account's branches. */
    static boolean isBranch(Backend.Store store, String vendorBusinessId, String branchId) throws Exception {
        JSONArray all = state(store, vendorBusinessId).getJSONArray("branches");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("id").equals(branchId)) return true;
        return false;
    }

    // ------------------------------------------------------------------ routes

    private static Object list(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject s = state(r.store, r.vendorId());
        boolean allocated = s.getJSONArray("branches").length() > 0;
        JSONObject data = new JSONObject().put("is_branch_allocated", allocated ? 1 : 0);
        JSONArray branchRows = new JSONArray();
        JSONArray productRows = new JSONArray();
        data.put("branch", branchRows).put("product", productRows);

        if (!allocated) {
            JSONArray products = s.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject p = products.getJSONObject(i);
                productRows.put(row(r, s, p, null, ""));
            }
            return Backend.ok("").put("data", data);
        }

        List<JSONObject> visible = visibleBranches(r.store, user);
        if (visible.isEmpty())
            return Backend.ok(r.arabic() ? "لا يوجد فرع مخصص لك" : "No branch is assigned to you").put("data", data);

        // The branch asked for, else the one this user chose last, else the first one.
        String userId = user.optString("user_id");
        String branchId = r.s("branch_id");
        if (find(visible, "id", branchId) == null)
            branchId = s.getJSONObject("selected_branch").optString(userId);
        if (find(visible, "id", branchId) == null)
            branchId = visible.get(0).getString("id");
        s.getJSONObject("selected_branch").put(userId, branchId);

        for (JSONObject br : visible)
            branchRows.put(new JSONObject()
                    .put("id", br.getString("id"))
                    .put("value", text(br, "name", r.arabic()))
                    .put("selected", br.getString("id").equals(branchId) ? 1 : 0)
                    .put("status", br.optInt("status", 1)));

        JSONArray epl = s.getJSONArray("epl");
        for (int i = 0; i < epl.length(); i++) {
            JSONObject e = epl.getJSONObject(i);
            if (!e.getString("branch_id").equals(branchId)) continue;
            JSONObject p = product(s, e.getString("product_id"));
            if (p != null) productRows.put(row(r, s, p, e, branchId));
        }
        return Backend.ok("").put("data", data);
    }

    /** One product row with its add-on groups; e is the branch entry (null without branches). */
    private static JSONObject row(Backend.Request r, JSONObject s, JSONObject p, JSONObject e, String branchId) throws Exception {
        boolean ar = r.arabic();
        JSONObject row = new JSONObject()
                .put("product_id", p.optString("id"))
                .put("epl_id", e == null ? "" : e.getString("epl_id"))
                .put("name", text(p, "name", ar))
                .put("price", money(p.optString("price")))
                .put("availability_status", available(e == null ? p : e));
        JSONArray groups = new JSONArray();
        JSONArray ids = p.optJSONArray("addons");
        for (int g = 0; ids != null && g < ids.length(); g++) {
            JSONObject group = addonGroup(r.store, ids.optString(g));
            if (group == null) continue;
            JSONArray items = new JSONArray();
            JSONArray all = group.optJSONArray("items");
            for (int k = 0; all != null && k < all.length(); k++) {
                JSONObject a = all.getJSONObject(k);
                items.put(new JSONObject()
                        .put("adons_id", a.optString("id"))
                        .put("name", text(a, "name", ar))
                        .put("price", money(a.optString("price")))
                        .put("availability_status", available(addonState(s, branchId, a.optString("id")))));
            }
            groups.put(new JSONObject().put("name", text(group, "name", ar)).put("add_ons_item", items));
        }
        row.put("add_ons_list", groups);
        return row;
    }

    private static Object availability(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject s = state(r.store, r.vendorId());
        int status = r.i("status", -1);
        if (status < 0 || status > 5 || !r.has("status"))
            throw Backend.refuse(r.arabic() ? "حالة غير صحيحة" : "Invalid status.");
        JSONArray productIds = r.array("product_id");
        JSONArray eplIds = r.array("epl_id");
        JSONArray addonIds = r.array("adons_id");
        if (productIds.length() + eplIds.length() + addonIds.length() == 0)
            throw Backend.refuse(r.arabic() ? "يرجى اختيار المنتجات" : "Please select products.");

        boolean allocated = s.getJSONArray("branches").length() > 0;
        String branchId = "";
        List<JSONObject> visible = visibleBranches(r.store, user);
        if (allocated) {
            branchId = r.s("branch_id");
            if (find(visible, "id", branchId) == null)
                throw Backend.refuse(r.arabic() ? "يرجى اختيار الفرع" : "Please choose one of your branches.");
        }

        // Everything is checked before anything changes.
        List<JSONObject> targets = new ArrayList<>();
        for (int i = 0; i < eplIds.length(); i++) {
            JSONObject e = find(s.getJSONArray("epl"), "epl_id", eplIds.optString(i));
            if (e == null || find(visible, "id", e.getString("branch_id")) == null)
                throw Backend.refuse(notFound(r));
            targets.add(e);
        }
        for (int i = 0; i < productIds.length(); i++) {
            String id = productIds.optString(i);
            JSONObject t = null;
            if (allocated) {
                JSONArray epl = s.getJSONArray("epl");
                for (int k = 0; k < epl.length(); k++) {
                    JSONObject e = epl.getJSONObject(k);
                    if (e.getString("branch_id").equals(branchId) && e.getString("product_id").equals(id)) t = e;
                }
            } else {
                t = product(s, id);
            }
            if (t == null) throw Backend.refuse(notFound(r));
            targets.add(t);
        }
        for (int i = 0; i < addonIds.length(); i++) {
            String id = addonIds.optString(i);
            if (!addonOffered(r.store, s, branchId, id)) throw Backend.refuse(notFound(r));
            targets.add(addonState(s, branchId, id));
        }

        for (JSONObject t : targets) setStatus(t, status);
        String[] words = {"unavailable", "available", "unavailable for 1 hour", "unavailable for 2 hours",
                "unavailable for 4 hours", "unavailable until tomorrow"};
        String[] wordsAr = {"غير متوفر", "متوفر", "غير متوفر لمدة ساعة", "غير متوفر لمدة ساعتين",
                "غير متوفر لمدة 4 ساعات", "غير متوفر حتى الغد"};
        return Backend.ok(r.arabic()
                ? "تم التحديث: " + targets.size() + " " + wordsAr[status]
                : targets.size() + (targets.size() == 1 ? " item is now " : " items are now ") + words[status]);
    }

    private static Object branchStatus(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject s = state(r.store, r.vendorId());
        if (s.getJSONArray("branches").length() == 0)
            throw Backend.refuse(r.arabic() ? "لا توجد فروع" : "This business has no branches.");
        JSONObject br = find(visibleBranches(r.store, user), "id", r.s("branch_id"));
        if (br == null) throw Backend.refuse(r.arabic() ? "يرجى اختيار الفرع" : "Please choose one of your branches.");
        String status = r.s("status");
        if (!status.equals("0") && !status.equals("1"))
            throw Backend.refuse(r.arabic() ? "حالة غير صحيحة" : "Invalid status.");
        br.put("status", Integer.parseInt(status));
        String name = text(br, "name", r.arabic());
        if (r.arabic()) return Backend.ok(name + (status.equals("1") ? " متاح الآن" : " مشغول الآن"));
        return Backend.ok(name + (status.equals("1") ? " is now open" : " is now busy"));
    }

    // ------------------------------------------------------------------ helpers

    /** 1 when available now; a timed unavailability that has run out becomes available again. */
    static int available(JSONObject o) throws Exception {
        int status = o.optInt("status", 1);
        if (status == 1) return 1;
        long until = o.optLong("until", 0);
        if (until > 0 && System.currentTimeMillis() >= until) {
            o.put("status", 1);
            o.remove("until");
            return 1;
        }
        return 0;
    }

    /** 0 off, 1 on, 2/3/4 off for 1/2/4 hours, 5 off until midnight. */
    static void setStatus(JSONObject o, int status) throws Exception {
        o.put("status", status);
        long now = System.currentTimeMillis();
        long hour = 3600_000L;
        if (status == 2) o.put("until", now + hour);
        else if (status == 3) o.put("until", now + 2 * hour);
        else if (status == 4) o.put("until", now + 4 * hour);
        else if (status == 5) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH, 1);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            o.put("until", c.getTimeInMillis());
        } else o.remove("until");
    }

    private static JSONObject addonState(JSONObject s, String branchId, String addonId) throws Exception {
        JSONObject all = s.getJSONObject("addon_status");
        String key = branchId + ":" + addonId;
        JSONObject o = all.optJSONObject(key);
        if (o == null) {
            o = new JSONObject().put("status", 1);
            all.put(key, o);
        }
        return o;
    }

    /** True when a product offered in the branch (or anywhere, without branches) has the add-on. */
    private static boolean addonOffered(Backend.Store store, JSONObject s, String branchId, String addonId) throws Exception {
        Set<String> productIds = new LinkedHashSet<>();
        if (branchId.isEmpty()) {
            JSONArray products = s.getJSONArray("products");
            for (int i = 0; i < products.length(); i++) productIds.add(products.getJSONObject(i).optString("id"));
        } else {
            JSONArray epl = s.getJSONArray("epl");
            for (int i = 0; i < epl.length(); i++)
                if (epl.getJSONObject(i).getString("branch_id").equals(branchId))
                    productIds.add(epl.getJSONObject(i).getString("product_id"));
        }
        for (String id : productIds) {
            JSONObject p = product(s, id);
            JSONArray groups = p == null ? null : p.optJSONArray("addons");
            for (int g = 0; groups != null && g < groups.length(); g++) {
                JSONObject group = addonGroup(store, groups.optString(g));
                JSONArray items = group == null ? null : group.optJSONArray("items");
                if (items != null && find(items, "id", addonId) != null) return true;
            }
        }
        return false;
    }

    private static JSONObject product(JSONObject s, String id) throws Exception {
        return find(s.getJSONArray("products"), "id", id);
    }

    private static JSONObject addonGroup(Backend.Store store, String id) throws Exception {
        return find(store.dataArray("addons"), "id", id);
    }

    private static String notFound(Backend.Request r) throws Exception {
        return r.arabic() ? "المنتج غير موجود" : "Product not found.";
    }

    static JSONObject find(JSONArray list, String key, String value) throws Exception {
        if (value == null || value.isEmpty()) return null;
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) return o;
        }
        return null;
    }

    static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        if (value == null || value.isEmpty()) return null;
        for (JSONObject o : list)
            if (value.equals(o.optString(key))) return o;
        return null;
    }

    static boolean contains(JSONArray a, String value) throws Exception {
        for (int i = 0; i < a.length(); i++)
            if (value.equals(a.optString(i))) return true;
        return false;
    }

    /** The Arabic text (key + "_ar") in Arabic when there is one, else the English one. */
    static String text(JSONObject o, String key, boolean arabic) throws Exception {
        String ar = o.optString(key + "_ar");
        return arabic && !ar.isEmpty() ? ar : o.optString(key);
    }

    /** An amount with three decimals, e.g. "1.250". */
    static String money(String amount) throws Exception {
        double d;
        try {
            d = Double.parseDouble(amount.trim());
        } catch (Exception e) {
            d = 0;
        }
        return String.format(java.util.Locale.ENGLISH, "%.3f", d);
    }
}
