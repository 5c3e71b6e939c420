/*
 * Relays biometric prompt outcomes to a ForgotActivity by setting its biometricVerified flag. Only
 * a successful authentication goes on to call sendOtp(false). An error also shows a message saying
 * no OTP was sent.
 */
package app.callbacks;

import androidx.biometric.BiometricPrompt;

import com.solriro.app.ForgotActivity;

public final class BiometricAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final ForgotActivity activity;

    public BiometricAuthCallback(ForgotActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        ForgotActivity forgotActivity = this.activity;
        forgotActivity.biometricVerified = false;
        forgotActivity.showError("Verification cancelled. OTP was not sent.");
    }

    @Override
    public final void onAuthenticationFailed() {
        // A single unrecognised attempt only clears the flag and shows nothing, since the prompt
        // itself continues after onAuthenticationFailed.
        this.activity.biometricVerified = false;
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        ForgotActivity forgotActivity = this.activity;
        forgotActivity.biometricVerified = true;
        forgotActivity.sendOtp(false);
    }
}
