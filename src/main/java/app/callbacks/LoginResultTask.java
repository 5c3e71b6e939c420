/*
 * Turns login server replies into the next step of LoginActivity, with one flow per mode and each
 * flow reading one ApiResponse. A password reply leads to the PIN step when a pre_auth_token comes
 * back. A PIN reply either completes login or starts an OTP send on the activity's executor
 * through ActivityCallback mode 5. An OTP-send reply opens OtpVerifyActivity. Each flow checks
 * session errors (where it handles them), a wrong credential, rate limiting and account state, in
 * that order, before it reads success data. A specific message therefore wins over the generic
 * errorMessageFor fallback.
 */
package app.callbacks;

import android.content.Intent;

import com.solriro.app.LoginActivity;
import com.solriro.app.OtpVerifyActivity;
import com.solriro.app.R;

import app.api.ApiResponse;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Mode 0 handles the password reply, 1 the PIN reply, 3 the OTP send; 2 and others the account
 * check.
 */
public final class LoginResultTask
implements Runnable {
    public final int mode;
    public final LoginActivity activity;
    public final ApiResponse result;

    public LoginResultTask(LoginActivity loginActivity, ApiResponse apiResponse, int mode) {
        this.mode = mode;
        this.activity = loginActivity;
        this.result = apiResponse;
    }

    @Override
    public final void run() {
        LoginActivity loginActivity = this.activity;
        ApiResponse apiResponse = this.result;
        switch (this.mode) {
            case 0: {
                // The loading dialog closes before any branch runs, so every outcome of this mode
                // leaves it hidden.
                loginActivity.dismissLoadingDialog();
                String code = LoginActivity.codeOf(apiResponse);
                String message = apiResponse.message;
                String upperMessage;
                // A null message becomes an empty string so that the contains() checks below can
                // run on it.
                if (message == null) {
                    upperMessage = "";
                } else {
                    upperMessage = message.toUpperCase(Locale.US);
                }
                // A wrong password is recognised by any of four code fragments or two phrases in
                // the upper-cased message. For example, the message "Wrong password" becomes
                // "WRONG PASSWORD" and shows the wrong-password string.
                if (!code.contains("WRONG_PASSWORD") && !code.contains("INVALID_PASSWORD")
                        && !code.contains("PASSWORD_INVALID") && !code.contains("AUTH_FAILED")
                        && !upperMessage.contains("WRONG PASSWORD") && !upperMessage.contains("INVALID PASSWORD")) {
                    if (LoginActivity.isRateLimited(apiResponse)) {
                        loginActivity.showError(LoginActivity.rateLimitMessage(apiResponse));
                    } else if (!loginActivity.handleAccountState(apiResponse)) {
                        JSONObject data = apiResponse.data;
                        // A missing or empty pre_auth_token counts as failure even when success is
                        // true.
                        if (apiResponse.success && data != null && !data.optString("pre_auth_token", "").isEmpty()) {
                            // This token is stored for the later OTP send, whose reply handler in
                            // mode 3 falls back to it when the reply has no token.
                            loginActivity.otpToken = data.optString("pre_auth_token", "");
                            // Password accepted: move on to the PIN step
                            loginActivity.step = 3;
                            loginActivity.setRetryMode(false);
                            loginActivity.showStep(loginActivity.stepPin);
                            loginActivity.stepTitle.setText("PIN");
                            loginActivity.stepSubtitle.setText("Enter your 4 digit PIN.");
                            loginActivity.pinInput.requestFocus();
                            loginActivity.scheduleBiometricPrompt(false);
                        } else {
                            loginActivity.showError(loginActivity.errorMessageFor("Password could not be verified. Please try again.", apiResponse));
                        }
                    }
                } else {
                    loginActivity.showError(loginActivity.getString(R.string.auth_error_wrong_password));
                }
                return;
            }
            case 1: {
                loginActivity.dismissLoadingDialog();
                // When handleSessionError returns true, the rest of this mode is skipped.
                if (!loginActivity.handleSessionError(apiResponse)) {
                    if (LoginActivity.isWrongPin(apiResponse)) {
                        loginActivity.setRetryMode(false);
                        loginActivity.showError(loginActivity.getString(R.string.auth_error_wrong_pin));
                    } else if (LoginActivity.isRateLimited(apiResponse)) {
                        loginActivity.showError(LoginActivity.rateLimitMessage(apiResponse));
                    } else if (!loginActivity.handleAccountState(apiResponse)) {
                        JSONObject data = apiResponse.data;
                        if (apiResponse.success && data != null) {
                            // session_token is preferred, then token, then an empty string.
                            String sessionToken = data.optString("session_token", data.optString("token", ""));
                            // otp_required defaults to true, so login completes directly only with
                            // a token and an explicit false; otherwise PIN input locks and
                            // ActivityCallback 5 requests an OTP.
                            boolean otpRequired = data.optBoolean("otp_required", true);
                            if (!sessionToken.isEmpty() && !otpRequired) {
                                loginActivity.setRetryMode(false);
                                loginActivity.handleLoginResponse(loginActivity.otpPin, data);
                            } else {
                                loginActivity.setRetryMode(true);
                                loginActivity.showLoading(loginActivity.getString(R.string.auth_loading_sending_otp));
                                loginActivity.executor.execute(new ActivityCallback(loginActivity, 5));
                            }
                        } else {
                            loginActivity.showError(loginActivity.errorMessageFor("PIN could not be verified. Please try again.", apiResponse));
                        }
                    }
                }
                return;
            }
            case 2: {
                // Mode 2 and any unlisted value both pass the reply straight to
                // handleCheckAccountResponse.
                loginActivity.handleCheckAccountResponse(apiResponse);
                return;
            }
            case 3: {
                loginActivity.dismissLoadingDialog();
                if (!loginActivity.handleSessionError(apiResponse)) {
                    if (LoginActivity.isRateLimited(apiResponse)) {
                        loginActivity.setRetryMode(false);
                        loginActivity.showError(LoginActivity.rateLimitMessage(apiResponse));
                    } else if (!loginActivity.handleAccountState(apiResponse)) {
                        JSONObject data = apiResponse.data;
                        String otpRequestId;
                        if (data == null) {
                            otpRequestId = "";
                        } else {
                            // A missing data object leaves the request id empty and falls through
                            // to the retry error below.
                            otpRequestId = data.optString("otp_request_id", "");
                        }
                        if (data != null) {
                            boolean success = apiResponse.success;
                            String status = apiResponse.code;
                            // All three conditions must hold: success, a non-blank otp_request_id,
                            // and a code that reads OTP_SENT or OTP_ALREADY_SENT once trimmed and
                            // upper-cased. For example, " otp_sent " passes.
                            if (success && otpRequestId != null && !otpRequestId.trim().isEmpty()) {
                                String upperStatus;
                                if (status == null) {
                                    upperStatus = "";
                                } else {
                                    upperStatus = status.trim().toUpperCase(Locale.US);
                                }
                                if ("OTP_SENT".equals(upperStatus) || "OTP_ALREADY_SENT".equals(upperStatus)) {
                                    loginActivity.setRetryMode(false);
                                    // Missing fields fall back to the stored token and phone, and
                                    // to 300 seconds for expiry.
                                    String preAuthToken = data.optString("pre_auth_token", loginActivity.otpToken);
                                    String maskedPhone = data.optString("masked_phone", loginActivity.phone);
                                    int expiresIn = data.optInt("expires_in_seconds", 300);
                                    String pin = loginActivity.otpPin;
                                    Intent intent = new Intent(loginActivity, OtpVerifyActivity.class);
                                    intent.putExtra("purpose", "LOGIN");
                                    intent.putExtra("pre_auth_token", preAuthToken);
                                    intent.putExtra("otp_request_id", otpRequestId);
                                    intent.putExtra("masked_phone", maskedPhone);
                                    intent.putExtra("expires_in", expiresIn);
                                    // A null PIN is passed as an empty extra.
                                    intent.putExtra("login_pin", pin != null ? pin : "");
                                    loginActivity.startActivity(intent);
                                    // Returning here means the lines below run only when the OTP
                                    // was not confirmed as sent.
                                    return;
                                }
                            }
                        }
                        // Every other outcome turns retry mode on and shows the server error or
                        // the fallback text.
                        loginActivity.setRetryMode(true);
                        loginActivity.showError(loginActivity.errorMessageFor("OTP could not be sent. Please try again.", apiResponse));
                    }
                }
                return;
            }
            default: {
                loginActivity.handleCheckAccountResponse(apiResponse);
                return;
            }
        }
    }
}
