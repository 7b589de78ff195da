/*
 * Registers web-link routes that act on link rows of the caller's vendor account in the store list
 * web_links. link and item look up the row named in the request and refuse when it is missing, so
 * each action reaches only the caller's own links. Items are objects inside a link's item array,
 * and parentOf and itemDelete match them by identity, so they need the stored objects, not copies.
 * New links go to the front of the list. The page route checks no user; it shows only active
 * items, skipping tracked items with no stock, and HTML-escapes the names.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/**
 * Stand-in backend: web links (a named payment page with items a customer can buy) and their
 * items. Links are kept per vendor account in the store list "web_links"; items (with an optional
 * image, kept by {@link Backend.Store#saveFile}) live inside their link. Each link has a public
 * page at /web-link/{id} that lists its active items.
 */
public class WebLinkRoutes {
    static final String LIST = "web_links";

    public static void register(Backend b) {
        b.route(Backend.API + "weblink/list", WebLinkRoutes::list);
        b.route(Backend.API + "weblink/status", WebLinkRoutes::status);
        b.route(Backend.API + "weblink/delete", WebLinkRoutes::delete);
        b.route(Backend.API + "weblink/details", WebLinkRoutes::details);
        b.route(Backend.API + "weblink/create", r -> save(r, true));
        b.route(Backend.API + "weblink/update", r -> save(r, false));
        b.route(Backend.API + "weblink/item-status", WebLinkRoutes::itemStatus);
        b.route(Backend.API + "weblink/item-delete", WebLinkRoutes::itemDelete);
        b.route(Backend.API + "weblink/item-save", r -> saveItem(r, true));
        b.route(Backend.API + "weblink/item-update", r -> saveItem(r, false));
        b.routePrefix("web-link", WebLinkRoutes::page);
    }

    private static Object list(Backend.Request r) throws Exception {
        r.user();
        JSONArray rows = new JSONArray();
        for (JSONObject link : r.store.of(LIST, r.vendorId())) {
            JSONArray items = new JSONArray();
            JSONArray all = link.getJSONArray("item");
            for (int i = 0; i < all.length(); i++) {
                JSONObject it = all.getJSONObject(i);
                items.put(new JSONObject()
                        .put("web_link_item_id", it.getString("web_link_item_id"))
                        .put("item_name_eng", r.arabic() ? it.getString("item_name_ar") : it.getString("item_name_eng"))
                        .put("price", it.getString("price"))
                        .put("status", it.getInt("status")));
            }
            rows.put(new JSONObject()
                    .put("web_link_id", link.getString("web_link_id"))
                    .put("web_link_name", link.getString("web_link_name"))
                    .put("created_by", link.getString("created_by"))
                    .put("status", link.getInt("status"))
                    .put("url", r.store.baseUrl + "web-link/" + link.getString("web_link_id"))
                    .put("item", items));
        }
        return Backend.ok("").put("data", rows);
    }

    private static Object details(Backend.Request r) throws Exception {
        JSONObject link = link(r);
        JSONArray items = new JSONArray();
        JSONArray all = link.getJSONArray("item");
        for (int i = 0; i < all.length(); i++) items.put(new JSONObject(all.getJSONObject(i).toString()));
        JSONObject data = new JSONObject()
                .put("web_link_name", link.getString("web_link_name"))
                .put("language", link.getString("language"))
                .put("service_charge", link.getInt("service_charge"))
                .put("is_credit_card", link.getInt("is_credit_card"))
                .put("item", items);
        return Backend.ok("").put("data", data);
    }

    /** Create (no web_link_id) or update a link's name and options. */
    private static Object save(Backend.Request r, boolean create) throws Exception {
        JSONObject user = r.user();
        JSONObject account = r.account();
        JSONObject link = create ? new JSONObject() : link(r);
        String name = r.s("web_link_name");
        if (name.isEmpty()) throw Backend.refuse(r.arabic() ? "يرجى إدخال اسم الرابط" : "Please enter the web link name.");
        if (name.length() > 100) throw Backend.refuse(r.arabic() ? "الاسم طويل جداً" : "The name is too long.");
        for (JSONObject other : r.store.of(LIST, r.vendorId()))
            if (other != link && other.getString("web_link_name").equalsIgnoreCase(name))
                throw Backend.refuse(r.arabic() ? "يوجد رابط بهذا الاسم" : "A web link with this name already exists.");
        String language = r.s("language").toLowerCase().startsWith("ar") ? "ar" : "eng";
        // 1 = the vendor pays the service charge, 2 = the customer does.
        int charge = r.i("service_charge", 2) == 1 ? 1 : 2;
        // Card payment only when the account takes cards.
        int card = r.i("is_credit_card", 0) == 1 && takesCards(account) ? 1 : 0;

        link.put("web_link_name", name).put("language", language).put("service_charge", charge).put("is_credit_card", card);
        if (create) {
            link.put("web_link_id", r.store.nextId())
                    .put("vendor_business_id", r.vendorId())
                    .put("created_by", (user.optString("first_name") + " " + user.optString("last_name")).trim())
                    .put("created_at", Dates.now())
                    .put("status", 1)
                    .put("item", new JSONArray());
            r.store.list(LIST).add(0, link);
            return Backend.ok(r.arabic() ? "تم إنشاء الرابط" : "Web link created.").put("id", Integer.parseInt(link.getString("web_link_id")));
        }
        return Backend.ok(r.arabic() ? "تم تحديث الرابط" : "Web link updated.");
    }

    private static Object status(Backend.Request r) throws Exception {
        JSONObject link = link(r);
        int status = onOff(r);
        link.put("status", status);
        if (status == 1) return Backend.ok(r.arabic() ? "تم تفعيل الرابط" : "Web link activated.");
        return Backend.ok(r.arabic() ? "تم إيقاف الرابط" : "Web link deactivated.");
    }

    private static Object delete(Backend.Request r) throws Exception {
        JSONObject link = link(r);
        r.store.list(LIST).remove(link);
        return Backend.ok(r.arabic() ? "تم حذف الرابط" : "Web link deleted.");
    }

    private static Object itemStatus(Backend.Request r) throws Exception {
        JSONObject item = item(r);
        int status = onOff(r);
        item.put("status", status);
        if (status == 1) return Backend.ok(r.arabic() ? "تم تفعيل العنصر" : "Item activated.");
        return Backend.ok(r.arabic() ? "تم إيقاف العنصر" : "Item deactivated.");
    }

    private static Object itemDelete(Backend.Request r) throws Exception {
        JSONObject item = item(r);
        JSONArray items = parentOf(r, item).getJSONArray("item");
        for (int i = 0; i < items.length(); i++)
            if (items.getJSONObject(i) == item) {
                items.remove(i);
                break;
            }
        return Backend.ok(r.arabic() ? "تم حذف العنصر" : "Item deleted.");
    }

    /** Multipart: item fields and an optional image; an update without an image keeps the old one. */
    private static Object saveItem(Backend.Request r, boolean create) throws Exception {
        JSONObject account = r.account();
        JSONObject link = link(r);
        JSONObject item = create ? new JSONObject() : item(r);
        if (!create && parentOf(r, item) != link)
            throw Backend.refuse(r.arabic() ? "العنصر غير موجود" : "Item not found.");
        boolean ar = r.arabic();
        String nameEng = r.s("item_name_eng");
        String nameAr = r.s("item_name_ar");
        if (nameEng.isEmpty()) throw Backend.refuse(ar ? "يرجى إدخال الاسم بالإنجليزية" : "Please enter the English name.");
        if (nameAr.isEmpty()) throw Backend.refuse(ar ? "يرجى إدخال الاسم بالعربية" : "Please enter the Arabic name.");
        double price = r.d("price", -1);
        if (price <= 0) throw Backend.refuse(ar ? "يرجى إدخال سعر صحيح" : "Please enter a valid price.");
        double limit = account.optDouble("max_amount_limit", 0);
        if (limit > 0 && price > limit)
            throw Backend.refuse((ar ? "لا يمكن أن يتجاوز المبلغ " : "The amount cannot be more than ") + ProductRoutes.money("" + limit));
        int enable = r.i("enable_quantity", 0) == 1 ? 1 : 0;
        int quantity = r.i("quantity", 0);
        if (quantity < 0 || (enable == 1 && quantity == 0))
            throw Backend.refuse(ar ? "يرجى إدخال الكمية" : "Please enter the stock quantity.");
        String image = r.store.saveFile(r.files.get("image"));

        item.put("item_name_eng", nameEng)
                .put("item_name_ar", nameAr)
                .put("price", ProductRoutes.money("" + price))
                .put("quantity", quantity)
                .put("enable_quantity", enable)
                .put("desc_eng", r.s("desc_eng"))
                .put("desc_ar", r.s("desc_ar"));
        if (!image.isEmpty()) item.put("image", image);
        if (create) {
            item.put("web_link_item_id", r.store.nextId()).put("status", 1);
            if (!item.has("image")) item.put("image", "");
            link.getJSONArray("item").put(item);
            return Backend.ok(ar ? "تمت إضافة العنصر" : "Item added.");
        }
        return Backend.ok(ar ? "تم تحديث العنصر" : "Item updated.");
    }

    /** The public payment page of a link: its name and active items, or a notice. */
    private static Object page(Backend.Request r) throws Exception {
        String id = r.path.substring("web-link/".length());
        JSONObject link = r.store.find(LIST, "web_link_id", id);
        if (link == null) return "<html><body><h3>This link does not exist.</h3></body></html>";
        if (link.getInt("status") != 1) return "<html><body><h3>This link is not active.</h3></body></html>";
        boolean ar = link.getString("language").equals("ar");
        StringBuilder html = new StringBuilder("<html><body" + (ar ? " dir=\"rtl\"" : "") + "><h2>")
                .append(escape(link.getString("web_link_name"))).append("</h2><ul>");
        JSONArray items = link.getJSONArray("item");
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            if (it.getInt("status") != 1) continue;
            if (it.getInt("enable_quantity") == 1 && it.getInt("quantity") <= 0) continue;
            html.append("<li>").append(escape(it.getString(ar ? "item_name_ar" : "item_name_eng")))
                    .append(" - ").append(it.getString("price")).append(ar ? " د.ك" : " KD").append("</li>");
        }
        return html.append("</ul></body></html>").toString();
    }

    // ------------------------------------------------------------------ helpers

    /** The caller's link named by web_link_id, or a refusal. */
    private static JSONObject link(Backend.Request r) throws Exception {
        r.user();
        String id = r.s("web_link_id");
        for (JSONObject link : r.store.of(LIST, r.vendorId()))
            if (link.getString("web_link_id").equals(id)) return link;
        throw Backend.refuse(r.arabic() ? "الرابط غير موجود" : "Web link not found.");
    }

    /**
     * The caller's item named by web_link_item_id, in the link named by web_link_id, or in any of
     * the caller's links when that id is "0" or missing.
     */
    private static JSONObject item(Backend.Request r) throws Exception {
        r.user();
        String id = r.s("web_link_item_id");
        String linkId = r.s("web_link_id");
        for (JSONObject link : r.store.of(LIST, r.vendorId())) {
            if (!linkId.isEmpty() && !linkId.equals("0") && !link.getString("web_link_id").equals(linkId)) continue;
            JSONObject it = ProductRoutes.find(link.getJSONArray("item"), "web_link_item_id", id);
            if (it != null) return it;
        }
        throw Backend.refuse(r.arabic() ? "العنصر غير موجود" : "Item not found.");
    }

    private static JSONObject parentOf(Backend.Request r, JSONObject item) throws Exception {
        List<JSONObject> links = r.store.of(LIST, r.vendorId());
        for (JSONObject link : links) {
            JSONArray items = link.getJSONArray("item");
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i) == item) return link;
        }
        throw Backend.refuse("Item not found.");
    }

    /** The account's credit_card_payment setting: an object with is_credit_card, or a number. */
    static boolean takesCards(JSONObject account) throws Exception {
        JSONObject o = account.optJSONObject("credit_card_payment");
        return o != null ? o.optInt("is_credit_card") == 1 : account.optInt("credit_card_payment") == 1;
    }

    private static int onOff(Backend.Request r) throws Exception {
        String s = r.s("status");
        if (!s.equals("0") && !s.equals("1")) throw Backend.refuse(r.arabic() ? "حالة غير صحيحة" : "Invalid status.");
        return Integer.parseInt(s);
    }

    static String escape(String s) throws Exception {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
