package app.callbacks;

import com.solriro.app.TopUpActivity;

import app.api.ApiResponse;
import app.core.DialogUi;

import org.json.JSONObject;

/**
 * Background requests and small UI steps of the top-up screen. Kinds 0, 1, 2 and 4 run on the
 * activity's executor and post their answer to the UI thread; the others (3 navigation guard, 5
 * status check, 6 hold tick, 9 favorite edited, 10 favorite added) run on the UI thread.
 * Kind 11 is also the ResultCallback of the fingerprint payment prompt.
 */
public final class TopUpTask implements Runnable, ResultCallback {
    public final int kind;
    public final TopUpActivity activity;

    public TopUpTask(TopUpActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        TopUpActivity activity = this.activity;
        switch (kind) {
            case 0: {
                // PIN check. A failed request posts a null response, which TopUpResultTask mode 1
                // reports as "PIN could not be verified".
                ApiResponse response = null;
                try {
                    JSONObject body = new JSONObject();
                    body.put("purpose", "TOPUP");
                    body.put("pin", activity.pinText);
                    response = activity.apiClient.post("auth/verify_pin.php", body, 15000);
                } catch (Exception ignored) {
                }
                activity.runOnUiThread(new TopUpResultTask(activity, response, 1));
                return;
            }
            case 1: {
                // Amount check of step 3: the preview endpoint validates without issuing a token.
                try {
                    JSONObject body = activity.buildRequestBody();
                    body.put("check_only", true);
                    ApiResponse response = activity.apiClient.post("topup/preview.php", body, 60000);
                    activity.runOnUiThread(new TopUpResultTask(activity, response, 2));
                } catch (Exception e) {
                    // The error task leaves the flags alone, so the check flag is cleared here;
                    // the post makes the write visible to the UI thread.
                    activity.verifying = false;
                    activity.runOnUiThread(new TopUpErrorTask(activity, e, 2));
                }
                return;
            }
            case 2: {
                // The preview after a PIN or fingerprint verification.
                try {
                    JSONObject body = activity.buildRequestBody();
                    body.put("auth_method", activity.biometricAuth ? "BIOMETRIC" : "PIN");
                    if (!activity.pinProof.isEmpty()) {
                        body.put("pin_proof", activity.pinProof);
                    }
                    ApiResponse response = activity.apiClient.post("topup/preview.php", body, 60000);
                    activity.previewInProgress = false;
                    activity.runOnUiThread(new TopUpResultTask(activity, response, 3));
                } catch (Exception e) {
                    activity.runOnUiThread(new TopUpErrorTask(activity, e, 1));
                }
                return;
            }
            case 3:
                activity.navigating = false;
                return;
            case 4: {
                // Submit. A settled answer drops the recovery record before the UI sees it, so a
                // new top-up is not blocked by the finished one.
                try {
                    JSONObject body = activity.submitBody == null
                            ? activity.buildSubmitBody() : new JSONObject(activity.submitBody.toString());
                    ApiResponse response = activity.apiClient.post("topup/submit.php", body, 60000);
                    if (TopUpActivity.isSettled(response)) {
                        activity.clearPendingRequest();
                    }
                    activity.runOnUiThread(new TopUpResultTask(activity, response, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new TopUpErrorTask(activity, e, 0));
                }
                return;
            }
            case 5:
                // The automatic status check scheduled by tryAutoRecovery.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.sendSubmit("Confirming top-up status...");
                }
                return;
            case 6: {
                // Hold tick, about 60 a second. A completed hold submits through the same checks
                // as a submit click (TopUpClickListener 5).
                HoldToConfirmView hold = activity.holdButton;
                if (activity.holdStartTime == 0L || hold == null) return;
                long held = android.os.SystemClock.uptimeMillis() - activity.holdStartTime;
                hold.progress = (int) Math.min(100L, held * 100L / TopUpActivity.HOLD_MILLIS);
                hold.invalidate();
                if (hold.progress < 100) {
                    activity.handler.postDelayed(this, 16L);
                    return;
                }
                activity.holdStartTime = 0L;
                hold.animating = false;
                new TopUpClickListener(activity, 5).onClick(hold);
                // When the checks refused the submit, the control is shown idle again.
                if (!activity.submitting) {
                    hold.progress = 0;
                    hold.setMessage("");
                    hold.invalidate();
                }
                return;
            }
            case 9:
                // A favorite was edited.
                activity.renderFavorites();
                return;
            case 10:
                // A favorite was added from the success dialog: start a fresh top-up.
                activity.reload();
                return;
            default:
                // Kind 11 is only used as the fingerprint ResultCallback.
                return;
        }
    }

    // Fingerprint fallback: the message (if any) says why, and the PIN field stays.
    @Override
    public final void onSuccess(String message) {
        if (message != null && !message.trim().isEmpty()) {
            DialogUi.showErrorDialog(activity, message.trim());
        }
        activity.focusInput(activity.pinInput);
    }

    @Override
    public final void onCancel() {
        activity.focusInput(activity.pinInput);
    }

    // Fingerprint approved: the argument is the pin_proof issued by auth/biometric_verify.php.
    @Override
    public final void onError(String proof) {
        if (proof == null || proof.trim().isEmpty()) {
            onSuccess("Fingerprint could not be verified. Please use your PIN.");
            return;
        }
        activity.biometricAuth = true;
        activity.pinVerified = false;
        activity.pinProof = proof.trim();
        activity.proceedAfterPin();
    }
}
