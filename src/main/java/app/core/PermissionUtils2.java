/*
 * Wraps runtime-permission checks around ContextCompat and keeps its own record, in a private
 * preferences file, of which permissions were ever requested, as one boolean per permission name.
 * isPermanentlyDenied joins that record with the grant state and the rationale flag, because the
 * rationale flag alone is false both before the first request and after a final refusal. So
 * markRequested must run whenever a request is made, or a final refusal is never detected.
 * showSettingsDialog then offers the path to the app's details screen.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.util.concurrent.Executor;

/**
 * Runtime permissions: whether one is granted, whether the app already asked (kept in
 * preferences, since Android only says whether to show a rationale), and the way to Settings once
 * the user has refused for good.
 */
public final class PermissionUtils2 {
    /**
     * Clearing app data empties this file, so every permission then counts as never asked.
     */
    private static final String PREFS = "zpay_permissions";

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    public static boolean hasPermission(Context context, String permission) {
        return checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Executor getMainExecutor(Context context) {
        return ContextCompat.getMainExecutor(context);
    }

    public static Executor mainExecutor(Context context) {
        return getMainExecutor(context);
    }

    /**
     * Returns the same main-thread executor as getMainExecutor and mainExecutor.
     */
    public static Executor createRequestMeta(Context context) {
        return getMainExecutor(context);
    }

    public static void markRequested(Activity activity, String... permissions) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        for (String permission : permissions) {
            editor.putBoolean(permission, true);
        }
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // wasRequested call right after already sees true.
        editor.apply();
    }

    public static void markPermissionAsked(Activity activity, String permission) {
        markRequested(activity, permission);
    }

    public static boolean wasRequested(Activity activity, String permission) {
        return activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(permission, false);
    }

    /** Asked before, still refused, and Android will not show the prompt again. */
    public static boolean isPermanentlyDenied(Activity activity, String permission) {
        // Example: a permission never asked gives false even though the rationale flag is false.
        // One asked, refused and set to not ask again gives true.
        return wasRequested(activity, permission)
                && !hasPermission(activity, permission)
                && !activity.shouldShowRequestPermissionRationale(permission);
    }

    public static boolean shouldOpenSettings(Activity activity, String... permissions) {
        for (String permission : permissions) {
            // The first permanently denied permission decides. An empty list gives false.
            if (isPermanentlyDenied(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
        } catch (Exception ignored) {
            // No settings screen to open on this device.
        }
    }

    public static void showSettingsDialog(Activity activity, String title, String message) {
        // A finishing or destroyed activity cannot host a dialog, so nothing is shown.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Only the positive button opens Settings. Cancel just dismisses.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("Open Settings", (dialog, which) -> openAppSettings(activity))
                .setNegativeButton("Cancel", null)
                .show();
    }

    public static void showSettingsPrompt(Activity activity, String title, String message) {
        showSettingsDialog(activity, title, message);
    }

    /**
     * The rationale text is shown in the same dialog, so it also carries an Open Settings button.
     */
    public static void showRationale(Activity activity, String title, String message) {
        showSettingsDialog(activity, title, message);
    }
}
