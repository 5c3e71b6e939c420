/*
 * On each edit, enables the button only while no logout is in progress and the trimmed input
 * passes ProfileActivity.isFourDigits, and hides the warning view if it is showing.
 */
package app.callbacks;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

public final class ProfileFieldWatcher2 extends SimpleTextWatcher {
    public final ProfileActivity activity;
    public final EditText input;
    public final Button button;
    public final TextView warningView;

    public ProfileFieldWatcher2(ProfileActivity activity, EditText input, Button button, TextView warningView) {
        this.activity = activity;
        this.input = input;
        this.button = button;
        this.warningView = warningView;
    }

    @Override // app.callbacks.SimpleTextWatcher
    public final void afterTextChanged(Editable s) {
        boolean z;
        // Reads the EditText's current text rather than the Editable argument.
        if (!this.activity.logoutInProgress && ProfileActivity.isFourDigits(this.input.getText().toString().trim())) {
            z = true;
        } else {
            z = false;
        }
        Button button = this.button;
        button.setEnabled(z);
        // A disabled button is shown at 0.55 alpha so the state can be seen.
        button.setAlpha(z ? 1.0f : 0.55f);
        TextView textView = this.warningView;
        // Any edit hides a warning shown earlier, so the warning never outlasts the next
        // keystroke.
        if (textView.getVisibility() == View.VISIBLE) {
            textView.setVisibility(View.GONE);
        }
    }
}
