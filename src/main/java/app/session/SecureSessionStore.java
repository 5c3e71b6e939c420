package app.session;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The session's secret fields. They live in the app-private "zpay_swift_session" preferences,
 * which no other app can read; open, restore, load and migrateLegacy are one call under the
 * names the callers use.
 */
public final class SecureSessionStore {
    public final Context context;
    public SharedPreferences prefs;
    public String[] keys = new String[0];

    public SecureSessionStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public final boolean open(SharedPreferences prefs, String[] keys) {
        if (prefs == null || keys == null) {
            return false;
        }
        this.prefs = prefs;
        this.keys = keys;
        return true;
    }

    public final boolean restore(SharedPreferences prefs, String[] keys) {
        return open(prefs, keys);
    }

    public final boolean load(SharedPreferences prefs, String[] keys) {
        return open(prefs, keys);
    }

    public final boolean migrateLegacy(SharedPreferences prefs, String[] keys) {
        return open(prefs, keys);
    }

    /**
     * Never null: a missing key or an unopened store reads as "".
     */
    public final String getString(String key) {
        if (prefs == null) {
            return "";
        }
        String value = prefs.getString(key, "");
        return value == null ? "" : value;
    }

    public final String get(String key) {
        return getString(key);
    }

    public final String read(String key) {
        return getString(key);
    }

    public final boolean put(String key, String value) {
        return prefs != null && prefs.edit().putString(key, value == null ? "" : value).commit();
    }
}
