/*
 * Performs a one-time notification-delegation setup. It returns at once when the
 * proxy_notification_initialized preference is true. Otherwise it reads the delegation flag from
 * the app's manifest metadata, then runs an ActivityTask with that flag on API 29 and newer, or
 * completes ProxyState with null on older releases.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.BaseBundle;
import android.os.Build;
import messaging.TaskCompleter;
import app.messaging.ActivityTask;

public abstract class NotificationDelegate {
    public static void initialize(final Context context) {
        if (PreferencesProvider.get(context).getBoolean("proxy_notification_initialized", false)) {
            return;
        }
        // Stays true when the package manager, the application info, the metadata bundle or the
        // key is missing, or when the package lookup fails.
        boolean delegationEnabled = true;
        try {
            Context applicationContext = context.getApplicationContext();
            PackageManager packageManager = applicationContext.getPackageManager();
            if (packageManager != null) {
                // 128 is PackageManager.GET_META_DATA; without it, metaData would not be
                // populated.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(applicationContext.getPackageName(), 128);
                if (applicationInfo != null) {
                    BaseBundle bundle = applicationInfo.metaData;
                    if (bundle != null && bundle.containsKey("firebase_messaging_notification_delegation_enabled")) {
                        delegationEnabled = applicationInfo.metaData.getBoolean("firebase_messaging_notification_delegation_enabled");
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (Build.VERSION.SDK_INT >= 29) {
            TaskCompleter taskCompleter = new TaskCompleter();
            ActivityTask activityTask = new ActivityTask(0, context, taskCompleter, delegationEnabled);
            // run is invoked directly, so the task starts on the calling thread instead of being
            // posted.
            activityTask.run();
            return;
        }
        ProxyState.complete(null);
    }
}
