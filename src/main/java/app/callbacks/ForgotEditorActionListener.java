/*
 * Links the keyboard action key on each field of a multi-step form to that step's action. Mode 0
 * submits the phone, 1 verifies identity, 2 verifies the OTP, 3 submits the password and any other
 * value submits the PIN.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solriro.app.ForgotActivity;

public final class ForgotEditorActionListener implements TextView.OnEditorActionListener {

    public final int mode;
    public final ForgotActivity activity;

    public ForgotEditorActionListener(ForgotActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (mode) {
            case 0: {
                // Returning true marks the action as consumed. When the actionId test fails, false
                // lets the framework apply its default handling.
                if (ForgotActivity.isRetryableStatus(actionId)) { activity.submitPhone(); return true; }
                return false;
            }
            case 1: {
                if (ForgotActivity.isRetryableStatus(actionId)) { activity.verifyIdentity(); return true; }
                return false;
            }
            case 2: {
                if (ForgotActivity.isRetryableStatus(actionId)) { activity.verifyOtp(); return true; }
                return false;
            }
            case 3: {
                if (ForgotActivity.isRetryableStatus(actionId)) { activity.submitPassword(); return true; }
                return false;
            }
            default: {
                if (ForgotActivity.isRetryableStatus(actionId)) { activity.submitPin(); return true; }
                return false;
            }
        }
    }
}
