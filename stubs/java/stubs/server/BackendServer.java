/*
 * Stand-in for the app's backend, which can't be had: a small loopback HTTP server written from the client's side of the protocol, keeping its state in memory, seeded from stubs/data/seed.json.
 *
 * Every endpoint is /api/<area>/<name>(.php); routes maps "<area>/<name>.php" to a handler
 * (Routes: login and dashboard; AccountRoutes, MoneyRoutes, InfoRoutes: the other areas).
 * The public methods below the lifecycle ones (lastOtp, lastEmailCode, balance, settle,
 * supportReply, closeTicket, setTopUpOperatorActive, loseReplies, znewsPost, lastRequest,
 * resetSecrets) are test helpers standing in for SMS, e-mail, the admin side and a dropped
 * connection.
 * Every JSON answer is the envelope {"ok","success","code","status","message","data":{...}}
 * (status repeats code). Bodies are JSON, multipart/form-data or url-encoded; the session token
 * comes from "Authorization: Bearer <token>" or X-SESSION-TOKEN. It never redirects.
 * Plain http on 127.0.0.1; only the update download (UpdatePackage) is also answered over https
 * on a port of its own. Nothing here checks X-APP-KEY.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    /** One endpoint. It returns the answer or throws ApiError. */
    interface Handler { Reply handle(Call call) throws Exception; }

    /** A failure answer: HTTP status, code, ASCII message and (optional) data. */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final JSONObject data;
        ApiError(int status, String code, String message) { this(status, code, message, null); }
        ApiError(int status, String code, String message, JSONObject data) {
            super(message);
            this.status = status;
            this.code = code;
            this.data = data;
        }
    }

    /** An answer: an envelope, or raw bytes when bytes is set. */
    static final class Reply {
        boolean ok = true;
        int status = 200;
        String code = "OK", message = "OK", type;
        JSONObject data;
        byte[] bytes;
    }

    static Reply ok(String code, String message, JSONObject data) {
        Reply r = new Reply();
        r.code = code;
        r.message = message;
        r.data = data;
        return r;
    }

    static Reply ok(JSONObject data) { return ok("OK", "OK", data); }

    /** An uploaded file part (field = the part's name). */
    record Upload(String field, String filename, String type, byte[] bytes) {}

    static Reply bytes(byte[] data, String type) {
        Reply r = new Reply();
        r.bytes = data;
        r.type = type;
        return r;
    }

    /** One request: query, body fields (JSON or form), uploads, headers. */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final Map<String, String> query = new HashMap<>();
        final List<Upload> files = new ArrayList<>();
        JSONObject body = new JSONObject();

        Call(HttpExchange ex) throws IOException, ApiError {
            exchange = ex;
            method = ex.getRequestMethod();
            parseForm(ex.getRequestURI().getRawQuery(), query);
            byte[] raw = ex.getRequestBody().readAllBytes();
            String type = header("Content-Type").toLowerCase();
            try {
                if (type.startsWith("multipart/")) {
                    Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(header("Content-Type"));
                    if (m.find()) parseMultipart(raw, m.group(1), body, files);
                } else if (type.startsWith("application/x-www-form-urlencoded")) {
                    Map<String, String> form = new HashMap<>();
                    parseForm(new String(raw, StandardCharsets.UTF_8), form);
                    for (Map.Entry<String, String> e : form.entrySet()) body.put(e.getKey(), e.getValue());
                } else {
                    String text = new String(raw, StandardCharsets.UTF_8).trim();
                    if (!text.isEmpty()) body = new JSONObject(text);
                }
            } catch (JSONException e) {
                throw new ApiError(400, "INVALID_JSON", "Request body is not valid JSON.");
            }
        }

        String header(String name) {
            String v = exchange.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }

        /** A body field, else a query parameter, else "" (not trimmed). */
        String str(String key) {
            Object v = body.opt(key);
            if (v == null || v == JSONObject.NULL) return query.getOrDefault(key, "");
            return String.valueOf(v);
        }

        int num(String key, int fallback) {
            try {
                return (int) Double.parseDouble(str(key).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** The first file part named field, or null. */
        Upload file(String field) {
            for (Upload u : files) if (u.field().equals(field)) return u;
            return null;
        }

        /** This server's API base as the caller reached it, for absolute URLs. */
        String base() {
            String host = header("Host");
            return "http://" + (host.isEmpty() ? "127.0.0.1" : host) + "/api/";
        }

        String token() {
            String auth = header("Authorization").trim();
            if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) return auth.substring(7).trim();
            return header("X-SESSION-TOKEN").trim();
        }
    }

    final Map<String, Handler> routes = new HashMap<>();
    final Store store;
    private final HttpServer http;
    private final HttpsServer https;
    /** The update package served at app/update.apk, and its debug key. */
    public final UpdatePackage update;
    /** Endpoints whose answers are lost on the way back (loseReplies). */
    private final Set<String> losing = ConcurrentHashMap.newKeySet();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stub");
        t.setDaemon(true);
        return t;
    });

    private BackendServer(HttpServer http, HttpsServer https, UpdatePackage update, Store store) {
        this.http = http;
        this.https = https;
        this.update = update;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = any free port), and the update's https listener on a free port. */
    public static BackendServer start(int port, Path seedFile) throws Exception {
        Store store = new Store(seedFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // UpdateDownloader follows https only, so the update is also served over TLS with the debug key.
        UpdatePackage update = UpdatePackage.make();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(update.tls));
        store.updateUrl = "https://127.0.0.1:" + https.getAddress().getPort() + "/api/app/update.apk";
        BackendServer server = new BackendServer(http, https, update, store);
        Routes.register(server);
        AccountRoutes.register(server);
        MoneyRoutes.register(server);
        InfoRoutes.register(server);
        http.createContext("/", server::serve);
        http.setExecutor(server.pool);
        http.start();
        https.createContext("/api/app/update.apk", server::serve);
        https.setExecutor(server.pool);
        https.start();
        return server;
    }

    void route(String path, Handler handler) { routes.put(path, handler); }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    // ---- test helpers (each holds the store's lock, as a request does) ----

    /** The newest SMS code (login, registration, forgot) sent to that phone, in either country's form, or null. */
    public String lastOtp(String phone) {
        synchronized (store) {
            String bd = store.codes.get("otp:BD:" + Store.national(phone, "BD"));
            return bd != null ? bd : store.codes.get("otp:MY:" + Store.national(phone, "MY"));
        }
    }

    /** The newest monthly-report e-mail code sent to that address, or null. */
    public String lastEmailCode(String email) {
        synchronized (store) { return store.codes.get("email:" + email.trim().toLowerCase()); }
    }

    /** A wallet's balance by uid (NaN when unknown). */
    public double balance(String uid) {
        synchronized (store) { return store.users.containsKey(uid) ? store.users.get(uid).balance : Double.NaN; }
    }

    /**
     * The admin's view of a user's newest request (send money, add money, ...): a copy of its
     * record, with upload_type and upload_size of the file that came with it; null when none.
     */
    public JSONObject lastRequest(String uid) throws JSONException {
        synchronized (store) {
            for (int i = store.txns.size() - 1; i >= 0; i--) {
                JSONObject t = store.txns.get(i);
                if (!t.optString("uid").equals(uid)) continue;
                JSONObject copy = new JSONObject(t.toString());
                Upload f = store.blobs.get(t.optString("request_id"));
                if (f != null) copy.put("upload_type", f.type()).put("upload_size", f.bytes().length);
                return copy;
            }
            return null;
        }
    }

    /** The admin's reset of an account's password and PIN by its phone; false when unknown. */
    public boolean resetSecrets(String phone, String password, String pin) {
        synchronized (store) {
            Store.User u = store.findUser(phone, null);
            if (u == null) return false;
            u.password = password;
            u.pin = pin;
            return true;
        }
    }

    /**
     * The admin's decision (SUCCESS or FAILED) on a PENDING request (send money, add money):
     * add money is credited on SUCCESS, a failed send money refunded; the owner is notified.
     * False when the id is unknown or already settled.
     */
    public boolean settle(String requestId, String status) {
        synchronized (store) { return store.settle(requestId, status.trim().toUpperCase()); }
    }

    /** A support agent's reply (ticket IN_PROGRESS, SUPPORT_REPLY notification); the message id, or null. */
    public String supportReply(String ticketId, String text) {
        synchronized (store) { return InfoRoutes.agentReply(store, ticketId, text, null); }
    }

    /** The agent's last message and status CLOSED or RESOLVED (SUPPORT_CLOSED notification); the message id, or null. */
    public String closeTicket(String ticketId, String status, String text) {
        synchronized (store) { return InfoRoutes.agentReply(store, ticketId, text, status.trim().toUpperCase()); }
    }

    /** The admin closing (false) or reopening a top-up operator of the catalog; false when unknown. */
    public boolean setTopUpOperatorActive(String country, String code, boolean active) {
        synchronized (store) {
            org.json.JSONArray ops = store.section("topup").optJSONArray("operators");
            for (int i = 0; ops != null && i < ops.length(); i++) {
                JSONObject op = ops.optJSONObject(i);
                if (op.optString("country").equals(country) && op.optString("code").equals(code)) {
                    set(op, "active", active);
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * While on, calls to the endpoint ("transfer/create.php") are handled as usual but the
     * connection drops before the answer: the client can't tell whether the request went through.
     */
    public void loseReplies(String endpoint, boolean on) {
        if (on) losing.add(endpoint); else losing.remove(endpoint);
    }

    /** A ZNews post as stored (title, text, runs, media_id, ...) plus media_bytes, or null. */
    public JSONObject znewsPost(String postId) throws Exception {
        synchronized (store) { return InfoRoutes.post(store, postId); }
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply r;
        String path = ex.getRequestURI().getPath();
        try {
            Handler h = path.startsWith("/api/") ? routes.get(path.substring(5)) : null;
            if (h == null) throw new ApiError(404, "ENDPOINT_NOT_FOUND", "Endpoint was not found.");
            Call call = new Call(ex);
            synchronized (store) {
                r = h.handle(call);
            }
        } catch (ApiError e) {
            r = ok(e.code, e.getMessage(), e.data);
            r.ok = false;
            r.status = e.status;
        } catch (Exception e) {
            e.printStackTrace();
            r = ok("SERVER_ERROR", "Server error. Please try again.", null);
            r.ok = false;
            r.status = 500;
        }
        if (path.startsWith("/api/") && losing.contains(path.substring(5))) {
            ex.close(); // no status line: the client reads an unexpected end of stream
            return;
        }
        byte[] out;
        if (r.bytes != null) {
            out = r.bytes;
            ex.getResponseHeaders().set("Content-Type", r.type);
        } else {
            out = envelope(r).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static String envelope(Reply r) {
        return obj("ok", r.ok, "success", r.ok, "code", r.code, "status", r.code, "message", r.message,
            "data", r.data == null ? new JSONObject() : r.data).toString();
    }

    /** {k1: v1, k2: v2, ...}; null values are left out, as the client reads null as "null". */
    static JSONObject obj(Object... kv) { return set(new JSONObject(), kv); }

    /** Puts k1: v1, ... into o (a null value removes the key) and returns o. */
    static JSONObject set(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i + 1 < kv.length; i += 2) {
                if (kv[i + 1] != null) o.put((String) kv[i], kv[i + 1]);
                else o.remove((String) kv[i]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) {
                into.put(k, v);
            }
        }
    }

    /** Lenient multipart/form-data: text parts go into fields, file parts into files. */
    static void parseMultipart(byte[] raw, String boundary, JSONObject fields, List<Upload> files)
        throws JSONException {
        String all = new String(raw, StandardCharsets.ISO_8859_1); // byte-for-byte, so files survive
        for (String part : all.split(Pattern.quote("--" + boundary))) {
            int cut = part.indexOf("\r\n\r\n"), skip = 4;
            if (cut < 0) { cut = part.indexOf("\n\n"); skip = 2; }
            if (cut < 0) continue;
            String head = part.substring(0, cut), value = part.substring(cut + skip);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            else if (value.endsWith("\n")) value = value.substring(0, value.length() - 1);
            String name = param(head, "(?:^|[;\\s])name"), file = param(head, "filename");
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            if (name == null) continue;
            if (file == null) {
                fields.put(name, new String(bytes, StandardCharsets.UTF_8));
            } else {
                Matcher t = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(head);
                files.add(new Upload(name, file, t.find() ? t.group(1) : "application/octet-stream", bytes));
            }
        }
    }

    private static String param(String head, String key) {
        Matcher m = Pattern.compile("(?i)" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    /** args: [port (default 8089)] [seed file (default stubs/data/seed.json)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/data/seed.json");
        System.out.println("Backend stub listening on " + start(port, seed).baseUrl());
    }
}
