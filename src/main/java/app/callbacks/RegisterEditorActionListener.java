/*
 * Links the keyboard action key on each field of a six-step sign-up form to that step's action.
 * Mode 0 submits the phone, 1 the OTP, 2 the email, 3 the document number and 4 the password, and
 * any other value submits the PIN.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.widget.TextView;

import com.solriro.app.RegisterActivity;

public final class RegisterEditorActionListener implements TextView.OnEditorActionListener {

    public final int mode;
    public final RegisterActivity activity;

    public RegisterEditorActionListener(RegisterActivity activity, int mode) {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (mode) {
            case 0: {
                // Returning true consumes the action. If the actionId check fails, false lets the
                // keyboard's default action run.
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.submitPhoneNumber(); return true; }
                return false;
            }
            case 1: {
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.verifyOtp(); return true; }
                return false;
            }
            case 2: {
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.verifyEmail(); return true; }
                return false;
            }
            case 3: {
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.verifyDocumentNumber(); return true; }
                return false;
            }
            case 4: {
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.submitPassword(); return true; }
                return false;
            }
            default: {
                if (RegisterActivity.isRecoverableStatus(actionId)) { activity.submitPin(); return true; }
                return false;
            }
        }
    }
}
