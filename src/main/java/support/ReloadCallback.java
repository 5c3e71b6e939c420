package support;

import com.solriro.app.ForgotActivity;

import app.api.ApiResponse;
import app.callbacks.ForgotResponseTask;
import app.scheduling.ActionRunnable;

import org.json.JSONObject;

/**
 * Kind 1 is ForgotActivity's OTP send, run on its single background executor after the device
 * check (fingerprint or screen lock) has passed: the first send, or a resend from the OTP step
 * (the same endpoint OtpVerifyActivity uses for purpose FORGOT). The server may answer
 * OTP_STILL_VALID / OTP_ALREADY_SENT while an earlier code is still good, which ForgotResponseTask
 * kind 1 still treats as success.
 */
public final class ReloadCallback implements Runnable {
    public final int kind;
    public final ForgotActivity activity;
    public final boolean resend;

    public ReloadCallback(int kind, ForgotActivity activity, boolean resend) {
        this.kind = kind;
        this.activity = activity;
        this.resend = resend;
    }

    @Override
    public final void run() {
        if (kind != 1) {
            return;
        }
        ForgotActivity forgotScreen = this.activity;
        try {
            // The base body carries the phone, the device and the forgot token under its four
            // names. otp_request_id is empty on the first send; biometric_verified tells the
            // server the local device check passed (a server may refuse with a BIOMETRIC code before it).
            JSONObject body = forgotScreen.buildBaseJson();
            body.put("otp_request_id", forgotScreen.otpRequestId);
            body.put("biometric_verified", forgotScreen.biometricVerified);
            // auth/user_forgot_resend_otp.php sends the first code as well as a new one; the flag
            // tells the two apart.
            body.put("resend", resend);
            ApiResponse response = forgotScreen.appHelper.post("auth/user_forgot_resend_otp.php", body, 15000);
            forgotScreen.runOnUiThread(new ForgotResponseTask(forgotScreen, response, 1));
        } catch (Exception e) {
            // Kind 25 dismisses the progress dialog and names the failure (timeout, no network).
            forgotScreen.runOnUiThread(new ActionRunnable(25, forgotScreen, e));
        }
    }
}
