package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in backend: the profile sections (data.json "profile_sections") filled with the caller's
 * values, their submit addresses, the bank details, the help contacts (data.json
 * "contact_details") and the terms (data.json "terms").
 * <p>
 * api/profile/sections answers {@code data} = {profile_status, and one section per key:
 * personal_detail, business_detail, bank_detail, kyc_detail, contact_details, commission_details,
 * notification_details, change_password}. A section is what ShowDetailActivity/EditDetailActivity
 * read from the session: {@code field[]} (title, value, inputType, key_name, mandatory, editable,
 * placeholder, select_value[{key, value, child_elements[]}], child_elements{} for a toggle), and
 * the extras a screen needs: title, url (the submit address), is_api, can_edit, warn, hide_blank,
 * and from_bank_details / for_commission where they apply. The commission section holds debit[]
 * and credit[] instead of fields.
 * <p>
 * A section's values belong to its owner: the user ("user") or the vendor account ("account").
 * A field with a "source" reads and writes that key of the user/account object itself (so the
 * login data shows the change); the others are kept in the store list "profile_values". A submit
 * (JSON or multipart) checks every field it names against the section's definition, and saves
 * nothing when one is wrong. Changing a "warn" section of an active profile (profile_status 3) puts
 * it under review (2); GET /dev/approve-profile?email=.. makes it active again.
 */
public class ProfileRoutes {
    static final String VALUES = "profile_values";

    public static void register(Backend b) {
        b.route(Backend.API + "profile/sections", ProfileRoutes::sections);
        b.route(Backend.API + "profile/contact-details", ProfileRoutes::contactDetails);
        b.route(Backend.API + "tnc/get-tnc-data", ProfileRoutes::terms);
        JSONObject defs = b.store.dataObject("profile_sections");
        for (String key : defs.keySet()) {
            String path = defs.optJSONObject(key).optString("path");
            if (!path.isEmpty()) b.route(Backend.API + path, r -> submit(r, key));
        }
        b.route("dev/approve-profile", r -> {
            JSONObject u = r.store.userByEmail(r.s("email"));
            JSONObject acc = u == null ? null : r.store.account(u.optString("vendor_business_id"));
            if (acc == null) return Backend.fail("No account for " + r.s("email"));
            acc.put("profile_status", 3);
            return Backend.ok("Profile approved");
        });
    }

    // ------------------------------------------------------------------ sections

    private static Object sections(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        JSONObject account = r.account();
        boolean ar = r.arabic();
        JSONObject data = new JSONObject().put("profile_status", account.optInt("profile_status", 3));
        JSONObject defs = r.store.dataObject("profile_sections");
        for (String key : defs.keySet()) {
            JSONObject def = defs.getJSONObject(key);
            Owner owner = owner(r, def);
            JSONObject out = new JSONObject()
                    .put("title", ProductRoutes.text(def, "title", ar))
                    .put("url", def.optString("path").isEmpty() ? "" : r.store.baseUrl + Backend.API + def.getString("path"))
                    .put("is_api", def.optBoolean("is_api"))
                    .put("can_edit", def.optBoolean("can_edit") && !def.optString("path").isEmpty() && mayEdit(user, def))
                    .put("warn", def.optBoolean("warn"))
                    .put("hide_blank", def.optBoolean("hide_blank", true));
            if (def.has("from_bank_details")) out.put("from_bank_details", def.optBoolean("from_bank_details"));
            if (def.optBoolean("for_commission")) {
                out.put("for_commission", true);
                out.put("debit", commission(def.optJSONArray("debit"), ar));
                out.put("credit", commission(def.optJSONArray("credit"), ar));
            } else {
                JSONArray fields = new JSONArray();
                JSONArray all = def.optJSONArray("field");
                for (int i = 0; all != null && i < all.length(); i++)
                    fields.put(field(r, all.getJSONObject(i), owner, def));
                out.put("field", fields);
            }
            data.put(key, out);
        }
        return Backend.ok("").put("data", data);
    }

    /** A field as the app reads it, with the owner's value. */
    private static JSONObject field(Backend.Request r, JSONObject f, Owner owner, JSONObject section) throws Exception {
        boolean ar = r.arabic();
        String type = f.optString("inputType");
        JSONObject out = new JSONObject()
                .put("title", ProductRoutes.text(f, "title", ar))
                .put("value", section.optString("action").equals("change_password") ? "" : owner.get(f))
                .put("inputType", type)
                .put("key_name", f.optString("key_name"))
                .put("mandatory", f.optInt("mandatory"))
                .put("editable", f.optInt("editable", 1))
                .put("placeholder", ProductRoutes.text(f, "placeholder", ar));
        if (type.equals("select") || type.equals("multiselect") || type.equals("select1")) {
            JSONArray options = new JSONArray();
            for (JSONObject o : options(r.store, f)) {
                JSONObject opt = new JSONObject().put("key", o.optString("key")).put("value", ProductRoutes.text(o, "value", ar));
                JSONArray children = new JSONArray();
                JSONArray defs = o.optJSONArray("child_elements");
                for (int i = 0; defs != null && i < defs.length(); i++)
                    children.put(field(r, defs.getJSONObject(i), owner, section));
                opt.put("child_elements", children);
                options.put(opt);
            }
            out.put("select_value", options);
        }
        if (f.optJSONObject("child_elements") != null)
            out.put("child_elements", field(r, f.getJSONObject("child_elements"), owner, section));
        return out;
    }

    private static JSONArray commission(JSONArray rows, boolean ar) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            out.put(new JSONObject().put("title", ProductRoutes.text(row, "title", ar))
                    .put("result", new JSONObject(row.optJSONObject("result") == null ? "{}" : row.getJSONObject("result").toString())));
        }
        return out;
    }

    /** Account sections are changed by the admin only. */
    private static boolean mayEdit(JSONObject user, JSONObject def) throws Exception {
        return !def.optString("owner").equals("account") || user.optInt("is_normal_user") != 1;
    }

    // ------------------------------------------------------------------ submit

    private static Object submit(Backend.Request r, String sectionKey) throws Exception {
        JSONObject user = r.user();
        JSONObject account = r.account();
        boolean ar = r.arabic();
        JSONObject def = r.store.dataObject("profile_sections").getJSONObject(sectionKey);
        if (!def.optBoolean("can_edit") || !mayEdit(user, def))
            throw Backend.refuse(ar ? "لا يمكنك تعديل هذه البيانات" : "You can't change these details.");
        if (def.optString("action").equals("change_password")) return changePassword(r);

        Owner owner = owner(r, def);
        List<JSONObject> all = new ArrayList<>();
        JSONArray top = def.optJSONArray("field");
        for (int i = 0; top != null && i < top.length(); i++) flatten(r.store, top.getJSONObject(i), all);

        // Checked first, saved after: nothing changes when one value is wrong.
        Map<String, String> values = new LinkedHashMap<>();
        Map<String, Backend.Upload> files = new LinkedHashMap<>();
        for (JSONObject f : all) {
            String key = f.optString("key_name");
            String type = f.optString("inputType");
            if (type.equals("file")) {
                Backend.Upload u = r.files.get(key);
                if (u != null && u.data != null && u.data.length > 0) {
                    if (f.optInt("editable", 1) == 0) continue;
                    files.put(key, u);
                }
                continue;
            }
            if (!r.params.has(key)) continue;
            String v = r.s(key);
            if (f.optInt("editable", 1) == 0) continue;
            values.put(key, check(r, f, v));
        }

        // Mandatory fields must hold a value afterwards: the top-level ones, and the children of
        // the option chosen in a select.
        List<JSONObject> needed = new ArrayList<>();
        for (int i = 0; top != null && i < top.length(); i++) {
            JSONObject f = top.getJSONObject(i);
            needed.add(f);
            if (f.optString("inputType").equals("select")) {
                String chosen = values.containsKey(f.optString("key_name")) ? values.get(f.optString("key_name")) : owner.get(f);
                for (JSONObject o : options(r.store, f)) {
                    JSONArray children = o.optJSONArray("child_elements");
                    if (o.optString("key").equals(chosen) && children != null)
                        for (int k = 0; k < children.length(); k++) needed.add(children.getJSONObject(k));
                }
            }
        }
        for (JSONObject f : needed) {
            String type = f.optString("inputType");
            if (f.optInt("mandatory") != 1 || type.equals("toggle") || type.equals("select1")) continue;
            String key = f.optString("key_name");
            String v = values.containsKey(key) ? values.get(key) : files.containsKey(key) ? "file" : owner.get(f);
            if (v.isEmpty())
                throw Backend.refuse((ar ? "معلومات ناقصة : " : "Missing info : ") + ProductRoutes.text(f, "title", ar));
        }

        boolean changed = !files.isEmpty();
        for (JSONObject f : all) {
            String key = f.optString("key_name");
            if (values.containsKey(key)) {
                if (!values.get(key).equals(owner.get(f))) changed = true;
                owner.set(f, values.get(key));
            } else if (files.containsKey(key)) {
                owner.set(f, r.store.saveFile(files.get(key)));
            }
        }
        if (changed && def.optBoolean("warn") && account.optInt("profile_status", 3) == 3)
            account.put("profile_status", 2);
        if (!changed) return Backend.ok(ar ? "لا توجد تغييرات" : "Nothing was changed.");
        return Backend.ok(ar ? "تم حفظ التغييرات" : "Your changes have been saved.");
    }

    /** The value as kept, or a refusal saying what is wrong with it. */
    private static String check(Backend.Request r, JSONObject f, String v) throws Exception {
        boolean ar = r.arabic();
        String title = ProductRoutes.text(f, "title", ar);
        String type = f.optString("inputType");
        String key = f.optString("key_name");
        if (v.isEmpty()) {
            if (f.optInt("mandatory") == 1 && !type.equals("toggle"))
                throw Backend.refuse((ar ? "معلومات ناقصة : " : "Missing info : ") + title);
            return type.equals("toggle") ? "0" : "";
        }
        String bad = (ar ? "قيمة غير صحيحة : " : "Invalid value : ") + title;
        switch (type) {
            case "integer":
                if (!v.matches("[0-9]+")) throw Backend.refuse(bad);
                if (f.optInt("digits") > 0 && v.length() != f.optInt("digits"))
                    throw Backend.refuse(ar ? title + " يجب أن يكون " + f.optInt("digits") + " أرقام"
                            : title + " must have " + f.optInt("digits") + " digits.");
                return v;
            case "email":
                if (!v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw Backend.refuse((ar ? "البريد الإلكتروني غير صحيح : " : "Invalid email : ") + title);
                return v.toLowerCase(Locale.ROOT);
            case "phonenumber":
                if (!v.matches("[0-9]{6,8}")) throw Backend.refuse((ar ? "رقم الهاتف غير صحيح : " : "Invalid phone number : ") + title);
                return v;
            case "date": {
                Date d = day(v);
                if (d == null) throw Backend.refuse(bad);
                String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());
                String shown = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d);
                if (key.equals("birth_date") && shown.compareTo(today) > 0) throw Backend.refuse(bad);
                if (key.equals("civil_id_expiry_date") && shown.compareTo(today) < 0)
                    throw Backend.refuse(ar ? "البطاقة المدنية منتهية" : "The civil ID has expired.");
                return shown;
            }
            case "toggle":
                if (v.equals("1") || v.equalsIgnoreCase("true")) return "1";
                if (v.equals("0") || v.equalsIgnoreCase("false")) return "0";
                throw Backend.refuse(bad);
            case "select": {
                for (JSONObject o : options(r.store, f))
                    if (o.optString("key").equalsIgnoreCase(v)) return o.optString("key");
                throw Backend.refuse(bad);
            }
            case "multiselect": {
                StringBuilder out = new StringBuilder();
                for (String part : v.split(",")) {
                    String k = null;
                    for (JSONObject o : options(r.store, f))
                        if (o.optString("key").equalsIgnoreCase(part.trim())) k = o.optString("key");
                    if (k == null) throw Backend.refuse(bad);
                    if (out.length() > 0) out.append(",");
                    out.append(k);
                }
                return out.toString();
            }
            default:
                if (v.length() > 500) throw Backend.refuse(bad);
                if (f.optString("format").equals("iban")) {
                    String iban = v.replace(" ", "").toUpperCase(Locale.ROOT);
                    if (!validIban(iban)) throw Backend.refuse(ar ? "رقم الآيبان غير صحيح" : "Please enter a valid IBAN.");
                    return iban;
                }
                return v;
        }
    }

    private static Object changePassword(Backend.Request r) throws Exception {
        JSONObject user = r.user();
        boolean ar = r.arabic();
        String current = r.s("current_password");
        String next = r.s("new_password");
        String confirm = r.s("confirm_password");
        if (!current.equals(user.optString("password")))
            throw Backend.refuse(ar ? "كلمة المرور الحالية غير صحيحة" : "The current password is wrong.");
        if (next.length() < 6)
            throw Backend.refuse(ar ? "يجب أن تتكون كلمة المرور من 6 أحرف على الأقل" : "The new password must have at least 6 characters.");
        if (!next.equals(confirm))
            throw Backend.refuse(ar ? "كلمتا المرور غير متطابقتين" : "The passwords do not match.");
        if (next.equals(current))
            throw Backend.refuse(ar ? "كلمة المرور الجديدة مطابقة للحالية" : "The new password is the same as the current one.");
        user.put("password", next);
        return Backend.ok(ar ? "تم تغيير كلمة المرور" : "Your password has been changed.");
    }

    // ------------------------------------------------------------------ help and terms

    /** Public: the support e-mail, WhatsApp link, call-centre number and a message (?lang=). */
    private static Object contactDetails(Backend.Request r) throws Exception {
        JSONObject c = r.store.dataObject("contact_details");
        return Backend.ok(ProductRoutes.text(c, "message", r.arabic()))
                .put("email", c.optString("email"))
                .put("whatsapp", c.optString("whatsapp"))
                .put("callcenter", c.optString("callcenter"));
    }

    /** The terms named by handle, in the caller's language, with the business name filled in. */
    private static Object terms(Backend.Request r) throws Exception {
        boolean ar = r.arabic();
        String handle = r.s("handle").isEmpty() ? "business-vendor-tnc" : r.s("handle");
        JSONObject t = r.store.dataObject("terms").optJSONObject(handle);
        if (t == null)
            return Backend.fail(ar ? "الشروط غير موجودة" : "No terms are published under " + handle + ".").put("description", "");
        String vendor = ar ? "التاجر" : "the vendor";
        JSONObject account = r.user == null ? null : r.store.account(r.user.optString("vendor_business_id"));
        if (account != null) {
            String name = ar ? account.optString("business_name_ar") : account.optString("business_name");
            if (name.isEmpty()) name = account.optString("business_name");
            if (!name.isEmpty()) vendor = WebLinkRoutes.escape(name) + (ar ? " (التاجر)" : " (the vendor)");
        }
        String html = ProductRoutes.text(t, "description", ar).replace("{vendor}", vendor);
        return Backend.ok(ProductRoutes.text(t, "title", ar))
                .put("title", ProductRoutes.text(t, "title", ar))
                .put("description", html);
    }

    // ------------------------------------------------------------------ values

    /** Where a section's values live: the user or the account, and its kept values. */
    private static class Owner {
        JSONObject object;
        JSONObject kept;

        String get(JSONObject f) throws Exception {
            String source = f.optString("source");
            if (!source.isEmpty()) {
                Object o = object.opt(source);
                return o == null || o == JSONObject.NULL ? "" : String.valueOf(o);
            }
            return kept.has(f.optString("key_name")) ? kept.optString(f.optString("key_name")) : f.optString("default");
        }

        void set(JSONObject f, String value) throws Exception {
            String source = f.optString("source");
            if (!source.isEmpty()) object.put(source, value);
            else kept.put(f.optString("key_name"), value);
        }
    }

    private static Owner owner(Backend.Request r, JSONObject def) throws Exception {
        Owner o = new Owner();
        boolean account = def.optString("owner").equals("account");
        o.object = account ? r.account() : r.user();
        String id = account ? "account:" + r.vendorId() : "user:" + r.user().optString("user_id");
        JSONObject entry = r.store.find(VALUES, "owner", id);
        if (entry == null) {
            entry = new JSONObject().put("owner", id).put("values", new JSONObject());
            r.store.list(VALUES).add(entry);
        }
        o.kept = entry.getJSONObject("values");
        return o;
    }

    /** A select's options: its own, or the data.json list it names in "options_from". */
    private static List<JSONObject> options(Backend.Store store, JSONObject f) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = null;
        if (!f.optString("options_from").isEmpty()) a = store.dataArray(f.getString("options_from"));
        if (a == null || a.length() == 0) a = f.optJSONArray("select_value");
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    /** The field, a toggle's child and every option's children, in order. */
    private static void flatten(Backend.Store store, JSONObject f, List<JSONObject> into) throws Exception {
        into.add(f);
        if (f.optJSONObject("child_elements") != null) flatten(store, f.getJSONObject("child_elements"), into);
        for (JSONObject o : options(store, f)) {
            JSONArray children = o.optJSONArray("child_elements");
            for (int i = 0; children != null && i < children.length(); i++) flatten(store, children.getJSONObject(i), into);
        }
    }

    private static Date day(String v) throws Exception {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            f.setLenient(false);
            return v.length() >= 10 ? f.parse(v.substring(0, 10)) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A Kuwaiti IBAN: KW, two check digits, four letters of the bank, 22 characters; mod 97 = 1. */
    static boolean validIban(String iban) throws Exception {
        if (!iban.matches("KW[0-9]{2}[A-Z]{4}[A-Z0-9]{22}")) return false;
        String moved = iban.substring(4) + iban.substring(0, 4);
        int rest = 0;
        for (char c : moved.toCharArray()) {
            String digits = Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10);
            for (char d : digits.toCharArray()) rest = (rest * 10 + (d - '0')) % 97;
        }
        return rest == 1;
    }
}
