/*
 * Part of the stand-in for the app's backend (see BackendServer): login, session and dashboard endpoints.
 */
package stubs.server;

import static stubs.server.BackendServer.obj;
import static stubs.server.BackendServer.ok;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.server.BackendServer.ApiError;
import stubs.server.BackendServer.Call;
import stubs.server.BackendServer.Reply;
import stubs.server.Store.Cookie;
import stubs.server.Store.Otp;
import stubs.server.Store.PreAuth;
import stubs.server.Store.Session;
import stubs.server.Store.User;

/**
 * The backend stub's endpoints: app runtime and update download, login (account check,
 * password, PIN, OTP, PIN-only and fingerprint login), session profile, dashboard,
 * unread count and logout. The other areas are in AccountRoutes, MoneyRoutes and InfoRoutes.
 */
final class Routes {
    private final Store st;

    private Routes(Store st) { this.st = st; }

    static void register(BackendServer s) {
        Routes r = new Routes(s.store);
        s.route("app/runtime.php", r::runtime);
        // The update package made at start (UpdatePackage); update_url names it on the https listener.
        s.route("app/update.apk", c -> BackendServer.bytes(s.update.apk, "application/vnd.android.package-archive"));
        s.route("auth/check_account.php", r::checkAccount);
        s.route("auth/verify_password.php", r::verifyPassword);
        s.route("auth/verify_login_pin.php", r::verifyLoginPin);
        s.route("auth/login_send_otp.php", r::sendOtp);
        s.route("auth/user_login_verify_otp.php", r::verifyOtp);
        s.route("auth/pin_login.php", r::pinLogin);
        s.route("auth/biometric_login.php", r::biometricLogin);
        s.route("auth/session.php", r::session);
        s.route("auth/logout.php", r::logout);
        s.route("user/dashboard.php", r::dashboard);
        s.route("notifications/unread_count.php", r::unreadCount);
    }

    // ---- app runtime ----

    /** data.android_update from the seed's "app"; code APP_UPDATE_REQUIRED (still ok) when the client must update. */
    Reply runtime(Call c) {
        JSONObject app = st.appConfig();
        int code = c.num("version_code", c.num("app_version_code", 0));
        String name = c.str("version_name");
        boolean needed = updateNeeded(app, code, name.isEmpty() ? c.str("app_version") : name);
        // ok stays true, so both a success-first reader (checkAppUpdate on data.android_update) and
        // handleUpdateRequired (exact code) open the update dialog.
        return ok(needed ? "APP_UPDATE_REQUIRED" : "OK", needed ? "An app update is required." : "App is up to date.",
            obj("android_update", androidUpdate(app), "update_required", needed));
    }

    JSONObject androidUpdate(JSONObject app) {
        String message = app.optString("message", "").trim();
        return obj("latest_version_code", app.optInt("latest_version_code", 1),
            "latest_version_name", app.optString("latest_version_name", ""),
            "required", app.optBoolean("required", false),
            "update_url", st.updateUrl,
            "message", message.isEmpty() ? null : message);
    }

    /** The client's own rule (LoginActivity.checkAppUpdate): required, a newer code, or same code and a newer name. */
    static boolean updateNeeded(JSONObject app, int clientCode, String clientName) {
        if (app.optBoolean("required", false)) return true;
        int latest = Math.max(1, app.optInt("latest_version_code", 1));
        if (latest != clientCode || clientName.isBlank()) return latest > clientCode;
        String[] a = app.optString("latest_version_name", "").trim().split("\\."), b = clientName.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = leadingInt(i < a.length ? a[i] : ""), y = leadingInt(i < b.length ? b[i] : "");
            if (x != y) return x > y;
        }
        return false;
    }

    private static int leadingInt(String s) {
        String d = s.replaceAll("[^0-9].*$", "");
        try {
            return d.isEmpty() ? 0 : Integer.parseInt(d);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- login ----

    /** Body: phone, phone_country, country_code, device_id, device_name, app_version, app_version_code. */
    Reply checkAccount(Call c) throws ApiError {
        JSONObject app = st.appConfig();
        int code = c.num("app_version_code", c.num("version_code", -1));
        if (code < 0) code = leadingInt(c.header("X-ZPAY-APP-VERSION-CODE"));
        if (code > 0 && updateNeeded(app, code, c.str("app_version"))) {
            throw new ApiError(426, "APP_UPDATE_REQUIRED", "An app update is required.",
                obj("android_update", androidUpdate(app)));
        }
        User u = st.requireUser(c.str("phone"), c.str("phone_country"));
        return ok("ACCOUNT_FOUND", "Account found.", obj("exists", true, "phone", u.phone,
            "phone_country", u.country, "name", u.name, "device_trusted", st.trusted(u, c.str("device_id"))));
    }

    /** Body: the login body + password. Answers pre_auth_token (10 min). */
    Reply verifyPassword(Call c) throws ApiError {
        User u = st.requireUser(c.str("phone"), c.str("phone_country"));
        st.checkLock("password:" + u.uid);
        if (u.password.isEmpty() || !u.password.equals(c.str("password"))) {
            st.strike("password:" + u.uid);
            throw new ApiError(401, "WRONG_PASSWORD", "Wrong password.");
        }
        st.strikes.remove("password:" + u.uid);
        PreAuth p = st.newPreAuth(u, c.str("device_id"), false);
        return ok("PASSWORD_VERIFIED", "Password verified.", obj("pre_auth_token", p.token,
            "masked_phone", Store.mask(u), "expires_in_seconds", Store.PREAUTH_TTL));
    }

    private void checkPin(User u, String pin) throws ApiError { st.checkPin(u, pin); }

    /** A trusted device logs straight in; any other gets a pre-auth token for the OTP step. */
    private Reply afterPin(User u, String deviceId, PreAuth p) {
        if (st.trusted(u, deviceId)) {
            if (p != null) st.dropPreAuth(p);
            return loginSuccess(u, deviceId);
        }
        if (p == null) p = st.newPreAuth(u, deviceId, true);
        p.pinOk = true;
        return ok("OTP_REQUIRED", "OTP verification is required.",
            obj("otp_required", true, "pre_auth_token", p.token, "masked_phone", Store.mask(u)));
    }

    /** The PIN step after the password. Body: pre_auth_token, pin, device fields. */
    Reply verifyLoginPin(Call c) throws ApiError {
        PreAuth p = st.preAuth(c.str("pre_auth_token"), c.str("device_id"));
        User u = st.users.get(p.uid);
        Store.requireActive(u);
        checkPin(u, c.str("pin"));
        return afterPin(u, Store.blank(c.str("device_id")) ? p.deviceId : c.str("device_id"), p);
    }

    /** PIN-only login from a saved session. Body: phone, phone_country, country_code, pin, device fields. */
    Reply pinLogin(Call c) throws ApiError {
        User u = st.requireUser(c.str("phone"), c.str("phone_country"));
        checkPin(u, c.str("pin"));
        return afterPin(u, c.str("device_id"), null);
    }

    /** Body: pre_auth_token (after a good PIN). Answers code and status OTP_SENT. */
    Reply sendOtp(Call c) throws ApiError {
        PreAuth p = st.preAuth(c.str("pre_auth_token"), c.str("device_id"));
        if (!p.pinOk) throw new ApiError(400, "PIN_REQUIRED", "Please verify your PIN first.");
        if (++p.sends > Store.MAX_TRIES) throw new ApiError(429, "RATE_LIMITED", "Too many OTP requests. Please start again later.");
        User u = st.users.get(p.uid);
        Otp o = st.newOtp(p, u);
        return ok("OTP_SENT", "OTP sent.", obj("otp_request_id", o.id, "pre_auth_token", p.token,
            "masked_phone", Store.mask(u), "expires_in_seconds", Store.OTP_TTL));
    }

    /** Body: pre_auth_token, otp_request_id (else the newest), otp, device fields. */
    Reply verifyOtp(Call c) throws ApiError {
        PreAuth p = st.preAuth(c.str("pre_auth_token"), c.str("device_id"));
        Otp o = st.otps.get(c.str("otp_request_id"));
        if (o == null && Store.blank(c.str("otp_request_id"))) {
            for (Otp x : st.otps.values()) if (x.preAuth.equals(p.token)) o = x;
        }
        if (o == null || !o.preAuth.equals(p.token)) throw new ApiError(400, "OTP_INVALID", "Invalid OTP request. Please resend the OTP.");
        if (o.attempts >= Store.MAX_TRIES) throw new ApiError(429, "OTP_LOCKED", "Too many wrong codes. Please resend the OTP.");
        if (o.expires < Store.now()) throw new ApiError(400, "OTP_EXPIRED", "OTP expired. Please resend the OTP.");
        if (!o.code.equals(c.str("otp").trim())) {
            o.attempts++;
            throw new ApiError(400, "OTP_INVALID", "Wrong OTP.");
        }
        User u = st.users.get(p.uid);
        Store.requireActive(u);
        st.dropPreAuth(p);
        return loginSuccess(u, Store.blank(c.str("device_id")) ? p.deviceId : c.str("device_id"));
    }

    /** Body: biometric_verified, trusted_device_cookie (raw value or the cookie object's JSON), device fields, phone.., optional pre_auth_token. */
    Reply biometricLogin(Call c) throws ApiError {
        String raw = c.str("trusted_device_cookie").trim();
        if (raw.startsWith("{")) {
            try {
                JSONObject k = new JSONObject(raw);
                raw = k.optString("value", k.optString("token", ""));
            } catch (org.json.JSONException e) {
                raw = "";
            }
        }
        String deviceId = c.str("device_id");
        Cookie k = st.cookies.get(raw);
        User u = st.findUser(c.str("phone"), c.str("phone_country"));
        if (!c.body.optBoolean("biometric_verified", false) || k == null || u == null || k.expires < Store.now()
            || !k.uid.equals(u.uid) || !k.deviceId.equals(deviceId)) {
            throw new ApiError(401, "BIOMETRIC_NOT_TRUSTED", "Fingerprint login is not available on this device. Please use your PIN.");
        }
        Store.requireActive(u);
        if (!Store.blank(c.str("pre_auth_token"))) {
            PreAuth p = st.preAuth(c.str("pre_auth_token"), deviceId);
            if (!p.uid.equals(u.uid)) throw new ApiError(401, "PREAUTH_NOT_FOUND", "Login verification expired. Please start again.");
            st.dropPreAuth(p);
        }
        return loginSuccess(u, deviceId);
    }

    /** The login-success payload: a new session (ending the user's others) and a fresh trusted-device cookie. */
    private Reply loginSuccess(User u, String deviceId) {
        Session s = st.issueSession(u, deviceId);
        Cookie k = st.issueCookie(u, deviceId);
        return ok("LOGIN_SUCCESS", "Login successful.", obj(
            "session_token", s.token, "token", s.token, "name", u.name, "phone", u.phone, "phone_country", u.country,
            "user", obj("uid", u.uid, "name", u.name, "phone", u.phone, "role", u.role),
            "trusted_device_cookie", obj("value", k.value, "token", k.value, "device_id", deviceId, "expires_at", k.expires),
            "pricing_country", u.country, "wallet_currency", u.currency, "language", u.language, "otp_required", false));
    }

    // ---- session, dashboard, notifications ----

    private User user(Call c) throws ApiError { return st.user(c); }

    Reply session(Call c) throws ApiError {
        return ok(profile(user(c)));
    }

    static JSONObject profile(User u) {
        return obj("uid", u.uid, "user_id", u.uid, "name", u.name, "phone", u.phone,
            "email", u.email.isEmpty() ? null : u.email, "phone_country", u.country, "role", u.role,
            "account_type", u.role, "account_status", u.status, "status", u.status, "pricing_country", u.country,
            "wallet_currency", u.currency, "currency", u.currency, "language", u.language,
            "profile_photo_url", u.photoUrl.isEmpty() ? null : u.photoUrl,
            "created_at", u.createdAt, "last_login_at", u.lastLoginAt > 0 ? u.lastLoginAt : null);
    }

    Reply logout(Call c) throws ApiError {
        st.session(c.token()).revoked = "SESSION_EXPIRED";
        return ok("LOGGED_OUT", "Logged out.", null);
    }

    int unread(User u) {
        int n = 0;
        for (JSONObject x : st.notifications) if (u.uid.equals(x.optString("uid")) && !x.optBoolean("is_read", false)) n++;
        return n;
    }

    Reply unreadCount(Call c) throws ApiError {
        return ok(obj("unread_count", unread(user(c))));
    }

    /** ?scope=core: user, wallet, rate, services (+notice, theme); ?scope=deferred: stats, banners, notification_count; none: both. */
    Reply dashboard(Call c) throws Exception {
        User u = user(c);
        JSONObject app = st.appConfig();
        if (app.optBoolean("maintenance", false)) {
            throw new ApiError(503, "MAINTENANCE", app.optString("maintenance_message", "Under maintenance. Please try again later."));
        }
        if (!u.role.equals("USER") && !u.role.equals("RETAILER")) {
            throw new ApiError(403, "ROLE_NOT_ALLOWED", "This account type is not allowed in this app.");
        }
        String scope = c.query.getOrDefault("scope", "");
        JSONObject d = new JSONObject();
        if (!scope.equals("deferred")) {
            double perMyr = st.seed.optJSONObject("rate") == null ? 0 : st.seed.optJSONObject("rate").optDouble("myr_to_bdt", 0);
            String rateText = String.format(Locale.US, "RM 1 = %.2f BDT", perMyr);
            d.put("user", obj("uid", u.uid, "name", u.name, "phone", u.phone, "role", u.role, "account_type", u.role,
                "account_status", u.status, "status", u.status, "pricing_country", u.country,
                "wallet_currency", u.currency, "currency", u.currency,
                "profile_photo_url", u.photoUrl.isEmpty() ? null : u.photoUrl));
            d.put("wallet", obj("balance", u.balance, "available_balance", u.balance, "hold_balance", u.hold,
                "currency", u.currency, "wallet_currency", u.currency, "display_currency", u.currency,
                "pricing_country", u.country, "wallet_country", u.country));
            d.put("rate", obj("myr_to_bdt", perMyr, "value", perMyr, "text", rateText, "label", rateText));
            d.put("rate_text", rateText);
            JSONArray all = st.seed.optJSONArray("services"), mine = new JSONArray();
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject s = all.optJSONObject(i);
                JSONArray roles = s.optJSONArray("roles");
                if (roles == null || roles.toString().contains("\"" + u.role + "\"")) mine.put(s);
            }
            d.put("services", mine);
            if (st.seed.optJSONObject("notice") != null) d.put("notice", st.seed.optJSONObject("notice"));
            if (st.seed.optJSONObject("theme") != null) d.put("theme", st.seed.optJSONObject("theme"));
        }
        if (!scope.equals("core")) {
            int unread = unread(u);
            d.put("stats", obj("balance", u.balance, "hold_balance", u.hold, "currency", u.currency, "unread_notifications", unread));
            d.put("banners", st.seed.optJSONArray("banners") == null ? new JSONArray() : st.seed.optJSONArray("banners"));
            d.put("notification_count", unread);
        }
        return ok(d);
    }
}
