/*
 * Starts fingerprint verification when a scheduled delay ends. The requestId it was created with
 * must still equal the activity's sessionId, so a newer request makes older runnables do nothing.
 */
package app.callbacks;

import com.solriro.app.BundleActivity;

public final class RequestTimeoutRunnable implements Runnable {

    public final BundleActivity activity;
    public final long requestId;

    public RequestTimeoutRunnable(BundleActivity activity, long requestId) {
        this.activity  = activity;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        BundleActivity a = activity;
        // Ignore callbacks that no longer belong to the current session or screen state.
        if (requestId != a.sessionId || a.screenState != 4) return;
        // verificationActive is set before the start call, so if another runnable with the same id
        // fires later, it returns here.
        if (a.verificationActive || a.fingerprintLaunched || !a.isFingerprintAvailable()) return;
        a.verificationActive = true;
        a.startFingerprintVerify(false);
    }
}
