package app.callbacks;

import com.solriro.app.LoginActivity;
import com.solriro.app.ui.AuthResultListener;

public final class LoginFingerprintCallback extends AuthResultListener {

    public final LoginActivity loginActivity;

    public final boolean taskFlag;

    public LoginFingerprintCallback(LoginActivity loginActivity, boolean z) {
        this.loginActivity = loginActivity;
        this.taskFlag = z;
    }

    @Override
    public final void onError(int i) {
        this.loginActivity.biometricShown = false;
    }

    @Override
    public final void onFailed() {
    }

    @Override
    public final void onSucceeded(androidx.biometric.t_2 result) {
        LoginActivity loginActivity = this.loginActivity;
        loginActivity.biometricShown = false;
        if (loginActivity.formEnabled && loginActivity.sessionStore.hasBiometricLogin() && !loginActivity.loading) {
            loginActivity.clearError();
            loginActivity.showLoading("Verifying fingerprint...");
            loginActivity.executor.execute(new BiometricLoginTask(loginActivity, this.taskFlag, 1));
        }
    }
}
