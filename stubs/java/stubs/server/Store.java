/*
 * Part of the stand-in for the app's backend (see BackendServer): its in-memory state.
 */
package stubs.server;

import static stubs.server.BackendServer.obj;
import static stubs.server.BackendServer.set;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Call;
import stubs.server.BackendServer.Reply;
import stubs.server.BackendServer.Upload;

/**
 * The backend stub's state, in memory only: users and wallets, transactions, notifications,
 * favorites, tickets, referral payouts, ZNews posts (seeded from the seed file), sessions,
 * pre-auth tokens, OTP and e-mail codes, trusted-device cookies, failure counters, previews, PIN
 * proofs, biometric keys, uploads and the idempotency index. Records other than users and sessions are JSONObjects
 * carrying their owner's "uid". BackendServer runs every handler while holding this object's
 * lock, so nothing here locks itself.
 */
final class Store {
    static final long PREAUTH_TTL = 600, OTP_TTL = 300, COOKIE_TTL = 90L * 24 * 3600, LOCK_TTL = 900;
    static final int MAX_TRIES = 5;

    static final class User {
        String uid, name, phone, country, email, password, pin, role, status, currency, language, photoUrl, docType, docNumber;
        double balance, hold;
        long createdAt, lastLoginAt;
    }
    static final class Session { String token, uid, deviceId, revoked; }
    static final class PreAuth { String token, uid, deviceId; long expires; boolean pinOk; int sends; }
    static final class Otp { String id, preAuth, code; long expires; int attempts; }
    static final class Cookie { String value, uid, deviceId; long expires; }

    final Path seedFile;
    final JSONObject seed;
    private JSONObject app;
    /** The update package's https address (BackendServer sets it). */
    String updateUrl;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, PreAuth> preAuths = new HashMap<>();
    final Map<String, Otp> otps = new HashMap<>();
    final Map<String, Cookie> cookies = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();        // "otp:<country>:<national>" or "email:<address>" -> newest code
    final Map<String, long[]> strikes = new HashMap<>();      // key -> {count, locked until}
    final List<JSONObject> notifications = new ArrayList<>(); // each carries "uid" and a numeric "seq" cursor
    final List<JSONObject> txns = new ArrayList<>(), favorites = new ArrayList<>(), tickets = new ArrayList<>(),
        payouts = new ArrayList<>(), relations = new ArrayList<>(), posts = new ArrayList<>();
    /** Tokens and keyed records: previews, pin proofs, biometric keys and challenges, register/forgot sessions, ... */
    final Map<String, JSONObject> previews = new HashMap<>(), proofs = new HashMap<>(), bioKeys = new HashMap<>(),
        challenges = new HashMap<>(), regs = new HashMap<>(), forgots = new HashMap<>(), pushTokens = new HashMap<>(),
        reports = new HashMap<>(), deviceKeys = new HashMap<>();
    final Map<String, Reply> done = new HashMap<>();           // "<uid>|<kind>|<key>" -> the first answer
    final Map<String, Upload> blobs = new HashMap<>();         // stored uploads by id
    private long seq = 100000;
    private final SecureRandom random = new SecureRandom();

    Store(Path seedFile) throws IOException {
        this.seedFile = seedFile.toAbsolutePath();
        seed = read();
        app = seed.optJSONObject("app");
        JSONArray list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) addUser(list.optJSONObject(i));
        JSONArray notes = seed.optJSONArray("notifications");
        for (int i = 0; notes != null && i < notes.length(); i++) {
            notifications.add(set(notes.optJSONObject(i), "seq", ++seq));
        }
        addAll(txns, seed.optJSONArray("transactions"));
        addAll(favorites, seed.optJSONArray("favorites"));
        addAll(posts, seed.optJSONArray("znews_posts"));
        JSONObject ref = section("referral");
        addAll(payouts, ref.optJSONArray("payouts"));
        addAll(relations, ref.optJSONArray("relations"));
    }

    /** A user from its seed form (also used by registration). */
    User addUser(JSONObject o) {
        User u = new User();
        u.uid = o.optString("uid", "U" + (1001 + users.size()));
        u.name = o.optString("name");
        u.phone = o.optString("phone");
        u.country = o.optString("phone_country", guessCountry(u.phone)).toUpperCase();
        u.email = o.optString("email");
        u.password = o.optString("password");
        u.pin = o.optString("pin");
        u.role = o.optString("role", "USER").toUpperCase();
        u.status = o.optString("status", "ACTIVE").toUpperCase();
        u.currency = o.optString("currency", "MY".equals(u.country) ? "MYR" : "BDT");
        u.language = o.optString("language", "en");
        u.photoUrl = o.optString("profile_photo_url");
        u.balance = o.optDouble("balance", 0);
        u.hold = o.optDouble("hold_balance", 0);
        u.createdAt = o.optLong("created_at", now());
        u.docType = o.optString("document_type");
        u.docNumber = o.optString("document_number");
        users.put(u.uid, u);
        return u;
    }

    private static void addAll(List<JSONObject> into, JSONArray from) {
        for (int i = 0; from != null && i < from.length(); i++) into.add(from.optJSONObject(i));
    }

    /** A seed section (object), or {} when absent. */
    JSONObject section(String key) {
        JSONObject o = seed.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    /** A seed list, or [] when absent. */
    JSONArray list(String key) {
        JSONArray a = seed.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    String newId(String prefix) { return prefix + (++seq); }

    double rate() { return section("rate").optDouble("myr_to_bdt", 0); }

    static double r2(double v) { return Math.round(v * 100) / 100.0; }

    /** "BDT 1,250.00" / "RM 12.50". */
    static String fmt(double v, String currency) {
        return ("MYR".equals(currency) ? "RM " : currency + " ") + String.format(Locale.US, "%,.2f", v);
    }

    private JSONObject read() throws IOException {
        try {
            return new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        } catch (org.json.JSONException e) {
            throw new IOException("Bad seed file " + seedFile, e);
        }
    }

    /** The seed's "app" section, read again on each call so a tester can edit it while running. */
    JSONObject appConfig() {
        try {
            JSONObject fresh = read().optJSONObject("app");
            if (fresh != null) app = fresh;
        } catch (IOException ignored) {
            // A half-saved seed keeps the last good configuration.
        }
        return app == null ? new JSONObject() : app;
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String sixDigits() { return String.format("%06d", random.nextInt(1_000_000)); }

    // ---- phones: BD 01XXXXXXXXX / +880..., MY 01XXXXXXXX(X) / 1XXXXXXXX / +60... ----

    static String guessCountry(String phone) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.startsWith("880")) return "BD";
        if (d.startsWith("60")) return "MY";
        return d.matches("01[3-9]\\d{8}") ? "BD" : "MY";
    }

    /** The national number without country prefix or leading zeros, e.g. 1712345678. */
    static String national(String phone, String country) {
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if ("BD".equals(country) && d.startsWith("880")) d = d.substring(3);
        if ("MY".equals(country) && d.startsWith("60")) d = d.substring(2);
        return d.replaceFirst("^0+", "");
    }

    User findUser(String phone, String country) {
        String c = country == null || country.isBlank() ? guessCountry(phone) : country.trim().toUpperCase();
        String n = national(phone, c);
        if (n.isEmpty()) return null;
        for (User u : users.values()) if (u.country.equals(c) && national(u.phone, c).equals(n)) return u;
        return null;
    }

    /** Matches by phone in either country. */
    User findAnyCountry(String phone) {
        for (User u : users.values()) if (national(phone, u.country).equals(national(u.phone, u.country))) return u;
        return null;
    }

    User requireUser(String phone, String country) throws ApiError {
        User u = findUser(phone, country);
        if (u == null) throw new ApiError(404, "USER_NOT_FOUND", "Account not found.");
        requireActive(u);
        return u;
    }

    static void requireActive(User u) throws ApiError {
        if ("ACTIVE".equals(u.status)) return;
        String s = u.status.contains("REVIEW") || u.status.equals("PENDING") ? "ACCOUNT_REVIEW"
            : u.status.contains("REJECT") ? "ACCOUNT_REJECTED" : "ACCOUNT_BLOCKED";
        throw new ApiError(403, s, "This account is not available for app login.");
    }

    static String mask(User u) { return mask(u.phone, u.country); }

    static String mask(String phone, String country) {
        String n = national(phone, country);
        String dial = "BD".equals(country) ? "+880 " : "+60 ";
        if (n.length() < 6) return dial + n;
        return dial + n.substring(0, 2) + "*".repeat(n.length() - 5) + n.substring(n.length() - 3);
    }

    // ---- failure counters (wrong password / PIN) ----

    void checkLock(String key) throws ApiError {
        long[] s = strikes.get(key);
        if (s != null && s[1] > now()) {
            throw new ApiError(429, "RATE_LIMITED", "Too many wrong attempts. Please try again in 15 minutes.");
        }
    }

    void strike(String key) {
        long[] s = strikes.computeIfAbsent(key, k -> new long[2]);
        if (++s[0] >= MAX_TRIES) { s[0] = 0; s[1] = now() + LOCK_TTL; }
    }

    // ---- pre-auth, OTP, trusted devices, sessions ----

    PreAuth newPreAuth(User u, String deviceId, boolean pinOk) {
        PreAuth p = new PreAuth();
        p.token = "pa_" + token(24);
        p.uid = u.uid;
        p.deviceId = deviceId;
        p.pinOk = pinOk;
        p.expires = now() + PREAUTH_TTL;
        preAuths.put(p.token, p);
        return p;
    }

    /** A live pre-auth token, bound to the device that started it (when both name one). */
    PreAuth preAuth(String token, String deviceId) throws ApiError {
        PreAuth p = preAuths.get(token == null ? "" : token.trim());
        if (p == null || (!blank(deviceId) && !blank(p.deviceId) && !p.deviceId.equals(deviceId))) {
            throw new ApiError(401, "PREAUTH_NOT_FOUND", "Login verification expired. Please start again.");
        }
        if (p.expires < now()) {
            dropPreAuth(p);
            throw new ApiError(401, "PREAUTH_EXPIRED", "Login verification expired. Please start again.");
        }
        return p;
    }

    void dropPreAuth(PreAuth p) {
        preAuths.remove(p.token);
        otps.values().removeIf(o -> o.preAuth.equals(p.token));
    }

    /** A new code for the pre-auth; older requests of the same pre-auth stop working. */
    Otp newOtp(PreAuth p, User u) {
        otps.values().removeIf(o -> o.preAuth.equals(p.token));
        Otp o = new Otp();
        o.id = "otp_" + token(12);
        o.preAuth = p.token;
        o.expires = now() + OTP_TTL;
        p.expires = Math.max(p.expires, o.expires);
        otps.put(o.id, o);
        o.code = sendCode(u.phone, u.country);
        return o;
    }

    /** A new SMS code for a phone: kept for lastOtp and printed, as the only way to read it. */
    String sendCode(String phone, String country) {
        String code = sixDigits();
        codes.put("otp:" + country + ":" + national(phone, country), code);
        System.out.println("OTP for " + phone + ": " + code);
        return code;
    }

    boolean trusted(User u, String deviceId) {
        if (blank(deviceId)) return false;
        for (Cookie k : cookies.values()) {
            if (k.uid.equals(u.uid) && k.deviceId.equals(deviceId) && k.expires > now()) return true;
        }
        return false;
    }

    /** Issues a fresh cookie for (user, device), replacing the earlier one. */
    Cookie issueCookie(User u, String deviceId) {
        cookies.values().removeIf(k -> k.uid.equals(u.uid) && k.deviceId.equals(deviceId));
        Cookie k = new Cookie();
        k.value = "tdc_" + token(24);
        k.uid = u.uid;
        k.deviceId = deviceId;
        k.expires = now() + COOKIE_TTL;
        cookies.put(k.value, k);
        return k;
    }

    /** One live session per user: older ones end, as DEVICE_REPLACED when on another device. */
    Session issueSession(User u, String deviceId) {
        for (Session s : sessions.values()) {
            if (s.uid.equals(u.uid) && s.revoked == null) {
                s.revoked = s.deviceId.equals(deviceId) ? "SESSION_EXPIRED" : "DEVICE_REPLACED";
            }
        }
        Session s = new Session();
        s.token = "st_" + token(32);
        s.uid = u.uid;
        s.deviceId = deviceId;
        sessions.put(s.token, s);
        u.lastLoginAt = now();
        return s;
    }

    Session session(String token) throws ApiError {
        Session s = blank(token) ? null : sessions.get(token);
        if (s == null) throw new ApiError(401, "SESSION_EXPIRED", "Your session has expired. Please login again.");
        if (s.revoked != null) {
            throw new ApiError(401, s.revoked, s.revoked.equals("DEVICE_REPLACED")
                ? "Your account was signed in on another device." : "Your session has expired. Please login again.");
        }
        return s;
    }

    static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    static ApiError bad(String code, String message) { return new ApiError(400, code, message); }

    static ApiError invalid(String message) { return bad("VALIDATION_ERROR", message); }

    /** The signed-in, active user of a request. */
    User user(Call c) throws ApiError {
        User u = users.get(session(c.token()).uid);
        requireActive(u);
        return u;
    }

    void checkPin(User u, String pin) throws ApiError {
        checkLock("pin:" + u.uid);
        if (u.pin.isEmpty() || !u.pin.equals(pin.trim())) {
            strike("pin:" + u.uid);
            throw new ApiError(401, "WRONG_PIN", "Wrong PIN.");
        }
        strikes.remove("pin:" + u.uid);
    }

    /** A pin_proof for (user, purpose), valid 10 minutes, spent by the payment it authorises. */
    String issueProof(User u, String purpose) {
        String p = "pp_" + token(24);
        proofs.put(p, obj("uid", u.uid, "purpose", purpose, "expires", now() + 600));
        return p;
    }

    /** A new preview token (10 minutes) holding the quote and the request's fields keys, compared at create. */
    String newPreview(User u, String kind, Call c, JSONObject quote, String... keys) {
        JSONObject p = obj("uid", u.uid, "kind", kind, "expires", now() + 600, "quote", quote);
        for (String k : keys) set(p, "f_" + k, c.str(k).trim());
        String t = "pv_" + token(16);
        previews.put(t, p);
        return t;
    }

    /**
     * The quote of the live preview named by preview_token (<KIND>_PREVIEW_REQUIRED, _INVALID,
     * _EXPIRED, _MISMATCH when a field changed), then the payment's authorisation: a live
     * pin_proof of this user and purpose, or (auth_method PIN) the right PIN; BIOMETRIC, and any
     * call without a PIN, needs the proof (else PIN_REQUIRED). The proof is spent.
     */
    JSONObject usePreview(User u, Call c, String kind, String purpose, String... keys) throws ApiError {
        String token = c.str("preview_token").trim(), proof = c.str("pin_proof").trim();
        JSONObject p = previews.get(token), pp = proofs.get(proof);
        if (token.isEmpty()) throw bad(kind + "_PREVIEW_REQUIRED", "Please review the payment again.");
        if (p == null || !p.optString("uid").equals(u.uid) || !p.optString("kind").equals(kind)) {
            throw bad(kind + "_PREVIEW_INVALID", "This preview is no longer valid. Please start again.");
        }
        if (p.optLong("expires") < now()) throw bad(kind + "_PREVIEW_EXPIRED", "This preview has expired. Please start again.");
        for (String k : keys) {
            if (!p.optString("f_" + k).equals(c.str(k).trim())) throw bad(kind + "_PREVIEW_MISMATCH", "The details changed after the preview. Please start again.");
        }
        if (!c.str("auth_method").equalsIgnoreCase("BIOMETRIC") && !blank(c.str("pin"))) checkPin(u, c.str("pin"));
        else if (pp == null || !pp.optString("uid").equals(u.uid) || !pp.optString("purpose").equals(purpose) || pp.optLong("expires") < now()) {
            throw new ApiError(401, "PIN_REQUIRED", "Please verify your PIN again.");
        }
        proofs.remove(proof);
        return p.optJSONObject("quote");
    }

    /** The stored answer of an earlier call of this kind with one of the keys, or null. */
    Reply replay(User u, String kind, String... keys) {
        for (String k : keys) if (!blank(k) && done.containsKey(u.uid + "|" + kind + "|" + k.trim())) return done.get(u.uid + "|" + kind + "|" + k.trim());
        return null;
    }

    /** Keeps the answer for repeats of the keys, ends the preview (if any) and returns the answer. */
    Reply remember(User u, String kind, Reply r, String... keys) {
        for (String k : keys) {
            if (!blank(k)) done.put(u.uid + "|" + kind + "|" + k.trim(), r);
            previews.remove(k);
        }
        return r;
    }

    static void requireBalance(User u, double total) throws ApiError {
        if (total > u.balance + 1e-9) throw bad("INSUFFICIENT_BALANCE", "Insufficient balance.");
    }

    /** Records a transaction and applies effect (signed, wallet currency) to the balance; kv adds history keys. */
    JSONObject txn(User u, String id, String type, String direction, double amount, double fee, double effect,
        String status, Object... kv) {
        u.balance = r2(u.balance + effect);
        JSONObject t = obj("uid", u.uid, "transaction_id", id, "request_id", id, "type", type, "direction", direction,
            "is_outgoing", "OUT".equals(direction), "status", status, "amount", r2(amount), "fee", r2(fee), "currency", u.currency,
            "effect", r2(effect), "created_at", now());
        txns.add(set(t, kv));
        return t;
    }

    /** A new notification for uid; kv adds entity keys (transfer_id, ticket_id, ...). */
    JSONObject notify(String uid, String type, String title, String body, Object... kv) {
        long n = ++seq;
        JSONObject x = obj("notification_id", "ntf_" + n, "seq", n, "uid", uid, "type", type, "title", title, "body", body,
            "is_read", false, "created_at", now());
        notifications.add(set(x, kv));
        return x;
    }

    /** See BackendServer.settle. */
    boolean settle(String id, String status) {
        for (JSONObject t : txns) {
            if (!id.equals(t.optString("request_id")) || !t.optString("status").matches("PENDING|PROCESSING") || !status.matches("SUCCESS|FAILED")) continue;
            User u = users.get(t.optString("uid"));
            String type = t.optString("type"), what = type.replace("MFS_", "");
            boolean ok = status.equals("SUCCESS");
            set(t, "status", status, "updated_at", now());
            if (ok && type.equals("ADD_MONEY")) u.balance = r2(u.balance + set(t, "effect", t.optDouble("amount")).optDouble("amount"));
            if (!ok && t.optDouble("effect") < 0) {
                u.balance = r2(u.balance - t.optDouble("effect"));
                set(t, "effect", 0, "status_detail", "Refunded to your wallet.");
            }
            if (ok && type.startsWith("MFS_")) referralCommission(u, t);
            String label = type.equals("ADD_MONEY") ? "Add money" : t.optString("channel", what) + " send money";
            notify(u.uid, what + "_" + status, label + (ok ? " successful" : " failed"), label + " of "
                + fmt(t.optDouble("amount"), t.optString("currency")) + (ok ? " was successful." : " failed."), "request_id", id, "entity_id", id);
            return true;
        }
        return false;
    }

    /** A MY referrer earns its tier's commission when a referred user's send money succeeds. */
    private void referralCommission(User u, JSONObject t) {
        for (JSONObject rel : relations) {
            User r = users.get(rel.optString("referrer_uid"));
            if (!rel.optString("referred_uid").equals(u.uid) || r == null || !"MY".equals(r.country)) continue;
            JSONArray tiers = section("mfs").optJSONArray("my_tiers");
            for (int i = 0; tiers != null && i < tiers.length(); i++) {
                JSONObject tier = tiers.optJSONObject(i), role = tier.optJSONObject(r.role);
                double bdt = t.optDouble("amount_bdt");
                if (bdt >= tier.optDouble("min_bdt") && bdt <= tier.optDouble("max_bdt") && role != null && role.optDouble("commission") > 0) {
                    payout(r, u, "MY_COMMISSION", t.optString("channel").toUpperCase(Locale.US), role.optDouble("commission"));
                }
            }
        }
    }

    /** "Rahim Uddin" -> "R**** U****". */
    static String maskName(String name) { return name.replaceAll("(?<=\\S)\\S", "*"); }

    /** A completed referral payout, credited to the referrer's wallet. */
    void payout(User to, User referred, String type, String provider, double amount) {
        String id = newId("RP");
        payouts.add(obj("payout_id", id, "referrer_uid", to.uid, "payout_type", type, "provider", provider,
            "referred_name_masked", maskName(referred.name), "status", "COMPLETED", "amount", amount, "currency", to.currency,
            "created_at", now(), "completed_at", now()));
        txn(to, id, "REFERRAL", "IN", amount, 0, amount, "SUCCESS", "sender_name", maskName(referred.name));
        notify(to.uid, "REFERRAL_REWARD", "Referral reward", "You earned " + fmt(amount, to.currency) + " from a referral.",
            "request_id", id, "entity_id", id);
    }
}
