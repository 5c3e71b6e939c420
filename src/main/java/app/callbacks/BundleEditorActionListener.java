/*
 * Sends the soft keyboard's Done action on BundleActivity fields to the same step the continue
 * button runs: kind 0 starts number validation, and any other kind submits the PIN.
 */
package app.callbacks;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.solriro.app.BundleActivity;

public final class BundleEditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final BundleActivity activity;

    public BundleEditorActionListener(BundleActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        BundleActivity activity = this.activity;
        int kind = this.kind;
        switch (kind) {
            case 0:
                // Done acts only while continueButton exists and is enabled, so the keyboard
                // cannot get past the button's own gating. Returning true marks the action as
                // handled; false leaves it to the framework's default handling.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    View view = activity.continueButton;
                    if (view != null && view.isEnabled()) {
                        activity.startNumberValidation();
                        return true;
                    }
                } else {
                    activity.getClass();
                }
                return false;
            default:
                if (i == EditorInfo.IME_ACTION_DONE) {
                    View view = activity.continueButton;
                    if (view != null && view.isEnabled()) {
                        activity.submitPin();
                        return true;
                    }
                } else {
                    activity.getClass();
                }
                return false;
        }
    }
}
