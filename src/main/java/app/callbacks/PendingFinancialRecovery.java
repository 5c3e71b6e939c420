/*
 * Keeps a durable queue of financial requests in private SharedPreferences so they can be resent
 * later by a WorkManager job. Queueing strips credential fields from the payload, derives an id
 * from the idempotency key or preview token, and builds a JSON record stamped with the owner phone
 * and creation time. The record is committed under "operation_" plus the id, and then a unique,
 * network-bound job keyed by that id is enqueued. Receipt uploads first copy the chosen content
 * into a no-backup directory and store its path in the record, so removing a record also deletes
 * its file. Every edit to the queue preferences runs under LOCK and uses commit.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.solriro.app.FinancialRecoveryWorker;

import app.session.SecureSessionStore;
import app.session.SessionManager;


import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members and holds no instance state; the queue lives in SharedPreferences and
 * the upload directory.
 */
public abstract class PendingFinancialRecovery {
    private static final String PREFS = "zpay_pending_financial_requests";
    private static final String PREFIX = "operation_";
    /**
     * Age limit measured from a record's created_at; older records are dropped on resume and on
     * lookup.
     */
    public static final long RETENTION_MILLIS = TimeUnit.HOURS.toMillis(24);
    private static final long BACKOFF_SECONDS = 20;
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes, the most a copied receipt may hold.
     */
    private static final long MAX_RECEIPT_BYTES = 10L * 1024L * 1024L;
    /**
     * Public so other code can serialize with the queue edits made here.
     */
    public static final Object LOCK = new Object();

    public static void resumePendingOperations(@NonNull ActivityHost host) {
        String ownerPhone = currentUserPhone(host);
        // With no readable session, nothing is rescheduled and nothing is pruned.
        if (ownerPhone.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : host.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX) || !(entry.getValue() instanceof String)) continue;
            try {
                JSONObject operation = new JSONObject((String) entry.getValue());
                // The record's own id wins; otherwise the key suffix after "operation_" is used.
                String operationId = firstNonEmpty(operation.optString("id", ""), entry.getKey().substring(PREFIX.length()));
                // Reached only when both the id and the key suffix are blank. The key is removed
                // directly because removeOperation ignores blank ids.
                if (operationId.isEmpty()) {
                    synchronized (LOCK) {
                        host.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(entry.getKey()).commit();
                    }
                    continue;
                }
                // A record without created_at defaults to now and so never expires. One created 25
                // h ago gives 25 h > 24 h, so it is removed together with its upload file.
                if (now - operation.optLong("created_at", now) > RETENTION_MILLIS) {
                    removeOperation(host, operationId);
                    continue;
                }
                // Records owned by another phone are left in place and not rescheduled.
                if (ownerPhone.equals(trimOrEmpty(operation.optString("owner", "")))) {
                    scheduleRecovery(host, operationId);
                }
            } catch (Exception e) {
                // A record that cannot be parsed is removed by its key suffix. Its upload path
                // cannot be read, so any file it had stays on disk.
                removeOperation(host, entry.getKey().substring(PREFIX.length()));
            }
        }
    }

    /**
     * Reports whether the current user has an unexpired record of this type. The stored type is
     * upper-cased, and the comparison ignores case. Expired records met on the way are removed,
     * and unreadable ones are skipped but kept.
     */
    public static boolean hasPendingOperation(@NonNull Context context, @NonNull String requestType) {
        String owner = currentUserPhone(context);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().entrySet()) {
            if (!entry.getKey().startsWith(PREFIX) || !(entry.getValue() instanceof String)) continue;
            try {
                JSONObject operation = new JSONObject((String) entry.getValue());
                if (now - operation.optLong("created_at", now) > RETENTION_MILLIS) {
                    removeOperation(context, operation.optString("id", ""));
                } else if (requestType.trim().equalsIgnoreCase(operation.optString("type", ""))
                        && owner.equals(operation.optString("owner", ""))) {
                    return true;
                }
            } catch (Exception ignored) {}
        }
        return false;
    }

    public static boolean hasOperation(@NonNull Context context, @Nullable String operationId) {
        // Checks only that the key exists, with no expiry or owner check.
        return operationId != null && !operationId.trim().isEmpty()
            && context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(PREFIX + operationId.trim());
    }

    public static void cancelRecovery(@NonNull ActivityHost host, @Nullable String operationId) {
        removeOperation(host, operationId);
        if (operationId != null && !operationId.trim().isEmpty()) {
            // The name must match the one built in scheduleRecovery for the cancel to reach the
            // job.
            WorkManager.getInstance(host.getApplicationContext()).cancelUniqueWork("zpay_financial_recovery_" + operationId.trim());
        }
    }

    @NonNull
    public static String queueOperation(@NonNull Context context, @NonNull String requestType, @NonNull String endpoint, @Nullable JSONObject payload) throws IOException {
        JSONObject safePayload;
        try {
            // A null payload becomes an empty object. Sanitizing errors surface as IOException.
            safePayload = sanitizePayload(payload == null ? new JSONObject() : payload);
        } catch (Exception e) {
            throw new IOException("Unable to protect recovery payload", e);
        }
        // The same type and idempotency key give the same id. Requeueing then overwrites the
        // record with fresh created_at and attempts, while KEEP leaves the existing job alone.
        String operationId = computeOperationId(requestType, safePayload);
        persistOperation(context, buildRequestRecord(context, operationId, requestType, endpoint, safePayload, "JSON"));
        return operationId;
    }

    @NonNull
    public static String queueReceiptUpload(@NonNull Context context, @NonNull JSONObject payload, @Nullable Uri uri, @Nullable String mimeType, @Nullable String displayName) throws IOException {
        if (uri == null) throw new IOException("Receipt is unavailable");
        JSONObject safePayload;
        try {
            safePayload = sanitizePayload(payload);
        } catch (Exception e) {
            throw new IOException("Unable to protect recovery payload", e);
        }
        String operationId = computeOperationId("ADD_MONEY", safePayload);
        File directory = new File(context.getNoBackupFilesDir(), "pending_financial_uploads");
        // Canonical form lets the parent comparison below match the canonical output file.
        directory = directory.getCanonicalFile();
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Pending upload storage is unavailable");
        // Characters outside letters, digits, dot, underscore and hyphen become "_". For example,
        // "my receipt.PDF" becomes "my_receipt.PDF".
        String safeDisplayName = trimOrEmpty(displayName).isEmpty() ? "receipt.bin"
            : trimOrEmpty(displayName).replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = safeDisplayName.lastIndexOf('.');
        // The extension is kept only if the last dot lies within the final six characters.
        // "my_receipt.PDF" (length 14, dot at 10, 10 ≥ 8) gives ".pdf", while "archive.backup1"
        // (dot at 7, 7 < 9) gives ".bin".
        String extension = dot >= 0 && dot >= safeDisplayName.length() - 6
            ? safeDisplayName.substring(dot).toLowerCase(Locale.US) : ".bin";
        File outputFile = new File(directory, operationId + extension);
        outputFile = outputFile.getCanonicalFile();
        // Rejects any name that would resolve outside the upload directory.
        if (!directory.equals(outputFile.getParentFile())) throw new IOException("Pending upload path is invalid");

        long copiedBytes;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(outputFile, false)) {
            // The output file already exists at this point, so the catch below deletes it.
            if (input == null) throw new IOException("Selected receipt is unavailable");
            byte[] buffer = new byte[8192];
            long total = 0;
            int count;
            while ((count = input.read(buffer)) != -1) {
                total += count;
                // The size is checked before writing, so no more than the limit reaches disk.
                // Going over it throws, and the partial file is deleted.
                if (total > MAX_RECEIPT_BYTES) throw new IOException("Selected receipt is too large");
                output.write(buffer, 0, count);
            }
            output.flush();
            copiedBytes = total;
        } catch (IOException e) {
            outputFile.delete();
            throw e;
        }

        // A stream that yields zero bytes leaves no file and no record.
        if (copiedBytes <= 0) {
            outputFile.delete();
            throw new IOException("Selected receipt is empty");
        }

        // The endpoint and type are fixed for receipts, whatever the caller's payload says.
        JSONObject operation = buildRequestRecord(context, operationId, "ADD_MONEY", "add_money/submit.php", safePayload, "MULTIPART");
        try {
            operation.put("upload_field", "receipt_upload");
            operation.put("upload_path", outputFile.getAbsolutePath());
            operation.put("upload_mime", trimOrEmpty(mimeType));
            String name = trimOrEmpty(displayName);
            // The same character replacement as the file name, but the original extension and its
            // case are kept.
            operation.put("upload_name", name.isEmpty() ? "receipt.bin" : name.replaceAll("[^A-Za-z0-9._-]", "_"));
        } catch (Exception e) {
            outputFile.delete();
            throw new IOException("Unable to prepare recovery data", e);
        }
        // If the commit fails, persistOperation deletes the copied file before throwing.
        persistOperation(context, operation);
        return operationId;
    }

    @NonNull
    public static JSONObject buildRequestRecord(@NonNull Context context, @NonNull String operationId, @NonNull String requestType,
                                                @NonNull String endpoint, @NonNull JSONObject payload, @NonNull String mode) throws IOException {
        try {
            JSONObject operation = new JSONObject();
            operation.put("id", operationId);
            operation.put("type", requestType.trim().toUpperCase(Locale.US));
            operation.put("endpoint", endpoint.trim());
            operation.put("mode", mode);
            operation.put("payload", payload);
            operation.put("owner", currentUserPhone(context));
            operation.put("created_at", System.currentTimeMillis());
            operation.put("attempts", 0);
            return operation;
        } catch (Exception e) {
            throw new IOException("Unable to prepare recovery data", e);
        }
    }

    public static void persistOperation(@NonNull Context context, @NonNull JSONObject operation) throws IOException {
        String operationId = operation.optString("id", "");
        // A record without an id or endpoint is refused before anything is written.
        if (operationId.isEmpty() || operation.optString("endpoint", "").isEmpty()) {
            throw new IOException("Recovery request is incomplete");
        }
        synchronized (LOCK) {
            // commit is synchronous and reports success, so a failed save can clean up the receipt
            // and fail the call.
            if (!context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREFIX + operationId, operation.toString()).commit()) {
                deleteUploadFile(context, operation.optString("upload_path", ""));
                throw new IOException("Recovery request could not be saved");
            }
        }
        // Runs only after a successful save, so a job is enqueued only for a stored record.
        scheduleRecovery(context, operationId);
    }

    /**
     * Mutates the passed object. It adds one to attempts, stamps last_attempt_at and rewrites the
     * stored copy; any failure is ignored.
     */
    public static void recordAttempt(@NonNull Context context, @NonNull JSONObject operation) {
        try {
            operation.put("attempts", operation.optInt("attempts", 0) + 1);
            operation.put("last_attempt_at", System.currentTimeMillis());
            synchronized (LOCK) {
                context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(PREFIX + operation.optString("id", ""), operation.toString()).commit();
            }
        } catch (Exception ignored) {}
    }

    // Enqueues a unique one-time recovery job that needs a connected network.
    public static void scheduleRecovery(@NonNull Context context, @NonNull String operationId) {
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        // The job receives the id under the "operation_id" input key.
        Data inputData = new Data.Builder().putString("operation_id", operationId).build();
        // The first try waits 20 s; each retry after that backs off from 15 s.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(FinancialRecoveryWorker.class)
                .setInputData(inputData)
                .setConstraints(constraints)
                .setInitialDelay(BACKOFF_SECONDS, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
                .build();
        Context appContext = context.getApplicationContext();
        // KEEP leaves a recovery that is already queued or running for this id alone.
        WorkManager.getInstance(appContext).enqueueUniqueWork("zpay_financial_recovery_".concat(operationId), ExistingWorkPolicy.KEEP, request);
    }

    // Copies the payload without credential fields.
    @NonNull
    public static JSONObject sanitizePayload(@NonNull JSONObject payload) throws JSONException {
        JSONObject sanitized = new JSONObject();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Keys are matched after trimming and lower-casing, and only whole keys count. " PIN "
            // is dropped, while "pin_code" is kept.
            String normalized = trimOrEmpty(key).toLowerCase(Locale.US);
            if (normalized.equals("pin")
                || normalized.equals("password")
                || normalized.equals("otp")
                || normalized.equals("one_time_password")
                || normalized.equals("authorization")
                || normalized.equals("session_token")
                || normalized.equals("trusted_device_cookie")
                || normalized.equals("secret")) {
                continue;
            }
            Object value = payload.opt(key);
            // Nested objects and arrays are cleaned recursively. Null and JSONObject.NULL values
            // are dropped, so {"note": null} becomes {}.
            if (value instanceof JSONObject) sanitized.put(key, sanitizePayload((JSONObject) value));
            else if (value instanceof JSONArray) sanitized.put(key, sanitizeArray((JSONArray) value));
            else if (value != null && value != JSONObject.NULL) sanitized.put(key, value);
        }
        return sanitized;
    }

    @NonNull
    public static JSONArray sanitizeArray(@NonNull JSONArray source) throws JSONException {
        JSONArray target = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            Object value = source.opt(i);
            if (value instanceof JSONObject) target.put(sanitizePayload((JSONObject) value));
            else if (value instanceof JSONArray) target.put(sanitizeArray((JSONArray) value));
            else if (value != null && value != JSONObject.NULL) target.put(value);
        }
        return target;
    }

    // Derives a stable id from the idempotency key or preview token, else from a random seed.
    @NonNull
    public static String computeOperationId(@NonNull String requestType, @NonNull JSONObject protectedPayload) {
        String seed = firstNonEmpty(
            protectedPayload.optString("idempotency_key", ""),
            protectedPayload.optString("preview_token", "")
        );
        // Without either key, each call yields a new id, so identical requests are queued
        // separately.
        if (seed.isEmpty()) seed = java.util.UUID.randomUUID().toString();
        try {
            // Hashes "type:seed" with the type trimmed but not upper-cased, so "add_money" and
            // "ADD_MONEY" give different ids.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((requestType.trim() + ":" + seed).getBytes(StandardCharsets.UTF_8));
            // The 32-byte digest encodes to 43 URL-safe characters without padding, and the first
            // 32 are kept. These are usable both as a preference key suffix and as a file name.
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP).substring(0, 32);
        } catch (Exception e) {
            // The fallback is a 36-character UUID string.
            return java.util.UUID.randomUUID().toString();
        }
    }

    @NonNull
    private static String firstNonEmpty(@Nullable String... values) {
        for (String value : values) {
            String trimmed = trimOrEmpty(value);
            if (!trimmed.isEmpty()) return trimmed;
        }
        return "";
    }

    // Returns the signed-in phone number, clearing the stored session when it cannot be opened.
    @NonNull
    public static String currentUserPhone(@NonNull Context context) {
        Context appContext = context.getApplicationContext().getApplicationContext();
        android.content.SharedPreferences preferences = appContext.getSharedPreferences("zpay_swift_session", Context.MODE_PRIVATE);
        SecureSessionStore secureStore = null;
        try {
            SecureSessionStore candidate = new SecureSessionStore(appContext);
            // A false load counts the same as a failed one: no signed-in user.
            if (candidate.load(preferences, SessionManager.SECURE_FIELDS)) secureStore = candidate;
        } catch (Exception ignored) {}
        if (secureStore == null) {
            // Clears the session fields asynchronously with apply, so any call that reads the
            // owner can end the local session.
            preferences.edit().remove("session_token").remove("user_name")
                .remove("user_phone").remove("trusted_device_cookie")
                .remove("local_pin_hash").remove("local_pin_salt").apply();
        }
        return (secureStore == null ? "" : secureStore.read("user_phone")).trim();
    }

    public static void removeOperation(@NonNull Context context, @Nullable String operationId) {
        if (operationId == null || operationId.trim().isEmpty()) return;
        String id = operationId.trim();
        // The stored record is read first so its upload path is known before the key is removed.
        String raw = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PREFIX + id, "");
        JSONObject stored = null;
        if (raw != null && !raw.isEmpty()) {
            try {
                stored = new JSONObject(raw);
            } catch (Exception ignored) {}
        }
        // The file is deleted before the key is removed. If the record cannot be parsed, its file
        // stays.
        if (stored != null) deleteUploadFile(context, stored.optString("upload_path", ""));
        synchronized (LOCK) {
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(PREFIX + operationId.trim()).commit();
        }
    }

    // Only deletes files that sit directly in the pending upload directory.
    public static void deleteUploadFile(@NonNull Context context, @Nullable String path) {
        if (path == null || path.trim().isEmpty()) return;
        try {
            // Canonical paths resolve ".." and symlinks before the parent comparison. Only regular
            // files are deleted, and IO errors are ignored.
            File file = new File(path).getCanonicalFile();
            File directory = new File(context.getNoBackupFilesDir(), "pending_financial_uploads").getCanonicalFile();
            if (directory.equals(file.getParentFile()) && file.isFile()) file.delete();
        } catch (IOException ignored) {}
    }

    @NonNull
    public static String trimOrEmpty(@Nullable String value) {
        // Turns null into "" so callers can use isEmpty without a null check.
        return value == null ? "" : value.trim();
    }
}
