/*
 * One click listener class serves every login-screen button, with the mode chosen at construction
 * picking the action. Modes 0 and 1 open the register and forgot screens, modes 2 to 4 call the
 * account, password and OTP steps on the activity, and any other mode submits the PIN.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import com.solriro.app.ForgotActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.RegisterActivity;

public final class LoginClickListener
implements View.OnClickListener {
    public final int mode;
    public final LoginActivity activity;

    public LoginClickListener(LoginActivity loginActivity, int n) {
        this.mode = n;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        LoginActivity loginActivity = this.activity;
        switch (n) {
            case 0: {
                loginActivity.startActivity(new Intent(loginActivity, RegisterActivity.class));
                break;
            }
            case 1: {
                loginActivity.startActivity(new Intent(loginActivity, ForgotActivity.class));
                break;
            }
            case 2: {
                loginActivity.checkAccount();
                break;
            }
            case 3: {
                loginActivity.submitPassword();
                break;
            }
            case 4: {
                loginActivity.submitOtp();
                break;
            }
            // Negative modes and modes above 4 all land here, so an unexpected mode submits the
            // PIN rather than failing.
            default: {
                loginActivity.submitPin();
            }
        }
    }
}
