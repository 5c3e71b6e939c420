package app.core;

import android.app.Activity;
import android.os.Build;

import app.activity.compat.ApiCompat;

/**
 * What every sign-in and capture screen sets up before its content: the recents overview shows no
 * snapshot of what the user typed or photographed.
 */
public final class AppSetup {

    public static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            ApiCompat.disableRecentsScreenshot(activity);
        }
    }
}
