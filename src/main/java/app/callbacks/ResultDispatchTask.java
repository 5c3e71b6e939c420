/*
 * Delivers an outcome to a ResultCallback for an ActivityHost, doing nothing once the activity is
 * finishing or destroyed. An empty message counts as success: it optionally clears the biometric
 * key and passes fallbackMessage to onSuccess, while any other message goes to onError.
 */
package app.callbacks;

import android.app.Activity;

import com.solriro.app.base.ActivityHost;

import app.session.SessionManager;

public final class ResultDispatchTask implements Runnable {
    public final ActivityHost activity;
    public final String message;
    public final boolean clearSessionOnEmpty;
    public final SessionManager sessionStore;
    public final ResultCallback resultHandler;
    public final String fallbackMessage;

    public ResultDispatchTask(ActivityHost activity, String message, boolean clearSessionOnEmpty, SessionManager sessionStore, ResultCallback resultHandler, String fallbackMessage) {
        this.activity = activity;
        this.message = message;
        this.clearSessionOnEmpty = clearSessionOnEmpty;
        this.sessionStore = sessionStore;
        this.resultHandler = resultHandler;
        this.fallbackMessage = fallbackMessage;
    }


    @Override
    public final void run() {
        Activity current = activity;
        if (!current.isFinishing() && !current.isDestroyed()) {
            String s = message;
            // message must be non-null; the biometric key is cleared before onSuccess, so the
            // callback sees the updated store.
            if (s.isEmpty()) {
                if (clearSessionOnEmpty) sessionStore.clearBiometricKey();
                resultHandler.onSuccess(fallbackMessage);
            }
            else resultHandler.onError(s);
        }
    }
}
