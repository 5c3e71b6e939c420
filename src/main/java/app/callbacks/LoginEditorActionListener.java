package app.callbacks;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solriro.app.LoginActivity;

public final class LoginEditorActionListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginEditorActionListener(LoginActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    /**
     * Runs one submit action when the IME action id passes LoginActivity.isRetryableStatus. Mode 0
     * submits the OTP, 1 the login, 2 the registration, and any other value a password reset.
     */
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (LoginActivity.isRetryableStatus(actionId)) {
            switch (mode) {
                case 0:
                    this.activity.submitOtp();
                    break;
                case 1:
                    this.activity.submitLogin();
                    break;
                case 2:
                    this.activity.submitRegistration();
                    break;
                default:
                    this.activity.submitPasswordReset();
                    break;
            }
            handled = true;
        }
        // False when the check fails, which leaves the editor's default action handling in place.
        return handled;
    }
}
