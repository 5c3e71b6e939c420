/*
 * Turns the keyboard's Done action into the next top-up step: mode 0 confirms the amount, mode 1
 * the receiver, and any other mode the PIN.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solriro.app.TopUpActivity;

public final class TopUpEditorActionListener
implements TextView.OnEditorActionListener {
    public final int mode;
    public final TopUpActivity activity;

    public TopUpEditorActionListener(TopUpActivity topUpActivity, int n) {
        this.mode = n;
        this.activity = topUpActivity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int n, KeyEvent keyEvent) {
        int n2 = this.mode;
        TopUpActivity topUpActivity = this.activity;
        switch (n2) {
            case 0: {
                // Only IME_ACTION_DONE is consumed; returning false for other actions such as Next
                // leaves them to the default editor handling.
                if (n == EditorInfo.IME_ACTION_DONE) {
                    topUpActivity.confirmAmount();
                    return true;
                }
                return false;
            }
            case 1: {
                if (n == EditorInfo.IME_ACTION_DONE) {
                    topUpActivity.confirmReceiver();
                    return true;
                }
                return false;
            }
        }
        // Reached for every mode other than 0 and 1.
        if (n == EditorInfo.IME_ACTION_DONE) {
            topUpActivity.confirmPin();
            return true;
        }
        return false;
    }
}
