/*
 * Runs the steps of the profile screen's logout and error handling, chosen by mode. Mode 1 makes
 * the server logout call, ignoring any failure, then posts mode 2 to the UI thread. Mode 2 drops
 * the static profile caches, locks the session and replaces the task with the login screen. Mode 0
 * ends a failed photo upload with a toast, and any other mode clears the session and hands off to
 * the session-expired handler.
 */
package app.callbacks;

import android.content.Intent;

import app.core.ApiErrorHandler;
import app.core.SupportPush;

import com.solriro.app.LoginActivity;
import com.solriro.app.ProfileActivity;

import org.json.JSONObject;

public final class LogoutTask implements Runnable {

    public final int mode;
    public final ProfileActivity activity;

    private static final int MODE_ERROR_NOTICE_DISPLAY = 0;
    private static final int MODE_BACKEND_SESSION_INVALIDATION = 1;
    private static final int MODE_LOGIN_SCREEN_TRANSITION = 2;

    public LogoutTask(ProfileActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
        case MODE_ERROR_NOTICE_DISPLAY:
            activity.photoUploading = false;
            activity.updateEditButtonState();
            activity.showErrorToast("Check your internet connection and try again.");
            break;
        case MODE_BACKEND_SESSION_INVALIDATION: {
            UserProfile profileSnapshot = ProfileActivity.cachedProfile;
            // Logout continues locally even if the server call fails.
            try {
                SupportPush.syncSupportToken(activity);
                activity.sessionStore.post("auth/logout.php", new JSONObject(), 15000);
            } catch (Exception ignored) {
            }
            activity.runOnUiThread(new LogoutTask(activity, MODE_LOGIN_SCREEN_TRANSITION));
            break;
        }
        case MODE_LOGIN_SCREEN_TRANSITION: {
            // The cached profile, its key, its time and its photo are static, so without this
            // reset they would outlive this activity.
            ProfileActivity.cachedProfile = null;
            ProfileActivity.cachedProfileAt = 0L;
            ProfileActivity.cachedProfileKey = "";
            ProfileActivity.cachedPhotoBitmap = null;
            // Mode 2 only locks the stored session, whereas the default mode clears it.
            activity.prefStore.lockSession();
            Intent loginIntent = new Intent(activity, LoginActivity.class);
            // These flags clear the existing back stack, so Back from the login screen cannot
            // return to the profile screen.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(loginIntent);
            activity.finish();
            break;
        }
        default:
            activity.prefStore.clearSession();
            ApiErrorHandler.handleSessionExpired(activity, "Session expired. Please login again.");
            break;
        }
    }
}
