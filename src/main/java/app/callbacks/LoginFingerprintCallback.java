/*
 * Receives the result of the login fingerprint prompt. On error or success it clears
 * LoginActivity's biometricShown flag. On success, if the form still allows it, it starts
 * BiometricLoginTask with the flag stored at construction.
 */
package app.callbacks;

import com.solriro.app.LoginActivity;
import androidx.biometric.BiometricPrompt;

public final class LoginFingerprintCallback extends BiometricPrompt.AuthenticationCallback {

    public final LoginActivity loginActivity;

    public final boolean taskFlag;

    public LoginFingerprintCallback(LoginActivity loginActivity, boolean z) {
        this.loginActivity = loginActivity;
        this.taskFlag = z;
    }

    @Override
    public final void onAuthenticationError(int i, CharSequence message) {
        this.loginActivity.biometricShown = false;
    }

    @Override
    public final void onAuthenticationFailed() {
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        LoginActivity loginActivity = this.loginActivity;
        loginActivity.biometricShown = false;
        // Rechecks the activity's state after the prompt closes: the form must be enabled, a
        // biometric login must be stored, and nothing may be loading.
        if (loginActivity.formEnabled && loginActivity.sessionStore.hasBiometricLogin() && !loginActivity.loading) {
            loginActivity.clearError();
            loginActivity.showLoading("Verifying fingerprint...");
            loginActivity.executor.execute(new BiometricLoginTask(loginActivity, this.taskFlag, 1));
        }
    }
}
