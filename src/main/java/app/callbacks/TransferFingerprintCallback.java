package app.callbacks;

import com.solriro.app.TransferActivity;

/**
 * Result of the fingerprint payment check started by TransferActivity.tryFingerprint. The names
 * follow ResultDispatchTask and FingerprintAuthCallback: onSuccess carries a fall-back-to-PIN
 * message (possibly empty), onError carries the approval token.
 */
public final class TransferFingerprintCallback implements ResultCallback {
    public final TransferActivity activity;

    public TransferFingerprintCallback(TransferActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onSuccess(String message) {
        // Fingerprint could not be used: the PIN field takes over, with the reason when there is
        // one.
        this.activity.qrPending = false;
        if (message != null && !message.trim().isEmpty()) {
            this.activity.showError(message);
        }
        this.activity.focusInput(this.activity.pinInput);
    }

    @Override
    public final void onCancel() {
        this.activity.focusInput(this.activity.pinInput);
    }

    @Override
    public final void onError(String token) {
        // Approved: the token is sent as pin_proof with auth_method BIOMETRIC, and the preview
        // loads next (TransferTask 14).
        this.activity.qrPending = true;
        this.activity.previewReady = false;
        this.activity.confirmToken = token == null ? "" : token.trim();
        this.activity.resetScrollTouch();
    }
}
