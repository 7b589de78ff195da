package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in backend for tests and runs: a small working copy of the app's REST server (the real one
 * can't be had here). It keeps its data in memory and reads one data file, backend/data.json, for
 * what the app reads but has no screen to create. Start it alone with
 * {@code mvn -B test-compile exec:java -Dexec.mainClass=backend.Backend} (an argument sets the port,
 * default 8089); tests start it in their own JVM with {@link #startForTests()}.
 */
public class Backend {
    public static final int DEFAULT_PORT = 8089;
    public static final String API = "api/";
    private static final String RUNNING_PROPERTY = "backend.stub.running.port";

    /** A route's work: answers a JSONObject, a {@link Raw} or a String (HTML). */
    public interface Handler {
        Object handle(Request r) throws Exception;
    }

    /** A refusal: answered as {@code fail(getMessage())}. */
    public static class Refusal extends RuntimeException {
        public Refusal(String message) {
            super(message);
        }
    }

    /** Bytes with their content type. */
    public static class Raw {
        public final byte[] body;
        public final String contentType;

        public Raw(byte[] body, String contentType) {
            this.body = body;
            this.contentType = contentType;
        }
    }

    /** An uploaded file part. */
    public static class Upload {
        public String field, fileName, contentType;
        public byte[] data;
    }

    /** One request, with its params merged and its caller resolved. */
    public static class Request {
        public String method, path, query;
        public final JSONObject params = new JSONObject();
        public final Map<String, Upload> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];
        public String token = "";
        /** The Authorization: Bearer token, "" when none. */
        public String bearer = "";
        /** The caller, from the token; null for a guest or an unknown token. */
        public JSONObject user;
        public Store store;

        /** The param as a String, "" when missing or null. */
        public String s(String key) {
            Object o = params.opt(key);
            return o == null || o == JSONObject.NULL ? "" : String.valueOf(o).trim();
        }

        public boolean has(String key) {
            return !s(key).isEmpty();
        }

        public int i(String key, int def) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (Exception e) {
                return def;
            }
        }

        public double d(String key, double def) {
            try {
                return Double.parseDouble(s(key).replace(",", ""));
            } catch (Exception e) {
                return def;
            }
        }

        /** The param, refused with the message when empty. */
        public String need(String key, String message) {
            String v = s(key);
            if (v.isEmpty()) throw new Refusal(message);
            return v;
        }

        /**
         * The param as a JSONArray: a JSON array, a string holding one ("[..]"), or a
         * comma-separated string; empty when missing.
         */
        public JSONArray array(String key) {
            Object o = params.opt(key);
            if (o instanceof JSONArray) return (JSONArray) o;
            String v = s(key);
            if (v.isEmpty()) return new JSONArray();
            if (v.startsWith("[")) {
                try {
                    return new JSONArray(v);
                } catch (Exception ignored) {
                }
            }
            JSONArray a = new JSONArray();
            for (String part : v.split(","))
                if (!part.trim().isEmpty()) a.put(part.trim());
            return a;
        }

        /** The logged-in caller, or a refusal. */
        public JSONObject user() {
            if (user == null) throw new Refusal("Your session has expired. Please login again.");
            return user;
        }

        /** The caller's vendor account, or a refusal. */
        public JSONObject account() {
            JSONObject a = store.account(user().optString("vendor_business_id"));
            if (a == null) throw new Refusal("Account not found.");
            return a;
        }

        /** The caller's vendor_business_id. */
        public String vendorId() {
            return user().optString("vendor_business_id");
        }

        /** "ar" or "eng". */
        public String lang() {
            String l = s("lang").toLowerCase(Locale.ROOT);
            return l.startsWith("ar") ? "ar" : "eng";
        }

        public boolean arabic() {
            return lang().equals("ar");
        }
    }

    /** The running server of this class loader, if any. */
    private static Backend running;

    public final Store store = new Store();
    private final Map<String, Handler> routes = new LinkedHashMap<>();
    private final Map<String, Handler> prefixRoutes = new LinkedHashMap<>();
    private HttpServer server;
    private int port;

    public Backend() {
        registerRoutes();
    }

    /**
     * Where every route module registers.
     */
    private void registerRoutes() {
        routePrefix("files", r -> {
            Upload u = r.store.file(r.path.substring("files/".length()));
            if (u == null) throw new Refusal("No such file");
            return new Raw(u.data, u.contentType);
        });
        DevRoutes.register(this);
        AuthRoutes.register(this);
        HomeRoutes.register(this);
        BillRoutes.register(this);
        NotificationRoutes.register(this);
        // ---- other modules (serverB) register here ----
        ProductRoutes.register(this);
        WebLinkRoutes.register(this);
        ProfileRoutes.register(this);
        UserRoutes.register(this);
    }

    public synchronized void route(String path, Handler handler) {
        routes.put(trim(path), handler);
    }

    /** Registers a handler for every path under the prefix (used when no exact route matches). */
    public synchronized void routePrefix(String prefix, Handler handler) {
        prefixRoutes.put(trim(prefix) + "/", handler);
    }

    private synchronized Handler find(String path) {
        Handler h = routes.get(path);
        if (h != null) return h;
        String best = null;
        for (String p : prefixRoutes.keySet())
            if (path.startsWith(p) && (best == null || p.length() > best.length())) best = p;
        return best == null ? null : prefixRoutes.get(best);
    }

    public static JSONObject ok(String message) {
        return answer(true, message);
    }

    public static JSONObject fail(String message) {
        return answer(false, message);
    }

    private static JSONObject answer(boolean status, String message) {
        try {
            return new JSONObject().put("status", status).put("message", message == null ? "" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Refusal refuse(String message) {
        return new Refusal(message);
    }

    public int port() {
        return port;
    }

    public synchronized Backend start(int port) throws IOException {
        if (server != null) return this;
        this.port = port;
        synchronized (store) {
            store.baseUrl = "http://localhost:" + port + "/";
        }
        server = HttpServer.create(new InetSocketAddress("localhost", port), 50);
        server.createContext("/", this::exchange);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        }));
        server.start();
        running = this;
        System.setProperty(RUNNING_PROPERTY, String.valueOf(port));
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
        if (running == this) {
            running = null;
            System.clearProperty(RUNNING_PROPERTY);
        }
    }

    /**
     * Starts one server on 8089 per JVM; does nothing when this class loader or another one of
     * the same JVM has already started it (or the port is otherwise taken).
     */
    public static synchronized void startForTests() {
        if (running != null || System.getProperty(RUNNING_PROPERTY) != null) return;
        try {
            new Backend().start(DEFAULT_PORT);
        } catch (BindException e) {
            // Already served in this JVM (another class loader) or by a server run by hand.
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new Backend().start(port);
        System.out.println("Stand-in backend on http://localhost:" + port + "/ (api: http://localhost:" + port + "/" + API + ")");
    }

    // ------------------------------------------------------------------ dev helpers for tests

    /** The last OTP sent to the phone (or email); asks the running server when it isn't ours. */
    public static String otp(String phoneOrEmail) {
        Backend b = running;
        if (b != null) {
            synchronized (b.store) {
                return b.store.lastOtp(phoneOrEmail);
            }
        }
        JSONObject r = devCall("dev/otp?phone=" + enc(phoneOrEmail), null);
        return r.optString("otp");
    }

    /** Pays the bill as its customer would; true when it was paid. */
    public static boolean pay(String orderNumber) {
        Backend b = running;
        if (b != null) {
            synchronized (b.store) {
                try {
                    return BillRoutes.pay(b.store, orderNumber, "").optBoolean("status");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        try {
            return devCall("dev/pay", new JSONObject().put("order_number", orderNumber)).optBoolean("status");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Empties the store (data.json is read again). */
    public static void reset() {
        Backend b = running;
        if (b != null) {
            synchronized (b.store) {
                b.store.reset();
            }
            return;
        }
        devCall("dev/reset", new JSONObject());
    }

    private static JSONObject devCall(String path, JSONObject body) {
        try {
            String p = System.getProperty(RUNNING_PROPERTY, String.valueOf(DEFAULT_PORT));
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + p + "/" + path).openConnection();
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return new JSONObject(new String(readAll(c.getInputStream()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return fail(String.valueOf(e));
        }
    }

    private static String enc(String s) {
        try {
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void exchange(HttpExchange ex) throws IOException {
        Object answer;
        int code = 200;
        try {
            Request r = read(ex);
            Handler h = find(r.path);
            if (h == null) {
                code = 404;
                answer = fail("Unknown address: /" + r.path);
            } else {
                synchronized (store) {
                    r.store = store;
                    r.user = store.userByToken(r.token);
                    if (r.user == null && !r.bearer.isEmpty() && store.userByToken(r.bearer) != null) {
                        r.token = r.bearer;
                        r.user = store.userByToken(r.bearer);
                    }
                    try {
                        answer = h.handle(r);
                    } catch (Refusal e) {
                        answer = fail(e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            answer = fail("Server error: " + e);
        }
        byte[] bytes;
        String type;
        if (answer instanceof Raw) {
            bytes = ((Raw) answer).body;
            type = ((Raw) answer).contentType;
        } else if (answer instanceof String) {
            bytes = ((String) answer).getBytes(StandardCharsets.UTF_8);
            type = "text/html; charset=utf-8";
        } else {
            bytes = String.valueOf(answer == null ? fail("No answer") : answer).getBytes(StandardCharsets.UTF_8);
            type = "application/json; charset=utf-8";
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // One request a connection: a client's pooled connection is never one the server has dropped.
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String trim(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static Request read(HttpExchange ex) throws IOException, JSONException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = trim(ex.getRequestURI().getRawPath());
        try {
            r.path = URLDecoder.decode(r.path, "UTF-8");
        } catch (Exception ignored) {
        }
        ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.isEmpty() ? "" : v.get(0)));
        r.query = ex.getRequestURI().getRawQuery();
        parseForm(r.query, r.params);
        r.body = readAll(ex.getRequestBody());
        String type = r.headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        String text = new String(r.body, StandardCharsets.UTF_8).trim();
        if (type.startsWith("multipart/")) {
            parseMultipart(r, r.headers.get("content-type"));
        } else if (type.contains("x-www-form-urlencoded")) {
            parseForm(text, r.params);
        } else if (text.startsWith("{")) {
            try {
                JSONObject json = new JSONObject(text);
                for (String k : json.keySet()) r.params.put(k, json.get(k));
            } catch (Exception ignored) {
            }
        } else if (text.contains("=")) {
            parseForm(text, r.params);
        }
        String token = r.params.optString("token", "").trim();
        String auth = r.headers.getOrDefault("authorization", "").trim();
        String bearer = auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
        r.token = token.isEmpty() || token.equals("guest") ? (bearer.isEmpty() ? token : bearer) : token;
        r.bearer = bearer;
        return r;
    }

    private static void parseForm(String text, JSONObject into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception ignored) {
            }
        }
    }

    private static void parseMultipart(Request r, String contentType) throws JSONException {
        String boundary = null;
        for (String part : contentType.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = part.substring(9);
                if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
                    boundary = boundary.substring(1, boundary.length() - 1);
            }
        }
        if (boundary == null) return;
        byte[] body = r.body;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start = skipLine(body, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd < 0) break;
            String head = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataStart = headerEnd + 4;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) break;
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            String name = null, fileName = null, partType = null;
            for (String line : head.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    name = attribute(line, "name");
                    fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    partType = line.substring(13).trim();
                }
            }
            if (name != null) {
                byte[] data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
                if (fileName != null) {
                    Upload u = new Upload();
                    u.field = name;
                    u.fileName = fileName;
                    u.contentType = partType == null ? "application/octet-stream" : partType;
                    u.data = data;
                    r.files.put(name, u);
                } else {
                    r.params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attribute(String line, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=\"([^\"]*)\"").matcher(line);
        if (m.find()) return m.group(1);
        m = java.util.regex.Pattern.compile("(?i)(?:^|[;\\s])" + key + "=([^;\\s]*)").matcher(line);
        return m.find() ? m.group(1) : null;
    }

    private static int skipLine(byte[] b, int i) {
        while (i < b.length && b[i] != '\n') i++;
        return i + 1;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ Store

    /**
     * The in-memory data. Callers hold its lock (handlers always do).
     */
    public static class Store {
        /** A fresh copy of data.json. */
        public JSONObject data = new JSONObject();
        private final Map<String, List<JSONObject>> lists = new LinkedHashMap<>();
        /** The server's own address, "http://localhost:8089/", for the links and file URLs it gives. */
        public String baseUrl = "http://localhost:" + DEFAULT_PORT + "/";
        private final Map<String, Upload> files = new LinkedHashMap<>();
        /** Last OTP per phone and per email. */
        private final Map<String, String> otps = new LinkedHashMap<>();
        private long seq = 1000;

        public Store() {
            reset();
        }

        public synchronized void reset() {
            lists.clear();
            files.clear();
            otps.clear();
            seq = 1000;
            data = loadData();
        }

        /** A named list (created empty on first use): "users", "accounts", "bills", "notifications"... */
        public synchronized List<JSONObject> list(String name) {
            return lists.computeIfAbsent(name, k -> new ArrayList<>());
        }

        /** A new id, unique in this store. */
        public synchronized String nextId() {
            return String.valueOf(++seq);
        }

        public List<JSONObject> users() {
            return list("users");
        }

        public List<JSONObject> accounts() {
            return list("accounts");
        }

        public synchronized JSONObject find(String list, String key, String value) {
            if (value == null || value.isEmpty()) return null;
            for (JSONObject o : list(list))
                if (value.equalsIgnoreCase(o.optString(key))) return o;
            return null;
        }

        /** Every item of the list whose vendor_business_id is the given one. */
        public synchronized List<JSONObject> of(String list, String vendorBusinessId) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject o : list(list))
                if (vendorBusinessId.equals(o.optString("vendor_business_id"))) out.add(o);
            return out;
        }

        public JSONObject userByToken(String token) {
            if (token == null || token.isEmpty() || token.equals("guest")) return null;
            JSONObject u = find("users", "token", token);
            return u == null || u.optInt("deleted") == 1 ? null : u;
        }

        public JSONObject userByEmail(String email) {
            JSONObject u = find("users", "email", email == null ? null : email.trim());
            return u == null || u.optInt("deleted") == 1 ? null : u;
        }

        public JSONObject user(String userId) {
            return find("users", "user_id", userId);
        }

        public JSONObject account(String vendorBusinessId) {
            return find("accounts", "vendor_business_id", vendorBusinessId);
        }

        /** Keeps an uploaded file; answers its URL (served by GET /files/..), or "" for none. */
        public synchronized String saveFile(Upload u) {
            if (u == null || u.data == null || u.data.length == 0) return "";
            String name = nextId() + "-" + (u.fileName == null || u.fileName.isEmpty() ? "file" : u.fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
            String type = u.contentType;
            if (type == null || type.isEmpty() || type.contains("*")) {
                String lower = name.toLowerCase(Locale.ROOT);
                type = lower.endsWith(".png") ? "image/png" : lower.endsWith(".jpg") || lower.endsWith(".jpeg") ? "image/jpeg"
                        : lower.endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
            }
            Upload kept = new Upload();
            kept.field = u.field;
            kept.fileName = name;
            kept.contentType = type;
            kept.data = u.data;
            files.put(name, kept);
            return baseUrl + "files/" + name;
        }

        public synchronized Upload file(String name) {
            return files.get(name);
        }

        /**
         * A new user of the account, kept in "users". Admins (isNormalUser 0) get every access key of
         * data.json's "access_list"; status is 1 (active) or, for invited users, 4.
         */
        public synchronized JSONObject newUser(String vendorBusinessId, String firstName, String lastName, String email,
                                               String phone, String password, int isNormalUser, JSONArray access) throws JSONException {
            JSONObject u = new JSONObject();
            u.put("user_id", nextId());
            u.put("vendor_business_id", vendorBusinessId);
            u.put("first_name", firstName == null ? "" : firstName);
            u.put("last_name", lastName == null ? "" : lastName);
            u.put("email", email == null ? "" : email.trim());
            u.put("phone", phone == null ? "" : phone.trim());
            u.put("password", password == null ? "" : password);
            u.put("is_normal_user", isNormalUser);
            if (access == null) {
                access = new JSONArray();
                if (isNormalUser == 0) {
                    JSONArray all = dataArray("access_list");
                    for (int i = 0; i < all.length(); i++) {
                        Object o = all.get(i);
                        access.put(o instanceof JSONObject ? ((JSONObject) o).optString("key") : String.valueOf(o));
                    }
                }
            }
            u.put("user_access", access);
            u.put("branch_access", new JSONArray());
            u.put("active", 1);
            u.put("status", isNormalUser == 0 ? 1 : 4);
            u.put("change_password", 0);
            u.put("is_mobile_verified", 0);
            u.put("token", newToken());
            u.put("photo", "");
            u.put("created_at", Dates.now());
            u.put("active_on", Dates.now());
            u.put("deleted", 0);
            users().add(u);
            return u;
        }

        /** A new random token. */
        public String newToken() {
            return java.util.UUID.randomUUID().toString().replace("-", "");
        }

        /** "Sends" an OTP: prints it and keeps it under the phone and the email. */
        public synchronized String newOtp(String phone, String email) {
            String code = String.valueOf(1000 + new java.util.Random().nextInt(9000));
            if (phone != null && !phone.isEmpty()) otps.put(phone, code);
            if (email != null && !email.isEmpty()) otps.put(email.toLowerCase(Locale.ROOT), code);
            System.out.println("[backend] OTP for " + phone + " / " + email + ": " + code);
            return code;
        }

        public synchronized void clearOtp(String phone, String email) {
            if (phone != null) otps.remove(phone);
            if (email != null) otps.remove(email.toLowerCase(Locale.ROOT));
        }

        /** Keeps the temporary password given by forgot-password, for GET /dev/password. */
        public synchronized void keepTempPassword(String email, String password) {
            otps.put("password:" + email.toLowerCase(Locale.ROOT), password);
        }

        public synchronized String lastTempPassword(String email) {
            String p = otps.get("password:" + (email == null ? "" : email.trim().toLowerCase(Locale.ROOT)));
            return p == null ? "" : p;
        }

        public synchronized String lastOtp(String phoneOrEmail) {
            if (phoneOrEmail == null) return "";
            String c = otps.get(phoneOrEmail.trim());
            if (c == null) c = otps.get(phoneOrEmail.trim().toLowerCase(Locale.ROOT));
            return c == null ? "" : c;
        }

        /** Adds a notification for the account (and its users). */
        public synchronized JSONObject notify(String vendorBusinessId, String title, String body, String type, String orderNumber) throws JSONException {
            JSONObject n = new JSONObject();
            n.put("id", nextId());
            n.put("vendor_business_id", vendorBusinessId);
            n.put("title", title);
            n.put("message", body);
            n.put("description", body);
            n.put("type", type == null ? "" : type);
            n.put("order_number", orderNumber == null ? "" : orderNumber);
            n.put("is_seen", 0);
            n.put("created_at", Dates.now());
            list("notifications").add(0, n);
            return n;
        }

        private static JSONObject loadData() {
            try (InputStream in = Backend.class.getResourceAsStream("/backend/data.json")) {
                if (in != null) return new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
            } catch (Exception e) {
                System.out.println("[backend] data.json: " + e);
            }
            File f = new File("stubs/server/backend/data.json");
            if (f.isFile()) {
                try {
                    return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                } catch (Exception e) {
                    System.out.println("[backend] " + f + ": " + e);
                }
            }
            return new JSONObject();
        }

        /** A data.json array (empty when missing). */
        public JSONArray dataArray(String key) {
            JSONArray a = data.optJSONArray(key);
            return a == null ? new JSONArray() : a;
        }

        /** A data.json object (empty when missing). */
        public JSONObject dataObject(String key) {
            JSONObject o = data.optJSONObject(key);
            return o == null ? new JSONObject() : o;
        }
    }
}
