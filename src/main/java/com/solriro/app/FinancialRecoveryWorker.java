/*
 * Replays a stored pending financial request in the background and reports how it ended. doWork
 * loads the JSON entry for the given operation id, drops unreadable or expired entries through
 * PendingFinancialRecovery, restores the secure session, and resends only when a token exists and
 * the signed-in phone matches the entry's owner. sendRequest rebuilds the call as a plain post or
 * a multipart upload of a local file. isRetryableFailure decides whether a rejected response is
 * retried or treated as final. Confirmed and finally rejected requests have their entry removed
 * and a recovery notification posted; transient errors and signed-out states keep the entry and
 * retry.
 */
package com.solriro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.PendingFinancialRecovery;
import app.core.NotificationHelper;
import app.session.SecureSessionStore;
import app.session.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public final class FinancialRecoveryWorker extends Worker {
    public FinancialRecoveryWorker(@NonNull Context context,
                                   @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public final Result doWork() {
        String operationId = getInputData().getString("operation_id");
        SecureSessionStore session = null;
        JSONObject payload;
        // The lookup key uses the trimmed id, so surrounding spaces in the input do not change
        // which entry is read.
        if (operationId != null && !operationId.trim().isEmpty()) {
            String stored = getApplicationContext().getApplicationContext()
                    .getSharedPreferences("zpay_pending_financial_requests", Context.MODE_PRIVATE)
                    .getString("operation_" + operationId.trim(), "");
            if (stored != null && !stored.isEmpty()) {
                try {
                    payload = new JSONObject(stored);
                } catch (Exception e) {
                    // Unreadable entry is dropped
                    PendingFinancialRecovery.removeOperation(getApplicationContext(), operationId);
                    payload = null;
                }
            } else {
                payload = null;
            }
        } else {
            payload = null;
        }
        // A missing or unreadable entry ends in success, so the work is not scheduled again.
        if (payload == null) return Result.success();

        // A missing created_at defaults to now, giving an age near 0, so such an entry never
        // expires here.
        if (System.currentTimeMillis() - payload.optLong("created_at", System.currentTimeMillis())
                > PendingFinancialRecovery.RETENTION_MILLIS) {
            PendingFinancialRecovery.removeOperation(getApplicationContext(), operationId);
            // An expired entry is removed and the work fails without a notification.
            return Result.failure();
        }
        Context appContext = getApplicationContext().getApplicationContext();
        SharedPreferences sessionPrefs = appContext.getSharedPreferences("zpay_swift_session", Context.MODE_PRIVATE);
        try {
            SecureSessionStore candidate = new SecureSessionStore(appContext);
            // restore returning false or throwing both leave session null.
            if (candidate.restore(sessionPrefs, SessionManager.SECURE_KEYS)) {
                session = candidate;
            }
        } catch (Exception e) {
            // Treated as signed out below
        }
        if (session == null) {
            // When no session can be restored, the stored token, profile, device cookie and local
            // PIN entries are cleared.
            sessionPrefs.edit().remove("session_token").remove("user_name").remove("user_phone")
                    .remove("trusted_device_cookie").remove("local_pin_hash").remove("local_pin_salt").apply();
        }
        String owner = payload.optString("owner", "");
        // Only resend while the request's owner is still signed in
        if (!(session == null ? "" : session.get("session_token")).isEmpty()
                && owner.equals((session == null ? "" : session.get("user_phone")).trim())) {
            // The attempt is recorded before sending, so it counts even when the send throws.
            PendingFinancialRecovery.recordAttempt(getApplicationContext(), payload);
            try {
                ApiResponse response = sendRequest(getApplicationContext(), payload);
                if (response.success) {
                    PendingFinancialRecovery.removeOperation(getApplicationContext(), operationId);
                    String type = payload.optString("type", "");
                    NotificationHelper.showRecoveryNotification(getApplicationContext(), type,
                            NotificationHelper.labelForType(type).concat(" request confirmed"),
                            "The server confirmed your request. Tap to view History.",
                            "confirmed");
                    return Result.success();
                }
                // A retryable rejection keeps the stored entry for the next run.
                if (isRetryableFailure(response)) return Result.retry();
                PendingFinancialRecovery.removeOperation(getApplicationContext(), operationId);
                String type = payload.optString("type", "");
                NotificationHelper.showRecoveryNotification(getApplicationContext(), type,
                        NotificationHelper.labelForType(type).concat(" needs your attention"),
                        "The server did not accept the request. Open the app and try again.",
                        "retry");
                return Result.failure();
            } catch (IllegalStateException e) {
                PendingFinancialRecovery.removeOperation(getApplicationContext(), operationId);
                String type = payload.optString("type", "");
                NotificationHelper.showRecoveryNotification(getApplicationContext(), type,
                        NotificationHelper.labelForType(type).concat(" needs your attention"),
                        "The server did not accept the request. Open the app and try again.",
                        "retry");
                return Result.failure();
            } catch (Exception e) {
                // Any other error, IOException included, keeps the entry and retries.
                return Result.retry();
            }
        }
        // When signed out or signed in as another user, the entry is kept and the work retries
        // later.
        PendingFinancialRecovery.recordAttempt(getApplicationContext(), payload);
        return Result.retry();
    }

    public static ApiResponse sendRequest(Context context, JSONObject payload) throws IOException {
        ApiClient api = new ApiClient(context);
        String endpoint = payload.optString("endpoint", "");
        JSONObject body = payload.optJSONObject("payload");
        // A missing inner payload is sent as an empty JSON object.
        if (body == null) body = new JSONObject();

        // The mode is matched ignoring case; any other value, including none, uses a plain post.
        if ("MULTIPART".equalsIgnoreCase(payload.optString("mode", ""))) {
            File file = new File(payload.optString("upload_path", ""));
            if (!file.isFile()) throw new IllegalStateException("Pending receipt is unavailable");
            // Absent upload fields fall back to defaults, and both paths pass the same 60_000
            // value.
            return api.postWithAttachment(
                    endpoint, body,
                    payload.optString("upload_field", "receipt_upload"),
                    Uri.fromFile(file),
                    payload.optString("upload_mime", "application/octet-stream"),
                    payload.optString("upload_name", "receipt.bin"),
                    60_000
            );
        }
        return api.post(endpoint, body, 60_000);
    }

    public static boolean isRetryableFailure(ApiResponse response) {
        // A null response is retried rather than treated as a rejection.
        if (response == null) return true;
        if (response.httpStatus == 408 || response.httpStatus == 425 || response.httpStatus == 429) {
            return true;
        }
        // Any status of 500 or above is retried; other 4xx statuses fall through to the code
        // check.
        if (response.httpStatus >= 500) return true;
        // The code is trimmed and upper-cased, so " in_progress " contains IN_PROGRESS and is
        // retried.
        String code = response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
        // The first three codes match as substrings and the rest must match exactly; auth codes
        // are retried too, so those entries stay stored.
        return code.contains("PROCESSING")
                || code.contains("IN_PROGRESS")
                || code.contains("CLAIM_FAILED")
                || code.equals("TOPUP_ALREADY_SUBMITTED")
                || code.equals("MFS_ALREADY_SUBMITTED")
                || code.equals("TRANSFER_ALREADY_SUBMITTED")
                || code.equals("BUNDLE_ALREADY_SUBMITTED")
                || code.equals("UNAUTHORIZED")
                || code.equals("SESSION_EXPIRED")
                || code.equals("AUTH_REQUIRED");
    }
}
