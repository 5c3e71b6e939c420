package app.messaging;

import app.callbacks.ResultCallback;

import com.solriro.app.MfsActivity;

/**
 * Kind 8 receives MfsActivity's fingerprint outcome from BiometricTxnHelper. Along that chain the
 * names are inverted (ResultDispatchTask): onSuccess carries a message that sends the user back to
 * the PIN, onError carries the pin_proof of a verified fingerprint, and onCancel means the prompt
 * was dismissed.
 */
public final class FingerprintCallback implements ResultCallback {
    public final int kind;
    public final Object target;

    public FingerprintCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onSuccess(String message) {
        if (kind != 8) {
            return;
        }
        MfsActivity activity = (MfsActivity) target;
        // The fingerprint could not be used: the PIN field takes over, with the reason when there
        // is one.
        activity.biometricAuth = false;
        if (message != null && !message.trim().isEmpty()) {
            activity.showToast(message);
        }
        activity.focusInput(activity.pinInput);
    }

    @Override
    public final void onCancel() {
        if (kind != 8) {
            return;
        }
        MfsActivity activity = (MfsActivity) target;
        activity.biometricAuth = false;
        activity.focusInput(activity.pinInput);
    }

    @Override
    public final void onError(String pinProof) {
        if (kind != 8) {
            return;
        }
        MfsActivity activity = (MfsActivity) target;
        // Approved: the request goes out with auth_method BIOMETRIC and this proof, never a PIN.
        // resetScrollState then loads the preview (MfsActionTask 10), 140 ms later because
        // biometricAuth is set, so the prompt has closed first.
        activity.biometricAuth = true;
        activity.pinVerified = false;
        activity.pin = "";
        activity.pinProof = pinProof == null ? "" : pinProof.trim();
        activity.resetScrollState();
    }
}
