/*
 * Applies the reply of an OTP request to OtpVerifyActivity's views. Step 0 handles a resend, and
 * any other step handles verification. Both paths first close the loading dialog and check for a
 * blocked account or an expired session; an expired session logs out and returns to login. A
 * successful resend stores the new token, request id and masked phone and restarts the countdown.
 * A successful verify branches on purpose: LOGIN saves the session and opens the main screen or a
 * pending ticket, REGISTER returns to login with a created message, and anything else logs out
 * after a reset.
 */
package app.callbacks;

import android.content.Intent;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.SupportPush;

import com.solriro.app.LoginActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.OtpVerifyActivity;
import com.solriro.app.R;

import java.util.Locale;

import org.json.JSONObject;

public final class OtpResponseTask implements Runnable {
    public final int step;
    public final OtpVerifyActivity otpScreen;
    public final ApiResponse response;

    public OtpResponseTask(OtpVerifyActivity c, ApiResponse response, int step) { this.step = step; this.otpScreen = c; this.response = response; }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                otpScreen.dismissLoading();
                if (otpScreen.isAccountBlocked(this.response)) {
                    otpScreen.showError(LoginActivity.accountRestrictionMessage(this.response));
                    break;
                }
                if (ApiErrorHandler.isSessionExpired(this.response)) {
                    otpScreen.deviceInfo.logout();
                    otpScreen.startActivity(new Intent(otpScreen, LoginActivity.class).putExtra("com.solriro.app.EXTRA_MESSAGE", otpScreen.sessionErrorMessage(this.response)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    otpScreen.finish();
                    break;
                }
                final JSONObject data;
                // A resend counts as successful only when success is true and data is present.
                // Each field falls back to its current value when its key is missing, so a partial
                // reply keeps the old token, request id or phone.
                if (this.response.success && this.response.data != null) {
                    data = this.response.data;
                    otpScreen.preAuthToken = data.optString("pre_auth_token", otpScreen.preAuthToken);
                    otpScreen.otpRequestId = data.optString("otp_request_id", otpScreen.otpRequestId);
                    otpScreen.maskedPhone = data.optString("masked_phone", otpScreen.maskedPhone);
                    otpScreen.updateHeaderText();
                    otpScreen.otpInput.setText("");
                    // optInt returns 300 when expires_in_seconds is missing or not numeric.
                    final int optInt = data.optInt("expires_in_seconds", 300);
                    // Restart the countdown for the new code
                    otpScreen.handler.removeCallbacks(otpScreen.timerRunnable);
                    otpScreen.expiresIn = optInt;
                    otpScreen.otpExpired = false;
                    otpScreen.verifyButton.setEnabled(true);
                    otpScreen.resendButton.setEnabled(true);
                    // The timer is posted only after expiresIn and otpExpired are reset, so its
                    // first tick sees the new countdown.
                    otpScreen.handler.post(otpScreen.timerRunnable);
                    break;
                }
                // Reached when the resend failed or returned no data; messageOrDefault chooses
                // between the response message and this fallback text.
                otpScreen.showError(OtpVerifyActivity.messageOrDefault("OTP could not be resent. Please try again.", this.response));
                break;
            }
            default: {
                otpScreen.dismissLoading();
                // Expiry and invalid-code checks come before the blocked and session checks, so a
                // reply carrying both kinds shows the OTP error. Each test matches the error code
                // or the upper-cased message, and Locale.US keeps the case conversion independent
                // of the device language.
                final String errorCode = OtpVerifyActivity.errorCodeOf(this.response);
                // A null message becomes an empty string, so the contains checks below never see
                // null.
                final String upperCase = (this.response.message == null) ? "" : this.response.message.toUpperCase(Locale.US);
                if (errorCode.contains("OTP_EXPIRED") || upperCase.contains("OTP EXPIRED")) {
                    otpScreen.showError(otpScreen.getString(R.string.auth_error_otp_expired));
                    break;
                }
                final String errorCode2 = OtpVerifyActivity.errorCodeOf(this.response);
                final String upperCase2 = (this.response.message == null) ? "" : this.response.message.toUpperCase(Locale.US);
                if (errorCode2.contains("OTP_INVALID") || upperCase2.contains("WRONG OTP") || upperCase2.contains("INVALID OTP")) {
                    otpScreen.showError(otpScreen.getString(R.string.auth_error_otp_invalid));
                    break;
                }
                if (otpScreen.isAccountBlocked(this.response)) {
                    otpScreen.showError(LoginActivity.accountRestrictionMessage(this.response));
                    break;
                }
                if (ApiErrorHandler.isSessionExpired(this.response)) {
                    otpScreen.deviceInfo.logout();
                    otpScreen.startActivity(new Intent(otpScreen, LoginActivity.class).putExtra("com.solriro.app.EXTRA_MESSAGE", otpScreen.sessionErrorMessage(this.response)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    otpScreen.finish();
                    break;
                }
                // Only after every specific error check does a failed response show the generic
                // verify message.
                if (!this.response.success) {
                    otpScreen.showError(OtpVerifyActivity.messageOrDefault("OTP could not be verified. Please try again.", this.response));
                    break;
                }
                final JSONObject data2 = this.response.data;
                if ("LOGIN".equals(otpScreen.purpose)) {
                    if (data2 == null) {
                        otpScreen.showError("Login response was empty.");
                        break;
                    }
                    // session_token is read first, then token, then an empty string; an empty
                    // result stops the login here.
                    final String optString = data2.optString("session_token", data2.optString("token", ""));
                    if (optString.isEmpty()) {
                        otpScreen.showError("Login response did not include a session token.");
                        break;
                    }
                    final JSONObject optJSONObject = data2.optJSONObject("user");
                    // Name and phone come from the top-level fields first and from the nested user
                    // object when those are blank. If saveSession returns false, nothing else is
                    // stored and the user stays on this screen.
                    if (!otpScreen.deviceInfo.saveSession(optString, OtpVerifyActivity.firstNonBlank(data2.optString("name", ""), (optJSONObject == null) ? "" : optJSONObject.optString("name", "")), OtpVerifyActivity.firstNonBlank(data2.optString("phone", ""), (optJSONObject != null) ? optJSONObject.optString("phone", "") : ""))) {
                        otpScreen.showError("Secure session storage is unavailable. Please try again.");
                        break;
                    }
                    // Locale, trusted-device cookie and PIN are saved only after the session has
                    // been stored.
                    otpScreen.deviceInfo.saveProfileLocale(data2);
                    otpScreen.deviceInfo.saveTrustedDevice(data2.optJSONObject("trusted_device_cookie"));
                    otpScreen.deviceInfo.savePin(otpScreen.loginPin);
                    SupportPush.requestNotificationPermission(otpScreen);
                    SupportPush.restoreSession(otpScreen);
                    // When openPendingTicket returns true this screen only finishes. Otherwise
                    // MainActivity starts as a new, cleared task, so no earlier login screen stays
                    // beneath it.
                    if (!SupportPush.openPendingTicket(otpScreen)) {
                        otpScreen.startActivity(new Intent(otpScreen, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                        otpScreen.finish();
                        break;
                    }
                    otpScreen.finish();
                    break;
                } else if ("REGISTER".equals(otpScreen.purpose)) {
                    otpScreen.startActivity(new Intent(otpScreen, LoginActivity.class).putExtra("com.solriro.app.EXTRA_MESSAGE", "Account created successfully. You can login now.").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    otpScreen.finish();
                    break;
                } else {
                    otpScreen.deviceInfo.logout();
                    otpScreen.startActivity(new Intent(otpScreen, LoginActivity.class).putExtra("com.solriro.app.EXTRA_MESSAGE", "Reset successful. Please login again.").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                    otpScreen.finish();
                    break;
                }
            }
        }
    }
}
