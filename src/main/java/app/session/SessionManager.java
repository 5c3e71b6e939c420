package app.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * The signed-in user's session: token, name and phone, the trusted-device cookie and the local PIN
 * hash in the secure store, and plain settings in the same "zpay_swift_session" preferences.
 */
public final class SessionManager {
    public static final String PREFS_NAME = "zpay_swift_session";

    /** The secret keys, removed together whenever the secure store cannot be opened. */
    public static final String[] SECURE_KEYS = {
            "session_token", "user_name", "user_phone", "trusted_device_cookie", "local_pin_hash", "local_pin_salt"
    };
    public static final String[] STORE_ALIAS = SECURE_KEYS;
    public static final String[] SECURE_FIELDS = SECURE_KEYS;
    public static final String[] SESSION_KEYS = SECURE_KEYS;

    public final Context context;
    public final SharedPreferences prefs;
    public final SecureSessionStore storage;

    public SessionManager(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SecureSessionStore store = new SecureSessionStore(this.context);
        store.open(prefs, SECURE_KEYS);
        this.storage = store;
    }

    /** Never null. */
    public final String getSecure(String key) {
        return storage.getString(key);
    }

    public final String getString(String key) {
        return getSecure(key);
    }

    public final String get(String key) {
        return getSecure(key);
    }

    public final boolean hasSession() {
        return !getSecure("session_token").isEmpty();
    }

    public final boolean isLoggedIn() {
        return hasSession();
    }

    /**
     * A phone and a local PIN are enough for the PIN-only sign-in; a locked session keeps both.
     */
    public final boolean hasCompleteSession() {
        return !getSecure("user_phone").isEmpty() && !getSecure("local_pin_hash").isEmpty();
    }

    public final boolean hasSavedSession() {
        return hasCompleteSession();
    }

    public final boolean save(String token, String name, String phone) {
        if (token == null || token.trim().isEmpty()) {
            return false;
        }
        return prefs.edit()
                .putString("session_token", token.trim())
                .putString("user_name", name == null ? "" : name)
                .putString("user_phone", phone == null ? "" : phone)
                .putBoolean("manual_logout_requires_otp", false)
                .commit();
    }

    public final boolean saveSession(String token, String name, String phone) {
        return save(token, name, phone);
    }

    /**
     * Takes the rotated token a password or PIN change answers with; the name and phone stay.
     */
    public final boolean restoreSession(JSONObject data) {
        if (data == null) {
            return false;
        }
        String token = data.optString("session_token", data.optString("token", ""));
        JSONObject user = data.optJSONObject("user");
        String name = data.optString("name", user == null ? "" : user.optString("name", ""));
        String phone = data.optString("phone", user == null ? "" : user.optString("phone", ""));
        return save(token, name.isEmpty() ? getSecure("user_name") : name,
                phone.isEmpty() ? getSecure("user_phone") : phone);
    }

    /** Only the salted hash of the PIN is kept; a blank PIN leaves the stored one. */
    public final void rememberPin(String pin) {
        if (pin == null || !pin.matches("\\d{4}")) {
            return;
        }
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = hex(saltBytes);
        prefs.edit().putString("local_pin_salt", salt).putString("local_pin_hash", hashPin(salt, pin))
                .putInt("local_pin_attempts", 0).commit();
    }

    public final void savePin(String pin) {
        rememberPin(pin);
    }

    public final void rememberProfileLocale(JSONObject body) {
        if (body == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : new String[]{"pricing_country", "phone_country", "wallet_currency", "language"}) {
            String value = body.optString(key, "");
            if (!value.isEmpty()) {
                editor.putString(key, value);
            }
        }
        editor.apply();
    }

    public final void saveProfileLocale(JSONObject body) {
        rememberProfileLocale(body);
    }

    public final void storeCountryCurrency(String country, String currency) {
        SharedPreferences.Editor editor = prefs.edit();
        if (country != null && !country.isEmpty()) {
            editor.putString("pricing_country", country);
        }
        if (currency != null && !currency.isEmpty()) {
            editor.putString("wallet_currency", currency);
        }
        editor.apply();
    }

    /**
     * The cookie object's value is what biometric sign-in sends back; no cookie keeps the old one.
     */
    public final void rememberTrustedCookie(JSONObject cookie) {
        if (cookie == null) {
            return;
        }
        String value = cookie.optString("value", cookie.optString("token", ""));
        prefs.edit().putString("trusted_device_cookie", value.isEmpty() ? cookie.toString() : value).apply();
    }

    public final void saveTrustedDevice(JSONObject cookie) {
        rememberTrustedCookie(cookie);
    }

    /** Wipes everything the session holds, so the next start asks for the phone again. */
    public final void clearSession() {
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : SECURE_KEYS) {
            editor.remove(key);
        }
        editor.remove("biometric_enabled").remove("local_pin_attempts").commit();
    }

    public final void logout() {
        clearSession();
    }

    /**
     * A user's own logout keeps the phone and PIN for the PIN-only sign-in, drops the token, and
     * makes the next fingerprint sign-in go through a one-time code.
     */
    public final void lockSession() {
        prefs.edit().remove("session_token").putBoolean("manual_logout_requires_otp", true).commit();
    }

    public final String getDeviceId() {
        String id = prefs.getString("device_id", "");
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("device_id", id).apply();
        }
        return id;
    }

    public final String getReferralDeviceId() {
        return getDeviceId();
    }

    public final String deviceKey() {
        return getDeviceId();
    }

    /**
     * The referral key of this phone (the handset, not the number): the same key verify_device
     * gets, so the server can refuse a second account's claim from the same phone.
     */
    public final String phoneKey() {
        return deviceKey();
    }

    public static String deviceModel() {
        String model = Build.MODEL;
        return model == null || model.trim().isEmpty() ? "Android" : model.trim();
    }

    public final boolean isBiometricEnabled() {
        return prefs.getBoolean("biometric_enabled", false);
    }

    public final boolean isActive() {
        return isBiometricEnabled();
    }

    /** Fingerprint sign-in needs the setting on and a trusted-device cookie from an earlier sign-in. */
    public final boolean isBiometricReady() {
        return isBiometricEnabled() && !getSecure("trusted_device_cookie").isEmpty();
    }

    public final boolean hasBiometricLogin() {
        return isBiometricReady();
    }

    /** Forgets the payment key's id (BiometricTxnHelper.PREF_KEY_ID); the fingerprint setting stays. */
    public final void clearBiometricKey() {
        prefs.edit().remove("txn_biometric_key_id").apply();
    }

    public final boolean isKeepLoggedIn() {
        return hasCompleteSession();
    }

    public final String getServiceHours() {
        String hours = prefs.getString("service_hours", "");
        return hours == null ? "" : hours;
    }

    public static String hashPin(String salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return hex(digest.digest((salt + ":" + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b & 0xff));
        }
        return out.toString();
    }
}
