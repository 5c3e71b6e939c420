/*
 * Reacts to edits in profile credential fields. After every text change it asks the activity to
 * re-evaluate the button from the three inputs: mode 0 uses the password rule and any other mode
 * uses the PIN rule. It then hides the hint view. It overrides only afterTextChanged from
 * SimpleTextWatcher, and it holds references to the views but never changes their text.
 */
package app.callbacks;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

public final class ProfileFieldWatcher extends SimpleTextWatcher {

    /**
     * 0 selects the password check and any other value the PIN check.
     */
    public final int mode;
    public final ProfileActivity activity;
    public final Button button;
    public final EditText inputOne;
    public final EditText inputTwo;
    public final EditText inputThree;
    public final TextView hintView;

    public ProfileFieldWatcher(ProfileActivity activity, Button button, EditText inputOne, EditText inputTwo, EditText inputThree, TextView hintView, int mode) {

        super();
        this.mode = mode;

        this.activity = activity;
        this.button = button;
        this.inputOne = inputOne;
        this.inputTwo = inputTwo;
        this.inputThree = inputThree;
        this.hintView = hintView;
    }

    @Override
    public void afterTextChanged(Editable s) {
        ProfileActivity activity = this.activity;
        EditText inputOne = this.inputOne;
        EditText inputTwo = this.inputTwo;
        EditText inputThree = this.inputThree;
        // The hint is used only for its visibility, so a View reference is enough.
        View hintView = this.hintView;
        switch (mode) {
            case 0: {
                activity.updatePasswordButton(button, inputOne, inputTwo, inputThree);
                // The hint is hidden on the first edit and stays hidden.
                if (hintView.getVisibility() == View.VISIBLE) {
                    hintView.setVisibility(View.GONE);
                }
                return;
            }
            default: {
                activity.updatePinButton(button, inputOne, inputTwo, inputThree);
                // Same one-way hiding as the password branch.
                if (hintView.getVisibility() == View.VISIBLE) {
                    hintView.setVisibility(View.GONE);
                }
            }
        }
    }
}
