/*
 * Runnable for the bundle hold-to-confirm button, with two roles picked by index. Index 0 runs
 * when the hold completes: it checks verification state, builds the bundle submit request, queues
 * it with PendingFinancialRecovery and hands it to the background executor as an ActionRunnable.
 * Any other index animates the hold progress and reposts itself every 35 ms until 1200 ms of
 * holding reach 100 percent.
 */
package app.callbacks;

import com.solriro.app.BundleActivity;

import app.core.DialogUi;
import app.scheduling.ActionRunnable;

import java.util.UUID;

public final class BundleProgressRunnable implements Runnable {
	public final int index;
	public final BundleActivity activity;

	public BundleProgressRunnable(BundleActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void run() {
		switch (index) {
			case 0:
				activity.holdCompleted = true;
				if (activity.holdButton != null) {
					activity.holdButton.progress = 100;
					activity.holdButton.invalidate();
					activity.holdButton.setMessage("Confirming...");
				}
				// The final branch runs only when the fingerprint was verified, the PIN was not,
				// no submit is pending and the session is inactive; it then drops the fingerprint
				// result and asks for the PIN.
				if (activity.pendingPinPrompt || !activity.fingerprintVerified || activity.pinVerified || activity.userSession.isActive()) {
					// A submit already in flight, or a missing bundle or preview, ends the run
					// with no feedback.
					if (activity.pendingPinPrompt || activity.selectedBundle == null || activity.previewJson == null) {
						return;
					}
					if (!activity.pinVerified && !activity.fingerprintVerified) {
						return;
					}
					// An operation already recorded under the value held in pendingToast blocks a
					// second submit.
					if (PendingFinancialRecovery.hasOperation(activity, activity.pendingToast)) {
						activity.cancelHoldCallbacks();
						DialogUi.showErrorDialog(activity, "Your previous bundle request is still being confirmed. Please wait or check History.");
						return;
					}
					// Goes ahead when this screen already holds a queued operation, or when no
					// BUNDLE operation is pending; otherwise it falls to the still-being-confirmed
					// error below.
					if (!activity.pendingToast.isEmpty() || !PendingFinancialRecovery.hasPendingOperation(activity, "BUNDLE")) {
						// A blank preview token means verification must restart, so every
						// verification flag and the preview reference are cleared and the PIN
						// screen is shown.
						if (activity.pendingRequestId.trim().isEmpty()) {
							activity.cancelHoldCallbacks();
							activity.pinVerified = false;
							activity.previewReference = "";
							activity.fingerprintVerified = false;
							activity.showPinVerification(false);
							DialogUi.showErrorDialog(activity, "Verification session expired. Please verify again.");
							return;
						}
						// The idempotency key is generated once and reused on later attempts, so
						// every retry of this request sends the same key.
						activity.pendingNumberLabel = activity.pendingNumberLabel.isEmpty() ? UUID.randomUUID().toString() : activity.pendingNumberLabel;
						org.json.JSONObject requestJson;
						try {
							requestJson = new org.json.JSONObject();
							requestJson.put("offer_id", activity.selectedBundle.offerId);
							requestJson.put("bundle_number", activity.mobileNumber);
							requestJson.put("preview_token", activity.pendingRequestId);
							requestJson.put("verified_by", activity.fingerprintVerified ? "FINGERPRINT" : "PIN");
							if (activity.fingerprintVerified) {
								requestJson.put("auth_method", "BIOMETRIC");
								requestJson.put("biometric_verified", true);
							} else {
								requestJson.put("auth_method", "PIN");
							}
							// pin_proof is sent only when some verification succeeded and a
							// preview reference exists.
							if ((activity.pinVerified || activity.fingerprintVerified) && !activity.previewReference.isEmpty()) {
								requestJson.put("pin_proof", activity.previewReference);
							}
							requestJson.put("idempotency_key", activity.pendingNumberLabel);
							// The value returned by queueOperation is kept in pendingToast and
							// read by the guards above on the next run.
							activity.pendingToast = PendingFinancialRecovery.queueOperation(activity, "BUNDLE", "bundle/submit.php", requestJson);
						} catch (Exception error) {
							activity.cancelHoldCallbacks();
							DialogUi.showErrorDialog(activity, "Bundle request could not be prepared safely. Please try again.");
							return;
						}
						// pendingPinPrompt marks a submit in flight; the first guard returns early
						// while it is set.
						activity.pendingPinPrompt = true;
						activity.screenState = 6;
						if (activity.holdButton != null) {
							activity.holdButton.setEnabled(false);
							activity.holdButton.setMessage("Confirming...");
						}
						DialogUi.dismissDialog(activity.progressDialog);
						activity.progressDialog = DialogUi.showProgressDialog(activity, "Submitting bundle request...");
						activity.backgroundExecutor.execute(new ActionRunnable(18, activity, requestJson));
						return;
					}
					activity.cancelHoldCallbacks();
					DialogUi.showErrorDialog(activity, "Your previous bundle request is still being confirmed. Please wait or check History.");
					return;
				}
				activity.fingerprintVerified = false;
				activity.showPinVerification(false);
				return;
		}
		if (activity.holdButton == null || activity.holdCompleted || activity.holdStartTime <= 0L) {
			return;
		}
		// Progress is elapsed time over 1200 ms: after 600 ms it is 600 * 100 / 1200 = 50, clamped
		// to the range 0 to 100.
		long elapsed = Math.max(0L, System.currentTimeMillis() - activity.holdStartTime);
		int progress = (int) Math.min(100L, (elapsed * 100L) / 1200L);
		activity.holdButton.progress = Math.max(0, Math.min(100, progress));
		activity.holdButton.invalidate();
		if (progress < 100) {
			// The loop stops once progress reaches 100, or on the next tick after holdCompleted is
			// set or holdStartTime is cleared.
			activity.mainHandler.postDelayed(this, 35L);
		}
	}
}
