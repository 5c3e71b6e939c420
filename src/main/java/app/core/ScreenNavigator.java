package app.core;

import android.app.Activity;
import android.content.Intent;

import app.session.SessionManager;

import com.solriro.app.LoginActivity;

/**
 * A signed-in screen opened without a session goes to the login screen instead, saying which
 * feature needs the sign-in. The caller returns at once when this redirects.
 */
public final class ScreenNavigator {

    public static boolean redirectIfRequired(Activity activity, SessionManager session, String feature, boolean finishScreen) {
        if (session != null && session.hasSession()) {
            return false;
        }
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("com.solriro.app.EXTRA_MESSAGE", "Please login to use " + feature + ".");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (finishScreen) {
            activity.finish();
        }
        return true;
    }

    public static boolean redirectIfNeeded(Activity activity, SessionManager session, String feature, boolean finishScreen) {
        return redirectIfRequired(activity, session, feature, finishScreen);
    }
}
