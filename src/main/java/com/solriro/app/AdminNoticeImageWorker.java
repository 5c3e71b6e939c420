/*
 * Downloads an admin notice's image and posts it as a notification unless that notice has been
 * marked suppressed. doWork validates the id from input data, reads a per-notice flag from private
 * preferences, fetches the image bytes and decodes a bitmap, then hands off to showNoticeImage.
 * suppressNotice sets that flag, cancels unique work named after the id and removes the posted
 * notification. The static stateLock serializes flag reads, flag writes and the posting step, so a
 * notice suppressed during a download is not posted afterwards.
 */
package com.solriro.app;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.api.ApiClient;
import app.core.BitmapDecoder;
import app.core.NotificationHelper2;

import java.io.IOException;
import java.net.URLEncoder;

import androidx.work.WorkManager;

public final class AdminNoticeImageWorker extends Worker {
    /**
     * Static so one monitor covers every worker instance and every suppressNotice call in the
     * process.
     */
    public static final Object stateLock = new Object();

    public AdminNoticeImageWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @NonNull
    @Override
    public final Result doWork() {
        String rawNoticeId = getInputData().getString("notification_id");
        // A missing id becomes an empty string, which fails the pattern check and ends the work as
        // a failure rather than a retry.
        String noticeId = rawNoticeId == null ? "" : rawNoticeId.trim();
        if (!isValidNoticeId(noticeId)) {
            return Result.failure();
        }
        Context context = getApplicationContext();
        boolean suppressed;
        if (context != null && isValidNoticeId(noticeId)) {
            synchronized (AdminNoticeImageWorker.stateLock) {
                suppressed = context.getApplicationContext()
                        .getSharedPreferences("admin_notice_image_state", Context.MODE_PRIVATE)
                        .getBoolean("suppressed:" + noticeId, false);
            }
        } else {
            // With no context the notice is treated as suppressed, so nothing is downloaded.
            suppressed = true;
        }
        // Suppressed notices end in success, not failure, so WorkManager does not retry them.
        if (suppressed) {
            return Result.success();
        }

        String rawKey = getInputData().getString("notification_key");
        String notificationKey = rawKey == null ? "" : rawKey.trim();
        String rawTitle = getInputData().getString("title");
        String title = rawTitle == null ? "" : rawTitle.trim();
        String rawMessage = getInputData().getString("body");
        String message = rawMessage == null ? "" : rawMessage.trim();
        try {
            // The id already matched the pattern, whose characters all pass through URL encoding
            // unchanged.
            String endpoint = "notifications/image.php?notification_id="
                    + URLEncoder.encode(noticeId, "UTF-8");
            // The same 5242880 value is passed to both the download and the decoder.
            byte[] bytes = new ApiClient(getApplicationContext()).downloadBytes(15000, 5242880, endpoint);
            Bitmap bitmap = BitmapDecoder.decode(5242880, 1600, 1200, bytes);
            // An image that cannot be decoded is a permanent failure with no retry.
            if (bitmap == null) {
                return Result.failure();
            }
            showNoticeImage(noticeId, notificationKey, title, message, bitmap);
            return Result.success();
        } catch (IOException e) {
            // The run attempt count starts at 0, so the first IOException retries once and a
            // second one (count 1) ends in failure.
            return getRunAttemptCount() < 1
                    ? Result.retry() : Result.failure();
        }
    }

    public static boolean isValidNoticeId(String value) {
        // Requires 8 to 120 letters, digits, underscores or hyphens: "abc_1234" passes, "abc" and
        // null do not.
        return value != null && value.matches("^[A-Za-z0-9_-]{8,120}$");
    }

    public final void showNoticeImage(String noticeId, String notificationKey, String fallbackTitle, String fallbackMessage, Bitmap bitmap) {
        // The flag is checked again under the lock because suppressNotice may have run during the
        // download; holding the lock also keeps its cancel from landing between this check and the
        // post.
        synchronized (stateLock) {
            if (!getApplicationContext().getSharedPreferences("admin_notice_image_state", Context.MODE_PRIVATE)
                    .getBoolean("suppressed:" + noticeId, false)) {
                Context context = getApplicationContext();
                if (context != null && !bitmap.isRecycled()) {
                    // firstNonBlank supplies fallbacks: a blank key becomes the notice id, and a
                    // blank title or message becomes fixed text.
                    NotificationHelper2.showAdminNotice(context, NotificationHelper2.trimOrEmpty(noticeId),
                            NotificationHelper2.firstNonBlank(notificationKey, noticeId),
                            NotificationHelper2.firstNonBlank(fallbackTitle, "Sample Wallet Notice"),
                            NotificationHelper2.firstNonBlank(fallbackMessage, "You have a new notice."),
                            bitmap, true);
                }
            }
        }
    }

    public static void suppressNotice(Context context, String noticeId) {
        if (context == null || !isValidNoticeId(noticeId)) {
            return;
        }
        Context app = context.getApplicationContext();
        synchronized (stateLock) {
            app.getSharedPreferences("admin_notice_image_state", Context.MODE_PRIVATE)
                    .edit().putBoolean("suppressed:" + noticeId, true).commit();
            WorkManager.getInstance(app).cancelUniqueWork("zpay-admin-notice-image:" + noticeId);
            String notificationTag = NotificationHelper2.trimOrEmpty(noticeId);
            if (!notificationTag.isEmpty()) {
                NotificationManagerCompat manager = NotificationManagerCompat.from(app);
                // The shown notification's id is derived from its tag
                int id = Math.abs(("notice:" + NotificationHelper2.trimOrEmpty(noticeId)).hashCode());
                // A null tag means only a notification posted without a tag and with this id is
                // removed.
                manager.cancel(null, id);
            }
        }
    }
}
