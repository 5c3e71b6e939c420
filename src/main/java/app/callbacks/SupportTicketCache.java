/*
 * Keeps an in-memory, process-wide cache of support ticket JSON, tied to the signed-in user's
 * phone. It is keyed by the ticket id stripped to letters, digits, underscore and hyphen.
 * ensureSession reads that phone from the secure session store and clears the cache when the phone
 * is missing or changed; getCachedTicket and mergeTicketUpdate call it first. mergeTicketUpdate
 * folds an update into the cached entry, de-duplicating messages and attachments by id through
 * mergeRows and appendRows. fetchTicket starts a fetch on a single-thread executor only when the
 * ticket is not in pendingKeys; otherwise it holds the callback in waitingCallbacks for
 * drainCallbacks to post on the main thread.
 */
package app.callbacks;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.analysis.TaskRunnable;

import app.session.SecureSessionStore;
import app.session.SessionManager;

import saveFavorites.RowComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class SupportTicketCache {
/**
 * Guarded by synchronizing on itself, and lastPhone is also read and written only under this lock.
 * Entries go in and come out as copies.
 */
public static final HashMap<String, JSONObject> ticketCache = new HashMap();
public static final HashSet<String> pendingKeys = new HashSet();
public static final HashMap<String, ArrayList<Runnable>> waitingCallbacks = new HashMap();
public static final ExecutorService executor = Executors.newSingleThreadExecutor();
public static final Handler mainHandler = new Handler(Looper.getMainLooper());
public static String lastPhone = "";

public static void appendRows(ArrayList<JSONObject> out, HashMap<String, Integer> seen, JSONArray source, boolean isMessages) {
if (source == null) {
return;
}
for (int i = 0; i < source.length(); i++) {
JSONObject row = source.optJSONObject(i);
if (row != null) {
String key;
if (isMessages) {
key = row.optString("message_id", "").trim();
if (key.isEmpty()) {
key = row.optString("idempotency_key", "").trim();
}
} else {
key = row.optString("attachment_id", "").trim();
}
// A row without an id gets a key built from the current list size and its index, e.g. "row_0_0"
// for such a row at index 0 while the list is empty.
if (key.isEmpty()) {
StringBuilder sb = new StringBuilder();
sb.append("row_");
sb.append(out.size());
sb.append("_");
sb.append(i);
key = sb.toString();
}
Integer index = (Integer) seen.get(key);
if (index == null) {
    seen.put(key, Integer.valueOf(out.size()));
    out.add(copyJson(row));
} else {
    // A repeated key replaces the earlier row in its original position. Because incoming rows are
    // applied after existing ones, the newer row wins.
    out.set(index.intValue(), copyJson(row));
}
}
}
}

public static JSONObject copyJson(JSONObject source) {
try {
    // Makes a deep copy through a text round trip. If that fails, the caller gets an empty object
    // rather than an exception.
    return new JSONObject(source.toString());
} catch (Exception unused) {
    return new JSONObject();
}
}

public static JSONObject getCachedTicket(Context context, String ticketId) {
if (ensureSession(context)) {
// Strips every character except letters, digits, underscore and hyphen, e.g. " T-12/3 " becomes
// "T-123".
String safeTicket = (ticketId == null ? "" : ticketId.trim()).replaceAll("[^A-Za-z0-9_-]", "");
if (!safeTicket.isEmpty()) {
synchronized (ticketCache) {
    JSONObject cached = (JSONObject) ticketCache.get(safeTicket);
    if (cached == null) {
        return null;
    }
    return copyJson(cached);
}
}
}
return null;
}

public static boolean isPending(String ticketId) {
String key = (ticketId == null ? "" : ticketId.trim()).replaceAll("[^A-Za-z0-9_-]", "");
synchronized (pendingKeys) {
    return pendingKeys.contains(key);
}
}

public static JSONArray mergeRows(JSONArray existing, JSONArray incoming, boolean isMessages) {
ArrayList<JSONObject> rows = new ArrayList();
HashMap<String, Integer> seen = new HashMap();
appendRows(rows, seen, existing, isMessages);
appendRows(rows, seen, incoming, isMessages);
if (isMessages) {
// Only messages are sorted; attachments keep first-seen order.
Collections.sort(rows, new RowComparator(6));
}
JSONArray result = new JSONArray();
Iterator it = rows.iterator();
while (it.hasNext()) {
    result.put((JSONObject) it.next());
}
return result;
}

public static void fetchTicket(ContextWrapper context, String ticketId, String phone, Runnable callback) {
Context appContext = context.getApplicationContext();
String key = (ticketId == null ? "" : ticketId.trim()).replaceAll("[^A-Za-z0-9_-]", "");
if (!key.isEmpty()) {
Context appContext2 = appContext.getApplicationContext();
SharedPreferences legacy = appContext2.getSharedPreferences("zpay_swift_session", Context.MODE_PRIVATE);
SecureSessionStore secureStore = null;
try {
    SecureSessionStore candidate = new SecureSessionStore(appContext2);
    if (candidate.migrateLegacy(legacy, SessionManager.SESSION_KEYS)) {
        secureStore = candidate;
    }
} catch (Exception unused) {
}
// If the secure store cannot be opened or migrated, the legacy session values are removed and the
// token stays empty. The callback is then posted without a fetch.
if (secureStore == null) {
legacy.edit().remove("session_token").remove("user_name").remove("user_phone").remove("trusted_device_cookie").remove("local_pin_hash").remove("local_pin_salt").apply();
}
String token = secureStore == null ? "" : secureStore.getString("session_token");
if (!token.isEmpty()) {
// Locks are taken in the order pendingKeys then waitingCallbacks; drainCallbacks takes only
// waitingCallbacks.
synchronized (pendingKeys) {
    // A fetch for this ticket is already running; queue the callback until it finishes
    if (pendingKeys.contains(key)) {
        synchronized (waitingCallbacks) {
            ArrayList<Runnable> list = (ArrayList) waitingCallbacks.get(key);
            if (list == null) {
                list = new ArrayList<>();
                waitingCallbacks.put(key, list);
            }
            list.add(callback);
        }
        return;
    }
    pendingKeys.add(key);
}
executor.execute(new TaskRunnable(key, phone, appContext, callback, 8));
return;
}
}
mainHandler.post(callback);
}

public static boolean ensureSession(Context context) {
Context appContext = context.getApplicationContext();
// Clears a separate preferences file on every call, so nothing from this cache is kept there.
appContext.getSharedPreferences("zpay_support_ticket_cache", Context.MODE_PRIVATE).edit().clear().apply();
Context appContext2 = appContext.getApplicationContext();
SharedPreferences legacy = appContext2.getSharedPreferences("zpay_swift_session", Context.MODE_PRIVATE);
SecureSessionStore secureStore = null;
try {
    SecureSessionStore candidate = new SecureSessionStore(appContext2);
    if (candidate.migrateLegacy(legacy, SessionManager.SESSION_KEYS)) {
        secureStore = candidate;
    }
} catch (Exception unused) {
}
if (secureStore == null) {
legacy.edit().remove("session_token").remove("user_name").remove("user_phone").remove("trusted_device_cookie").remove("local_pin_hash").remove("local_pin_salt").apply();
}
String phone = (secureStore == null ? "" : secureStore.getString("user_phone")).trim();
synchronized (ticketCache) {
    if (phone.isEmpty()) {
        ticketCache.clear();
        lastPhone = "";
        return false;
    }
    // Drop cached tickets when a different user is signed in
    if (!phone.equals(lastPhone)) {
        ticketCache.clear();
    }
    lastPhone = phone;
    return true;
}
}

public static JSONObject mergeTicketUpdate(Context context, String ticketId, JSONObject next) {
if (ensureSession(context)) {
String safeTicket = (ticketId == null ? "" : ticketId.trim()).replaceAll("[^A-Za-z0-9_-]", "");
// With no session, an empty id or a null update, the update is returned unchanged and nothing is
// cached.
if (safeTicket.isEmpty() || next == null) {
    return next;
}
JSONObject cached = getCachedTicket(context, safeTicket);
JSONObject merged = cached == null ? new JSONObject() : copyJson(cached);
try {
    JSONObject nextTicket = next.optJSONObject("ticket");
    if (nextTicket != null) {
        // The ticket object is replaced only when the update carries one. A JSON error partway
        // through leaves a partial merge, which is still cached.
        merged.put("ticket", nextTicket);
    }
    merged.put("messages", mergeRows(merged.optJSONArray("messages"), next.optJSONArray("messages"), true));
    merged.put("attachments", mergeRows(merged.optJSONArray("attachments"), next.optJSONArray("attachments"), false));
} catch (Exception unused) {
}
synchronized (ticketCache) {
    ticketCache.put(safeTicket, copyJson(merged));
}
return copyJson(merged);
}
return next;
}

public static void drainCallbacks(String safeTicket) {
ArrayList<Runnable> callbacks;
synchronized (waitingCallbacks) {
    // Removes the list under the lock and posts the callbacks outside it, skipping null ones.
    callbacks = (ArrayList) waitingCallbacks.remove(safeTicket);
}
if (callbacks != null && !callbacks.isEmpty()) {
for (Runnable callback : callbacks) {
if (callback != null) {
    mainHandler.post(callback);
}
}
}
}
}
