/*
 * Routes each button of the forgot-password flow to an action on ForgotActivity, chosen by the
 * integer code fixed at construction. Most codes call one activity method directly. Code 5 checks
 * the new password and PIN held in the activity's fields, then queues ForgotFlowTask on the
 * activity's executor. Any code without its own case checks the reset token and device lock
 * support, then opens a BiometricPrompt whose result goes to BiometricAuthCallback. The guarded
 * branches do nothing while the activity's busy flag is set, so repeat taps during a request are
 * dropped.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.ForgotActivity;
import com.solriro.app.RegisterActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import app.core.PermissionUtils2;

public final class ForgotClickListener implements View.OnClickListener {

    /**
     * Picks the branch in onClick. Values 0 to 7 have their own cases, and every other value,
     * negatives included, takes the biometric branch.
     */
    public final int action;

    public final ForgotActivity activity;

    public ForgotClickListener(ForgotActivity forgotActivity, int action) {
        this.action = action;
        this.activity = forgotActivity;
    }

    @Override
    public final void onClick(View view) {
        ForgotActivity forgotActivity = this.activity;
        switch (this.action) {
            case 0:
                forgotActivity.verifyOtp();
                return;
            case 1:
                forgotActivity.sendOtp(true);
                return;
            case 2:
                forgotActivity.submitPassword();
                return;
            case 3:
                forgotActivity.submitPin();
                return;
            case 4:
                forgotActivity.showPasswordStep();
                return;
            case 5:
                // Password checks run before the PIN check, so a user with both wrong is sent to
                // the password step first. Each failure switches to the step that holds the bad
                // field before showing its message.
                if (!forgotActivity.busy) {
                    String newPassword = forgotActivity.newPassword;
                    if (newPassword.isEmpty() || forgotActivity.confirmPassword.isEmpty()) {
                        forgotActivity.showPasswordStep();
                        forgotActivity.showError("Password cannot be empty.");
                        return;
                    } else if (!RegisterActivity.isValidPassword(newPassword) || !forgotActivity.newPassword.equals(forgotActivity.confirmPassword)) {
                        forgotActivity.showPasswordStep();
                        forgotActivity.showError("Please enter a valid matching password.");
                        return;
                    } else {
                        String newPin = forgotActivity.newPin;
                        // Needs exactly four digits that equal the confirmation, so "123", "12345"
                        // or a mismatched confirm PIN all fail.
                        if (!newPin.matches("\\d{4}") || !newPin.equals(forgotActivity.confirmPin)) {
                            forgotActivity.showPinStep();
                            forgotActivity.showError("Please enter a valid matching 4 digit PIN.");
                            return;
                        }
                        forgotActivity.hideKeyboard();
                        forgotActivity.clearError();
                        forgotActivity.showLoading("Resetting password and PIN, please wait...");
                        // The loading state is shown before ForgotFlowTask is queued with code 3,
                        // so it is already up when the background work begins.
                        forgotActivity.executor.execute(new ForgotFlowTask(forgotActivity, 3));
                        return;
                    }
                } else {
                    return;
                }
            case 6:
                forgotActivity.submitPhone();
                return;
            case 7:
                forgotActivity.verifyIdentity();
                return;
            default:
                if (!forgotActivity.busy) {
                    // An empty token means there is no session to continue, so the user goes back
                    // to the phone step and no prompt opens.
                    if (forgotActivity.forgotToken.isEmpty()) {
                        forgotActivity.showError("Session expired. Please start again.");
                        forgotActivity.showPhoneStep();
                        return;
                    }
                    // 32783: fingerprint or screen lock
                    int authStatus = BiometricManager.from(forgotActivity).canAuthenticate(32783);
                    // Only a status of 0 opens the prompt; any other status just shows a message.
                    if (authStatus != 0) {
                        // 11: nothing set up on the device yet
                        if (authStatus == 11) {
                            forgotActivity.showError("Please set up fingerprint or screen lock on this phone first.");
                        } else {
                            forgotActivity.showError("Fingerprint or screen lock is not available on this phone.");
                        }
                    } else {
                        BiometricPrompt.PromptInfo.Builder builder = new BiometricPrompt.PromptInfo.Builder();
                        builder.setTitle("Verify your device");
                        builder.setSubtitle("Use fingerprint or screen lock before OTP.");
                        builder.setAllowedAuthenticators(32783);
                        BiometricPrompt.PromptInfo promptInfo = builder.build();
                        // The callback is delivered on the main executor, so BiometricAuthCallback
                        // runs on the UI thread of the activity.
                        new BiometricPrompt(forgotActivity, PermissionUtils2.getMainExecutor(forgotActivity), new BiometricAuthCallback(forgotActivity)).authenticate(promptInfo);
                    }
                }
                return;
        }
    }
}
