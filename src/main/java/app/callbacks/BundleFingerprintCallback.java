package app.callbacks;

import com.solriro.app.BundleActivity;

/**
 * Receives the bundle screen's fingerprint outcome from BiometricTxnHelper. Along that chain
 * onSuccess carries a message that sends the user to the PIN, onError carries the pin_proof of a
 * verified fingerprint (ResultDispatchTask), and onCancel means the prompt was dismissed.
 */
public final class BundleFingerprintCallback implements ResultCallback {
    public final BundleActivity activity;

    public BundleFingerprintCallback(BundleActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String message) {
        activity.onFingerprintFallback(message);
    }

    @Override
    public final void onCancel() {
        activity.onFingerprintCancelled();
    }

    @Override
    public final void onError(String pinProof) {
        activity.onFingerprintVerified(pinProof);
    }
}
