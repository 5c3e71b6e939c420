package app.callbacks;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

/**
 * Triggers a button click when the Done key is pressed in the IME.
 */
public final class ImeDoneClickListener implements TextView.OnEditorActionListener {
    public final int mode;
    public final View.OnClickListener clickListener;
    public final Button button;

    public ImeDoneClickListener(View.OnClickListener clickListener, Button doneButton, int flag) {
        mode = flag;
        this.clickListener = clickListener;
        button = doneButton;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The cast runs on every event, so a listener that is not a DialogClickListener throws
        // ClassCastException.
        DialogClickListener listener = (DialogClickListener) clickListener;
        // Both modes behave the same.
        switch (mode) {
            case 0: {
                // Returning true consumes the Done action, and other actions return false so
                // default handling continues.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onClick(button);
                    return true;
                }
                return false;
            }

            default: {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onClick(button);
                    return true;
                }
                return false;
            }
        }
    }
}
