package app.core;

import android.app.Activity;
import android.content.Intent;

import app.api.ApiResponse;
import app.session.SessionManager;

import com.solriro.app.LoginActivity;

import java.util.Locale;

/**
 * The one place that takes a response the screen itself must not handle: an invalid, expired or
 * replaced session, or a network security-check page. The screen checks the predicate first and,
 * when it holds, hands the response here and stops. The predicate and the handler stand under the
 * several names the screens call.
 */
public final class ApiErrorHandler {

    public static String errorCode(ApiResponse response) {
        return response == null || response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
    }

    public static boolean isGlobalError(ApiResponse response) {
        if (response == null) {
            return false;
        }
        if (response.requiresSecurityCheck()) {
            return true;
        }
        String code = errorCode(response);
        return code.equals("UNAUTHORIZED") || code.equals("SESSION_EXPIRED") || code.equals("AUTH_REQUIRED")
                || code.contains("DEVICE_REPLACED") || code.contains("SESSION_REVOKED");
    }

    /**
     * A security-check page keeps the session and sends the user to sign in again, where the check
     * is offered; any other session error ends the session first.
     */
    public static void handle(Activity activity, Object session, ApiResponse response) {
        if (activity == null || response == null) {
            return;
        }
        if (response.requiresSecurityCheck()) {
            openLogin(activity, "Your network requires a quick security check. Please sign in again.");
            return;
        }
        String code = errorCode(response);
        String message = code.contains("DEVICE_REPLACED") || code.contains("SESSION_REVOKED")
                ? "Your account was signed in on another device. Please login again."
                : "Session expired. Please login again.";
        clear(activity, session);
        openLogin(activity, message);
    }

    /** A forced sign-out with the given message, for a session already cleared by the caller. */
    public static void handleSessionExpired(Activity activity, String message) {
        openLogin(activity, message);
    }

    public static void openLogin(Activity activity, String message) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("com.solriro.app.EXTRA_MESSAGE", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static void clear(Activity activity, Object session) {
        SessionManager manager = session instanceof SessionManager
                ? (SessionManager) session
                : new SessionManager(activity);
        manager.clearSession();
    }

    public static boolean isAuthFailure(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isSessionError(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isSessionExpired(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isAuthError(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isError(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isHandledError(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean shouldHandle(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isRedirectRequired(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isErrorResponse(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean isChallengeResponse(ApiResponse response) {
        return isGlobalError(response);
    }

    public static boolean handleGlobalError(ApiResponse response) {
        return isGlobalError(response);
    }

    public static void handleAuthFailure(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }

    public static void handleSessionError(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }

    public static void handleSessionExpired(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }

    public static void handleAuthError(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }

    public static void handleResponse(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }

    public static void handleError(Activity activity, Object session, ApiResponse response) {
        handle(activity, session, response);
    }
}
