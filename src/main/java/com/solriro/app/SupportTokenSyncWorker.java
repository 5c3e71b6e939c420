package com.solriro.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.SupportPush;
import app.session.SessionManager;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Uploads the FCM token that SupportPush.storePendingDeviceToken left in "zpay_support_push".
 * Queued as unique work "zpay_support_token_sync" with a network constraint, so it runs once the
 * device is online; the stored token is cleared only after the server accepted it.
 */
public final class SupportTokenSyncWorker extends Worker {

    public SupportTokenSyncWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public final Result doWork() {
        Context context = getApplicationContext();
        String token = SupportPush.trimOrEmpty(context.getSharedPreferences("zpay_support_push", Context.MODE_PRIVATE)
                .getString("pending_device_token", ""));
        // Nothing pending (already uploaded, or cleared by syncSupportToken at logout).
        if (token.isEmpty()) {
            return Result.success();
        }
        SessionManager sessionManager = new SessionManager(context);
        // Without a session the server cannot tie the token to a user. The token stays pending and
        // is queued again by the next storePendingDeviceToken after sign-in.
        if (!sessionManager.hasSession()) {
            return Result.success();
        }
        try {
            // The REGISTER counterpart of the DEACTIVATE call made at logout (TaskRunnable kind 4).
            JSONObject request = new JSONObject();
            request.put("action", "REGISTER");
            request.put("device_id", sessionManager.getDeviceId());
            request.put("device_token", token);
            request.put("platform", "ANDROID");
            request.put("app_version", "1.20");
            ApiResponse response = new ApiClient(context).post("user/device_token.php", request, 15000);
            if (response.success) {
                // Only this exact token is cleared, so a newer one stored meanwhile stays pending.
                SupportPush.clearPendingDeviceToken(context, token);
                return Result.success();
            }
            // A rejected session will not get better by retrying; other server errors may.
            if (ApiErrorHandler.isAuthFailure(response)) {
                return Result.success();
            }
            return getRunAttemptCount() < 5 ? Result.retry() : Result.failure();
        } catch (IOException e) {
            // Network trouble: WorkManager retries with its backoff.
            return Result.retry();
        } catch (Exception e) {
            return Result.failure();
        }
    }
}
