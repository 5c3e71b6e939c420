/*
 * Runs steps of the OTP verification screen by mode. Mode 1 does a blocking network resend and
 * posts the response back through runOnUiThread. If anything throws, it posts mode 3 instead,
 * which falls to the default branch and shows the network error, just as mode 0 does. Mode 2
 * scrolls the form so the verify button is in view.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.OtpVerifyActivity;
import com.solriro.app.R;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class OtpVerifyRunnable implements Runnable {

    public final int mode;
    public final OtpVerifyActivity activity;

    public OtpVerifyRunnable(OtpVerifyActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        OtpVerifyActivity a = activity;
        switch (mode) {
            case 0: {
                a.dismissLoading();
                a.showError(a.getString(R.string.auth_error_network));
                return;
            }
            case 1: {
                try {
                    JSONObject body = new JSONObject();
                    body.put("pre_auth_token", a.preAuthToken);
                    // A LOGIN request sends only the pre-auth token. Other purposes also send the
                    // stored OTP request id.
                    if (!"LOGIN".equals(a.purpose)) body.put("otp_request_id", a.otpRequestId);
                    // REGISTER and FORGOT each have their own resend endpoint. Any other purpose,
                    // including LOGIN or null, uses the login send endpoint.
                    String endpoint = "REGISTER".equals(a.purpose) ? "auth/user_register_resend_otp.php" : ("FORGOT".equals(a.purpose) ? "auth/user_forgot_resend_otp.php" : "auth/login_send_otp.php");
                    // LOGIN and REGISTER requests get the longer limit of 60000, and all others
                    // get 15000.
                    ApiResponse r = a.sessionStore.postJson(endpoint, body, ("LOGIN".equals(a.purpose) || "REGISTER".equals(a.purpose)) ? 60000 : 15000);
                    a.runOnUiThread(new OtpResponseTask(a, r, 0));
                } catch (Exception e) {
                    // Any failure, including JSON building, ends on the UI thread with the loading
                    // state dismissed and a network error shown.
                    a.runOnUiThread(new OtpVerifyRunnable(a, 3));
                }
                return;
            }
            case 2: {
                View root = a.scrollView;
                if (root != null) {
                    // Scroll so the verify button is fully visible with a 36dp margin below it.
                    int[] rp = new int[2];
                    int[] ep = new int[2];
                    root.getLocationOnScreen(rp);
                    a.verifyButton.getLocationOnScreen(ep);
                    // buttonTop is the button's offset inside the scrolled content. For example,
                    // scrollY 100, a button at screen y 900 and a root at 200 give 800.
                    int buttonTop = a.scrollView.getScrollY() + ep[1] - rp[1];
                    // With a height of 120, a view height of 600 and density 2, the margin is 72
                    // (36*2+0.5 truncated), so the target is 800+120-600+72=392.
                    int target = buttonTop + a.verifyButton.getHeight() - a.scrollView.getHeight() + (int) (36 * a.getResources().getDisplayMetrics().density + 0.5f);
                    // The target is clamped at 0, so a button already in view never asks for a
                    // negative scroll.
                    a.scrollView.smoothScrollTo(0, Math.max(0, target));
                }
                return;
            }
            default: {
                a.dismissLoading();
                a.showError(a.getString(R.string.auth_error_network));
            }
        }
    }
}
