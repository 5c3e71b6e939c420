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
     * submits the PIN-only sign-in, 1 the phone, 2 the password, and any other value the PIN.
     */
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        boolean handled = false;
        if (LoginActivity.isRetryableStatus(actionId)) {
            switch (mode) {
                case 0:
                    this.activity.submitPin();
                    break;
                case 1:
                    this.activity.checkAccount();
                    break;
                case 2:
                    this.activity.submitPassword();
                    break;
                default:
                    this.activity.submitOtp();
                    break;
            }
            handled = true;
        }
        // False when the check fails, which leaves the editor's default action handling in place.
        return handled;
    }
}
