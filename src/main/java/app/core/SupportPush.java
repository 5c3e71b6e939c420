/*
 * Manages support-ticket push notifications: the notification channel, the messaging device token,
 * and the launch of ContactUsActivity for a ticket. restoreSession and storePendingDeviceToken
 * both open SecureSessionStore and wipe session keys they cannot read. A live session token then
 * leads to a token fetch, or to a stored token plus a delayed upload job. syncSupportToken cancels
 * that job and clears the stored token before syncing directly. It shares the unique work name and
 * the preference file with storePendingDeviceToken and clearPendingDeviceToken.
 */
package app.core;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessaging;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.SupportTokenSyncWorker;

import app.callbacks.TaskRunnable;
import app.scheduling.SupportTokenCallback;
import app.session.SecureSessionStore;
import app.session.SessionManager;
import tasks.TaskFailureListener;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class SupportPush {

    /**
     * Held only in memory and shared across threads; empty means nothing is pending, and
     * clearPendingToken resets it.
     */
    public static volatile String pendingToken = "";

    private static final String PREFS_SUPPORT_PUSH = "zpay_support_push";
    private static final String PREFS_SESSION = "zpay_swift_session";
    private static final String PREF_PENDING_DEVICE_TOKEN = "pending_device_token";
    private static final String PREF_PENDING_DEVICE_TOKEN_AT = "pending_device_token_at";
    private static final String PREF_PENDING_TICKET_ID = "pending_ticket_id";
    private static final String CHANNEL_SUPPORT = "support";
    /**
     * Unique work name shared by the enqueue in storePendingDeviceToken and the cancel in
     * syncSupportToken.
     */
    private static final String TOKEN_SYNC_WORK = "zpay_support_token_sync";
    /**
     * Request code passed to requestPermissions; the activity's permission result comes back with
     * this code.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 6408;

    public static void restoreSession(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext != null) {
            createSupportChannel(applicationContext.getApplicationContext());
        }
        Context sessionContext = applicationContext.getApplicationContext();
        SharedPreferences sessionPreferences = sessionContext.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
        SecureSessionStore sessionStore = null;
        try {
            SecureSessionStore candidate = new SecureSessionStore(sessionContext);
            // If open returns false or throws, sessionStore stays null, and the rest of the method
            // treats that as signed out.
            if (candidate.open(sessionPreferences, SessionManager.STORE_ALIAS)) {
                sessionStore = candidate;
            }
        } catch (Exception e) {
            // An unreadable store is treated as having no session.
        }
        if (sessionStore == null) {
            // Drop any leftover session data that can no longer be read.
            sessionPreferences.edit()
                    .remove("session_token")
                    .remove("user_name")
                    .remove("user_phone")
                    .remove("trusted_device_cookie")
                    .remove("local_pin_hash")
                    .remove("local_pin_salt")
                    .apply();
        }
        // Only a non-empty session token leads to a token fetch. The token is delivered on the
        // main thread to SupportTokenCallback, and failures go to TaskFailureListener(1).
        if (!(sessionStore == null ? "" : sessionStore.getString("session_token")).isEmpty()) {
            try {
                Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
                SupportTokenCallback callback = new SupportTokenCallback(applicationContext);
                tokenTask.addOnSuccessListener(TaskExecutors.MAIN_THREAD, callback);
                tokenTask.addOnFailureListener(new TaskFailureListener(1));
            } catch (Exception e) {
                // Token refresh is best effort.
            }
        }
    }

    /**
     * Returns quietly when there is no NotificationManager. Otherwise it creates the
     * high-importance support channel once, and later calls find it and do nothing.
     */
    public static void createSupportChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        if (manager.getNotificationChannel(CHANNEL_SUPPORT) == null) {
            NotificationChannel support = new NotificationChannel(
                    CHANNEL_SUPPORT,
                    "Support",
                    NotificationManager.IMPORTANCE_HIGH);
            support.setDescription("Support ticket replies and status updates");
            manager.createNotificationChannel(support);
        }
    }

    public static void syncSupportToken(Context context) {
        Context appContext = context.getApplicationContext();
        SessionManager sessionManager = new SessionManager(appContext);
        // Passing an empty token clears the stored device token unconditionally. Cancelling the
        // unique work stops a delayed upload queued by storePendingDeviceToken from running
        // alongside this sync.
        clearPendingDeviceToken(appContext, "");
        WorkManager.getInstance(appContext).cancelUniqueWork(TOKEN_SYNC_WORK);
        if (!sessionManager.hasSession()) {
            return;
        }
        // Each call creates a new single-thread executor and hands it to the task together with
        // the session manager and the context.
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new TaskRunnable(sessionManager, appContext, executor, 4));
    }

    /**
     * Opens and cleans up the store the same way restoreSession does. The token is kept only when
     * there is a non-empty session token and the token itself is not blank, and it is stored
     * trimmed.
     */
    public static void storePendingDeviceToken(Context context, String token) {
        Context applicationContext = context.getApplicationContext();
        Context sessionContext = applicationContext.getApplicationContext();
        SharedPreferences sessionPreferences = sessionContext.getSharedPreferences(PREFS_SESSION, Context.MODE_PRIVATE);
        SecureSessionStore sessionStore;
        try {
            sessionStore = new SecureSessionStore(sessionContext);
            if (!sessionStore.open(sessionPreferences, SessionManager.STORE_ALIAS)) {
                sessionStore = null;
            }
        } catch (Exception e) {
            sessionStore = null;
        }
        if (sessionStore == null) {
            sessionPreferences.edit()
                    .remove("session_token")
                    .remove("user_name")
                    .remove("user_phone")
                    .remove("trusted_device_cookie")
                    .remove("local_pin_hash")
                    .remove("local_pin_salt")
                    .apply();
        }
        if (!(sessionStore == null ? "" : sessionStore.getString("session_token")).isEmpty()
                && token != null && !token.trim().isEmpty()) {
            // commit writes synchronously, so the token and its timestamp are persisted before the
            // upload work is queued.
            applicationContext.getApplicationContext().getSharedPreferences(PREFS_SUPPORT_PUSH, Context.MODE_PRIVATE)
                    .edit()
                    .putString(PREF_PENDING_DEVICE_TOKEN, token.trim())
                    .putLong(PREF_PENDING_DEVICE_TOKEN_AT, System.currentTimeMillis())
                    .commit();
            // Upload the token once the network is available, after a short delay.
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(SupportTokenSyncWorker.class)
                    .setConstraints(constraints).setInitialDelay(30L, TimeUnit.SECONDS).build();
            // REPLACE swaps any queued request for this one, so repeated calls restart the 30
            // second delay and leave a single pending upload.
            WorkManager.getInstance(applicationContext.getApplicationContext())
                    .enqueueUniqueWork(TOKEN_SYNC_WORK, ExistingWorkPolicy.REPLACE, workRequest);
        }
    }

    public static void clearPendingDeviceToken(Context context, String deviceToken) {
        SharedPreferences preferences = context.getApplicationContext()
                .getSharedPreferences(PREFS_SUPPORT_PUSH, Context.MODE_PRIVATE);
        // Example: with "abc" stored, " abc " or "" clears it, while "xyz" leaves it in place.
        String pending = trimOrEmpty(preferences.getString(PREF_PENDING_DEVICE_TOKEN, ""));
        // An empty token clears unconditionally; otherwise only a matching token is cleared.
        if (!deviceToken.trim().isEmpty() && !deviceToken.trim().equals(pending)) {
            return;
        }
        context.getApplicationContext()
                .getSharedPreferences(PREFS_SUPPORT_PUSH, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_PENDING_DEVICE_TOKEN)
                .remove(PREF_PENDING_DEVICE_TOKEN_AT)
                .commit();
    }

    /**
     * The runtime notification permission exists only from API 33, so earlier versions and already
     * granted permissions need no prompt.
     */
    public static void requestNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // When PermissionUtils2.shouldOpenSettings returns true, a dialog points the user to
        // Settings instead of showing the system prompt.
        if (PermissionUtils2.shouldOpenSettings(activity, android.Manifest.permission.POST_NOTIFICATIONS)) {
            PermissionUtils2.showSettingsDialog(activity,
                    "Enable notifications",
                    "Allow notifications in Settings so request, support, and account updates can reach you.");
            return;
        }
        // The request is recorded with PermissionUtils2 before the system prompt is shown.
        PermissionUtils2.markRequested(activity, android.Manifest.permission.POST_NOTIFICATIONS);
        activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_POST_NOTIFICATIONS);
    }

    /**
     * The ticket id is stored under both ticket_id and support_ticket_id, and null ids become
     * empty strings.
     */
    public static Intent createTicketIntent(Context context, String ticketId, String messageId) {
        Intent intent = new Intent(context, ContactUsActivity.class);
        intent.putExtra("ticket_id", trimOrEmpty(ticketId));
        intent.putExtra("support_ticket_id", trimOrEmpty(ticketId));
        intent.putExtra("message_id", trimOrEmpty(messageId));
        // With both flags, an existing ContactUsActivity in the task is brought forward and the
        // activities above it are cleared. It then receives the intent in onNewIntent instead of a
        // new instance being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    public static boolean openPendingTicket(Activity activity) {
        String ticketId = activity.getApplicationContext()
                .getSharedPreferences(PREFS_SUPPORT_PUSH, Context.MODE_PRIVATE)
                .getString(PREF_PENDING_TICKET_ID, "");
        // A blank stored id counts as no pending ticket.
        if (ticketId == null || ticketId.trim().isEmpty()) {
            return false;
        }
        // The id is removed before launching so that a ticket is opened only once; apply writes
        // asynchronously.
        activity.getApplicationContext()
                .getSharedPreferences(PREFS_SUPPORT_PUSH, Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_PENDING_TICKET_ID)
                .apply();
        activity.startActivity(createTicketIntent(activity, ticketId.trim(), ""));
        return true;
    }

    /**
     * Uses the same matching rule as clearPendingDeviceToken but on the in-memory field; a null
     * token counts as empty and clears it.
     */
    public static void clearPendingToken(String token) {
        String pending = pendingToken;
        String trimmed = trimOrEmpty(token);
        if (!trimmed.isEmpty() && !trimmed.equals(pending)) {
            return;
        }
        pendingToken = "";
    }

    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }
}
