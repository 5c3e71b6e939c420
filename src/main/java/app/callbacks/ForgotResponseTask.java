/*
 * Applies server responses for the forgot-password flow on the UI thread, with one branch per
 * kind. Kind 1 handles the OTP send, kind 2 the identity check, kind 3 OTP verification and kind 4
 * the final reset. Kind 0 and any other value go to handleResetResponse. Kinds 1-4 first dismiss
 * the progress indicator. Each then picks between a specific error, a generic error from
 * resolveErrorMessage, or storing session data and moving ForgotActivity to its next step.
 */
package app.callbacks;

import com.solriro.app.ForgotActivity;
import com.solriro.app.R;

import app.api.ApiResponse;
import app.core.DialogUi;

import java.util.Locale;

import org.json.JSONObject;

public final class ForgotResponseTask implements Runnable {
    /**
     * Selects the branch in run(); 0 and any value above 4 take the same path.
     */
    public final int kind;
    public final ForgotActivity activity;
    public final ApiResponse response;

    public ForgotResponseTask(ForgotActivity forgotActivity, ApiResponse apiResponse, int i) {
        this.kind = i;
        this.activity = forgotActivity;
        this.response = apiResponse;
    }

    @Override
    public final void run() {
        ForgotActivity forgotActivity = this.activity;
        ApiResponse apiResponse = this.response;
        switch (this.kind) {
            case 0: {
                forgotActivity.handleResetResponse(apiResponse);
                return;
            }
            case 1: {
                forgotActivity.dismissProgress();
                if (ForgotActivity.isBlockedAccount(apiResponse)) {
                    forgotActivity.showError(ForgotActivity.accountErrorMessage(apiResponse));
                } else {
                    JSONObject jSONObject = apiResponse.data;
                    if (apiResponse.success && jSONObject != null) {
                        String code = ForgotActivity.normalizedStatus(apiResponse);
                        // Either status means the server kept an existing OTP. The step still
                        // advances, but the user is told to reuse the SMS code.
                        boolean alreadySent = code.contains("OTP_STILL_VALID") || code.contains("OTP_ALREADY_SENT");
                        forgotActivity.applySessionData(jSONObject);
                        // If otpVerified is already set when the send succeeds, the OTP step is
                        // skipped and the password step is shown directly.
                        if (forgotActivity.otpVerified) {
                            forgotActivity.showPasswordStep();
                        } else {
                            forgotActivity.showOtpStep();
                            if (alreadySent) {
                                DialogUi.showSuccessDialog(forgotActivity, "OTP already sent", "Your current OTP is still valid. Please check your SMS.", null);
                            }
                        }
                    } else {
                        forgotActivity.showError(forgotActivity.resolveErrorMessage("OTP could not be sent. Please try again.", apiResponse));
                    }
                }
                return;
            }
            case 2: {
                forgotActivity.dismissProgress();
                String code = ForgotActivity.normalizedStatus(apiResponse);
                String message = apiResponse.message;
                String upperMessage = "";
                // Upper-cased with Locale.US so the English phrase checks below behave the same
                // under any device locale.
                if (message != null) {
                    upperMessage = message.toUpperCase(Locale.US);
                }
                // The mismatch test runs before the blocked-account check, so a mismatch status or
                // message wins. Any message containing "NOT MATCH" counts; for example, "Phone
                // number does not match" also shows the identity error.
                if (!(code.contains("IDENTITY_MISMATCH")
                        || code.contains("IDENTITY_NOT_MATCH")
                        || code.contains("IDENTITY_INVALID")
                        || code.contains("WRONG_IDENTITY")
                        || code.contains("KYC_MISMATCH")
                        || upperMessage.contains("IDENTITY INFORMATION DOES NOT MATCH")
                        || upperMessage.contains("IDENTITY DOES NOT MATCH")
                        || upperMessage.contains("NOT MATCH"))) {
                    if (ForgotActivity.isBlockedAccount(apiResponse)) {
                        forgotActivity.showError(ForgotActivity.accountErrorMessage(apiResponse));
                    } else if (!apiResponse.success) {
                        forgotActivity.showError(forgotActivity.resolveErrorMessage("Identity information does not match.", apiResponse));
                    } else {
                        forgotActivity.applySessionData(apiResponse.data);
                        // Both flags are cleared, so passing the identity check restarts biometric
                        // and OTP verification.
                        forgotActivity.biometricVerified = false;
                        forgotActivity.otpVerified = false;
                        forgotActivity.showBiometricStep();
                    }
                    return;
                }
                forgotActivity.showError("Identity information does not match.");
                return;
            }
            case 3: {
                forgotActivity.dismissProgress();
                String code = ForgotActivity.normalizedStatus(apiResponse);
                String message = apiResponse.message;
                String upperMessage;
                if (message == null) {
                    upperMessage = "";
                } else {
                    upperMessage = message.toUpperCase(Locale.US);
                }
                // Expiry is tested before invalidity, and any message containing "EXPIRED" counts;
                // a message "Session expired" shows the OTP-expired string.
                if (!code.contains("OTP_EXPIRED") && !code.contains("EXPIRED_OTP")
                        && !upperMessage.contains("OTP EXPIRED") && !upperMessage.contains("EXPIRED")) {
                    String code2 = ForgotActivity.normalizedStatus(apiResponse);
                    String upperMessage2 = "";
                    if (message != null) {
                        upperMessage2 = message.toUpperCase(Locale.US);
                    }
                    if (!code2.contains("OTP_INVALID") && !code2.contains("WRONG_OTP") && !code2.contains("INVALID_OTP")
                            && !upperMessage2.contains("WRONG OTP") && !upperMessage2.contains("INVALID OTP")) {
                        if (ForgotActivity.isBlockedAccount(apiResponse)) {
                            forgotActivity.showError(ForgotActivity.accountErrorMessage(apiResponse));
                        } else if (!apiResponse.success) {
                            forgotActivity.showError(forgotActivity.resolveErrorMessage("OTP could not be verified. Please try again.", apiResponse));
                        } else {
                            forgotActivity.applySessionData(apiResponse.data);
                            // Marked verified, so a later OTP-send response (kind 1) goes straight
                            // to the password step.
                            forgotActivity.otpVerified = true;
                            forgotActivity.showPasswordStep();
                        }
                    } else {
                        forgotActivity.showError(forgotActivity.getString(R.string.auth_error_otp_invalid));
                    }
                } else {
                    forgotActivity.showError(forgotActivity.getString(R.string.auth_error_otp_expired));
                }
                return;
            }
            case 4: {
                forgotActivity.dismissProgress();
                if (ForgotActivity.isBlockedAccount(apiResponse)) {
                    forgotActivity.showError(ForgotActivity.accountErrorMessage(apiResponse));
                } else if (!apiResponse.success) {
                    forgotActivity.showError(forgotActivity.resolveErrorMessage("Reset could not be completed. Please try again.", apiResponse));
                } else {
                    // The form is cleared before the success dialog is shown; a ForgotFlowTask
                    // with kind 10 is passed to the dialog as its callback.
                    forgotActivity.clearForm();
                    DialogUi.showSuccessDialog(forgotActivity, "Password / PIN Reset Successful",
                            "Your Acme Wallet password and PIN have been updated successfully.\nPlease login to continue.",
                            new ForgotFlowTask(forgotActivity, 10));
                }
                return;
            }
            default: {
                forgotActivity.handleResetResponse(apiResponse);
                return;
            }
        }
    }
}
