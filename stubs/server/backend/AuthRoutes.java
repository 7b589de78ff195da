package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Stand-in backend for tests and runs: login, sign-up, the OTP, password and e-mail checks, and
 * the bank names (api/auth/...).
 * <p>
 * A login answers {@code status}, {@code message}, {@code token}, {@code is_mobile_verified},
 * {@code change_password} and {@code data} = {@link #userData}. OTPs are "sent" by printing them;
 * tests read them with {@link Backend#otp(String)} or GET /dev/otp?phone=.. . Forgot-password gives
 * a temporary password (printed, and at GET /dev/password?email=..) that logs in once with
 * change_password 1.
 */
public class AuthRoutes {
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");

    public static void register(Backend b) {
        String a = Backend.API + "auth/";
        b.route(a + "login", AuthRoutes::login);
        b.route(a + "verify-otp", AuthRoutes::verifyOtp);
        b.route(a + "resend-otp", AuthRoutes::resendOtp);
        b.route(a + "set-password", AuthRoutes::setPassword);
        b.route(a + "forgot-password", AuthRoutes::forgotPassword);
        b.route(a + "validate-email", AuthRoutes::validateEmail);
        b.route(a + "validate-business-email", AuthRoutes::validateBusinessEmail);
        b.route(a + "bank-names", AuthRoutes::bankNames);
        b.route(a + "sign-up", AuthRoutes::signUp);
    }

    private static boolean ar(Backend.Request r) {
        return r.arabic();
    }

    private static String t(Backend.Request r, String eng, String arabic) {
        return ar(r) ? arabic : eng;
    }

    static Object login(Backend.Request r) throws Exception {
        String email = r.s("email");
        String password = r.s("password");
        if (email.isEmpty() || password.isEmpty())
            return Backend.fail(t(r, "Please enter your email and password.", "يرجى إدخال البريد الإلكتروني وكلمة المرور."));
        JSONObject u = r.store.userByEmail(email);
        boolean temporary = u != null && !u.optString("temp_password").isEmpty() && u.optString("temp_password").equals(password);
        if (u == null || !(u.optString("password").equals(password) || temporary))
            return Backend.fail(t(r, "Invalid email or password.", "البريد الإلكتروني أو كلمة المرور غير صحيحة."));
        if (u.optInt("status") == 2)
            return Backend.fail(t(r, "Your account has been blocked. Please contact your administrator.", "تم حظر حسابك. يرجى التواصل مع المسؤول."));
        if (temporary) {
            u.put("password", password);
            u.put("temp_password", "");
            u.put("change_password", 1);
        }
        if (r.has("fcm_token")) u.put("fcm_token", r.s("fcm_token"));
        u.put("last_login", Dates.now());
        if (u.optInt("is_mobile_verified") == 0)
            r.store.newOtp(u.optString("phone"), u.optString("email"));
        return loginAnswer(r.store, u, t(r, "Logged in successfully.", "تم تسجيل الدخول بنجاح."));
    }

    /** The answer of a login: token, the two flags and the user data. */
    public static JSONObject loginAnswer(Backend.Store store, JSONObject u, String message) throws Exception {
        JSONObject out = Backend.ok(message);
        out.put("token", u.optString("token"));
        out.put("is_mobile_verified", u.optInt("is_mobile_verified"));
        out.put("change_password", u.optInt("change_password"));
        out.put("data", userData(store, u));
        return out;
    }

    /**
     * What the app keeps as the session's user_data: the user, its account's business details, and
     * the fields the profile and account switcher read.
     */
    public static JSONObject userData(Backend.Store store, JSONObject u) throws Exception {
        JSONObject acc = store.account(u.optString("vendor_business_id"));
        if (acc == null) acc = new JSONObject();
        JSONObject d = new JSONObject();
        d.put("user_id", u.optString("user_id"));
        d.put("vendor_business_id", u.optString("vendor_business_id"));
        d.put("first_name", u.optString("first_name"));
        d.put("last_name", u.optString("last_name"));
        d.put("email", u.optString("email"));
        d.put("phone", u.optString("phone"));
        d.put("personal_number", u.optString("phone"));
        d.put("gender", u.optString("gender"));
        d.put("profile_image", u.optString("photo"));
        d.put("is_normal_user", u.optInt("is_normal_user"));
        d.put("user_access", u.optJSONArray("user_access") == null ? new JSONArray() : u.getJSONArray("user_access"));
        d.put("branch_access", u.optJSONArray("branch_access") == null ? new JSONArray() : u.getJSONArray("branch_access"));
        d.put("active", u.optInt("active", 1));
        d.put("status", u.optInt("status", 1));
        d.put("is_mobile_verified", u.optInt("is_mobile_verified"));
        d.put("change_password", u.optInt("change_password"));
        d.put("business_name", acc.optString("business_name"));
        d.put("business_name_ar", acc.optString("business_name_ar"));
        d.put("vendor_name", acc.optString("business_name"));
        d.put("business_email", acc.optString("business_email"));
        d.put("business_phone", acc.optString("business_phone"));
        d.put("business_type", acc.optString("business_type"));
        d.put("business_desc", acc.optString("business_desc"));
        d.put("signing_as", acc.optString("signing_as"));
        d.put("vendor_image", acc.optString("vendor_image"));
        d.put("profile_status", acc.optInt("profile_status", 3));
        d.put("vendor_type", acc.optInt("vendor_type", 1));
        d.put("created_at", u.optString("created_at"));
        return d;
    }

    /** The user the request's token names (the pre-login calls carry the login's own token). */
    private static JSONObject caller(Backend.Request r) throws Exception {
        JSONObject u = r.user;
        if (u == null)
            throw Backend.refuse(t(r, "Your session has expired. Please login again.", "انتهت صلاحية الجلسة. يرجى تسجيل الدخول مرة أخرى."));
        if (r.has("vendor_business_id") && !r.s("vendor_business_id").equals(u.optString("vendor_business_id")))
            throw Backend.refuse(t(r, "This account does not match your login.", "هذا الحساب لا يطابق تسجيل الدخول."));
        return u;
    }

    static Object verifyOtp(Backend.Request r) throws Exception {
        JSONObject u = caller(r);
        String otp = r.s("otp");
        if (otp.isEmpty()) return Backend.fail(t(r, "Please enter the OTP.", "يرجى إدخال رمز التحقق."));
        String sent = r.store.lastOtp(u.optString("phone"));
        if (sent.isEmpty()) sent = r.store.lastOtp(u.optString("email"));
        if (sent.isEmpty() || !sent.equals(otp))
            return Backend.fail(t(r, "The OTP is not correct.", "رمز التحقق غير صحيح."));
        u.put("is_mobile_verified", 1);
        r.store.clearOtp(u.optString("phone"), u.optString("email"));
        return loginAnswer(r.store, u, t(r, "Your mobile number has been verified.", "تم التحقق من رقم هاتفك."));
    }

    static Object resendOtp(Backend.Request r) throws Exception {
        JSONObject u = caller(r);
        String phone = r.has("phone") ? r.s("phone") : u.optString("phone");
        if (phone.length() < 8 || !phone.matches("[0-9+ ]+"))
            return Backend.fail(t(r, "Please enter a valid mobile number.", "يرجى إدخال رقم هاتف صحيح."));
        if (!phone.equals(u.optString("phone"))) {
            if (u.optInt("is_mobile_verified") == 1)
                return Backend.fail(t(r, "Your mobile number is already verified.", "تم التحقق من رقم هاتفك بالفعل."));
            u.put("phone", phone);
        }
        r.store.newOtp(phone, u.optString("email"));
        return Backend.ok(t(r, "A new OTP has been sent to " + phone + ".", "تم إرسال رمز تحقق جديد إلى " + phone + "."));
    }

    static Object setPassword(Backend.Request r) throws Exception {
        JSONObject u = caller(r);
        String p1 = r.s("new_password");
        String p2 = r.s("confirm_new_password");
        if (p1.isEmpty()) return Backend.fail(t(r, "Please enter the new password.", "يرجى إدخال كلمة المرور الجديدة."));
        if (!p1.equals(p2)) return Backend.fail(t(r, "The passwords do not match.", "كلمتا المرور غير متطابقتين."));
        if (p1.length() < 3) return Backend.fail(t(r, "The password is too short.", "كلمة المرور قصيرة جداً."));
        u.put("password", p1);
        u.put("temp_password", "");
        u.put("change_password", 0);
        if (u.optInt("status") == 4) u.put("status", 1);
        return Backend.ok(t(r, "Your password has been changed.", "تم تغيير كلمة المرور."));
    }

    static Object forgotPassword(Backend.Request r) throws Exception {
        String email = r.s("email");
        JSONObject u = r.store.userByEmail(email);
        if (u == null)
            return Backend.fail(t(r, "No account is registered with this email.", "لا يوجد حساب مسجل بهذا البريد الإلكتروني."));
        String temp = "Tmp" + (100000 + new java.util.Random().nextInt(900000));
        u.put("temp_password", temp);
        r.store.keepTempPassword(u.optString("email"), temp);
        System.out.println("[backend] temporary password for " + u.optString("email") + ": " + temp);
        return Backend.ok(t(r, "A temporary password has been sent to " + u.optString("email") + ". Use it to login and set a new password.",
                "تم إرسال كلمة مرور مؤقتة إلى " + u.optString("email") + ". استخدمها لتسجيل الدخول وتعيين كلمة مرور جديدة."));
    }

    static Object validateEmail(Backend.Request r) throws Exception {
        String email = r.s("email");
        if (!EMAIL.matcher(email).matches())
            return Backend.fail(t(r, "Please enter a valid email.", "يرجى إدخال بريد إلكتروني صحيح."));
        if (r.store.userByEmail(email) != null)
            return Backend.fail(t(r, "This email is already registered.", "هذا البريد الإلكتروني مسجل بالفعل."));
        return Backend.ok(t(r, "The email is available.", "البريد الإلكتروني متاح."));
    }

    private static JSONObject accountByBusinessEmail(Backend.Store store, String email) throws Exception {
        return store.find("accounts", "business_email", email == null ? null : email.trim());
    }

    static Object validateBusinessEmail(Backend.Request r) throws Exception {
        String email = r.s("business_email");
        if (!EMAIL.matcher(email).matches())
            return Backend.fail(t(r, "Please enter a valid business email.", "يرجى إدخال بريد إلكتروني صحيح للنشاط التجاري."));
        if (accountByBusinessEmail(r.store, email) != null)
            return Backend.fail(t(r, "This business email is already registered.", "البريد الإلكتروني للنشاط التجاري مسجل بالفعل."));
        return Backend.ok(t(r, "The business email is available.", "البريد الإلكتروني متاح."));
    }

    static Object bankNames(Backend.Request r) throws Exception {
        JSONArray banks = r.store.dataArray("bank_names");
        JSONArray out = new JSONArray();
        for (int i = 0; i < banks.length(); i++) {
            JSONObject bank = banks.getJSONObject(i);
            String value = ar(r) && !bank.optString("value_ar").isEmpty() ? bank.optString("value_ar") : bank.optString("value");
            out.put(new JSONObject().put("key", bank.optString("key")).put("value", value));
        }
        return Backend.ok(t(r, "Bank names", "أسماء البنوك")).put("bank_name", out);
    }

    /**
     * Creates the vendor account and its admin user from the sign-up form, keeps the photo, and
     * sends the OTP to the personal number (the business phone on the bank step's form, which has none).
     */
    static Object signUp(Backend.Request r) throws Exception {
        String first = r.s("first_name");
        String last = r.s("last_name");
        String email = r.s("email");
        String phone = r.s("personal_number");
        if (phone.isEmpty()) phone = r.s("phone");
        if (phone.isEmpty()) phone = r.s("business_phone");
        String password = r.s("password");
        String businessName = r.s("business_name");
        String businessEmail = r.s("business_email");
        if (first.isEmpty() || last.isEmpty())
            return Backend.fail(t(r, "Please enter your first and last name.", "يرجى إدخال الاسم الأول واسم العائلة."));
        if (!EMAIL.matcher(email).matches())
            return Backend.fail(t(r, "Please enter a valid email.", "يرجى إدخال بريد إلكتروني صحيح."));
        if (r.store.userByEmail(email) != null)
            return Backend.fail(t(r, "This email is already registered.", "هذا البريد الإلكتروني مسجل بالفعل."));
        if (phone.length() < 8)
            return Backend.fail(t(r, "Please enter a valid mobile number.", "يرجى إدخال رقم هاتف صحيح."));
        if (password.isEmpty())
            return Backend.fail(t(r, "Please enter a password.", "يرجى إدخال كلمة المرور."));
        if (r.has("confirm_password") && !password.equals(r.s("confirm_password")))
            return Backend.fail(t(r, "The passwords do not match.", "كلمتا المرور غير متطابقتين."));
        if (businessName.isEmpty())
            return Backend.fail(t(r, "Please enter the business name.", "يرجى إدخال اسم النشاط التجاري."));
        if (!businessEmail.isEmpty() && accountByBusinessEmail(r.store, businessEmail) != null)
            return Backend.fail(t(r, "This business email is already registered.", "البريد الإلكتروني للنشاط التجاري مسجل بالفعل."));

        JSONObject acc = newAccount(r.store);
        String[] keys = {"business_name", "business_name_ar", "business_desc", "business_phone", "business_email",
                "business_type", "signing_as", "bank_name", "benificiary_name", "iban_type"};
        for (String k : keys) acc.put(k, r.s(k));
        if (acc.optString("business_name_ar").isEmpty()) acc.put("business_name_ar", businessName);

        JSONObject u = r.store.newUser(acc.optString("vendor_business_id"), first, last, email, phone, password, 0, null);
        u.put("gender", r.s("gender"));
        u.put("fcm_token", r.s("fcm_token"));
        Backend.Upload photo = r.files.get("photo");
        if (photo == null) photo = r.files.get("profile_image");
        u.put("photo", r.store.saveFile(photo));
        acc.put("owner_user_id", u.optString("user_id"));

        r.store.newOtp(phone, email);
        return loginAnswer(r.store, u, t(r, "Your account has been created. An OTP has been sent to " + phone + ".",
                "تم إنشاء حسابك. تم إرسال رمز التحقق إلى " + phone + "."));
    }

    /** A new vendor account with the settings of data.json's "account_defaults". */
    public static JSONObject newAccount(Backend.Store store) throws Exception {
        JSONObject acc = new JSONObject(store.dataObject("account_defaults").toString());
        acc.put("vendor_business_id", store.nextId());
        acc.put("created_at", Dates.now());
        if (!acc.has("profile_status")) acc.put("profile_status", 3);
        if (!acc.has("vendor_type")) acc.put("vendor_type", 1);
        store.accounts().add(acc);
        return acc;
    }
}
