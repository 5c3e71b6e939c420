/*
 * Refreshes the profile form's submit button after every edit by handing the button and the name
 * and number fields to ProfileActivity. It also hides the error view if it is showing.
 */
package app.callbacks;

import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

public final class ProfileTextWatcher extends SimpleTextWatcher {
    public final ProfileActivity activity;
    public final Button submitButton;
    public final EditText nameField;
    public final EditText numberField;
    public final TextView errorView;

    public ProfileTextWatcher(ProfileActivity activity, Button button, EditText editText, EditText editText2, TextView textView) {
        this.activity = activity;
        this.submitButton = button;
        this.nameField = editText;
        this.numberField = editText2;
        this.errorView = textView;
    }

    @Override // android.text.TextWatcher
    public final void afterTextChanged(Editable editable) {
        UserProfile userProfile = ProfileActivity.cachedProfile;
        // The button and fields are the ones given at construction, so each watcher updates only
        // the form it was built with.
        this.activity.updateEmailButton(this.submitButton, this.nameField, this.numberField);
        TextView textView = this.errorView;
        // A shown error is hidden as soon as the user edits either field.
        if (textView.getVisibility() == View.VISIBLE) {
            textView.setVisibility(View.GONE);
        }
    }
}
