/*
 * Validates the change-password and change-PIN dialogs and starts the update in the background.
 * Action 0 reads the password fields; any other action reads the PIN fields. Each branch checks
 * its inputs in a fixed order and shows only the first failing rule in statusView. Once the inputs
 * are valid, it sets the activity's saving flag, locks the dialog against cancelling, refreshes
 * the save button, hides the keyboard and shows a progress dialog. It then hands the values, both
 * dialogs and the fields to PasswordChangeTask or PinChangeTask on backgroundExecutor.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.core.DialogUi;
import text.TextHelper;
import com.solriro.app.ProfileActivity;
import com.solriro.app.RegisterActivity;

public final class PasswordPinChangeListener implements View.OnClickListener {
    public final int action;
    public final ProfileActivity activity;
    public final Dialog dialog;
    public final EditText currentInput;
    public final EditText newInput;
    public final EditText confirmInput;
    public final TextView statusView;
    public final Button saveButton;

    public PasswordPinChangeListener(
            ProfileActivity activity,
            Dialog dialog,
            EditText current,
            EditText replacement,
            EditText confirm,
            TextView status,
            Button save,
            int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
        this.currentInput = current;
        this.newInput = replacement;
        this.confirmInput = confirm;
        this.statusView = status;
        this.saveButton = save;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                // A save already in progress makes further taps no-ops; the flag is set further
                // down, before the task starts.
                if (this.activity.passwordSaving) {
                    return;
                }
                String current = this.currentInput.getText().toString();
                String replacement = this.newInput.getText().toString();
                String confirm = this.confirmInput.getText().toString();
                // Checks run in order: empty current password, the new-password rule, the confirm
                // match, then a difference from the current password. An empty current field fails
                // first, whatever the other fields hold.
                if (current.isEmpty()) {
                    this.statusView.setText("Enter your current password.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!RegisterActivity.isValidPassword(replacement)) {
                    this.statusView.setText("Password must be 6 to 32 characters.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!replacement.equals(confirm)) {
                    this.statusView.setText("Confirm password does not match.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                // Runs last, so an unchanged password is reported only once the new value is valid
                // and confirmed.
                if (replacement.equals(current)) {
                    this.statusView.setText("Choose a different new password.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                // Set before the executor call, so a second tap during the request is ignored.
                this.activity.passwordSaving = true;
                // Back presses and outside touches cannot close the dialog while the request runs.
                this.dialog.setCancelable(false);
                this.dialog.setCanceledOnTouchOutside(false);
                // Called after the flag is set, so the button sees the saving state.
                this.activity.updatePasswordButton(this.saveButton, this.currentInput, this.newInput, this.confirmInput);
                this.activity.hideKeyboard(this.confirmInput);
                Dialog progressDialog = DialogUi.showProgressDialog(
                        this.activity,
                        "Updating password...");
                // The typed values are read here on the UI thread; the task receives strings, not
                // live field contents, plus the fields and dialogs themselves.
                this.activity.backgroundExecutor.execute(new PasswordChangeTask(
                        this.activity,
                        current,
                        replacement,
                        confirm,
                        this.dialog,
                        progressDialog,
                        this.statusView,
                        this.saveButton,
                        this.currentInput,
                        this.newInput,
                        this.confirmInput));
                return;
            }
            default: {
                // Same in-progress guard as the password branch, using its own pinSaving flag.
                if (this.activity.pinSaving) {
                    return;
                }
                // The PIN fields go through TextHelper.readText before validation, unlike the
                // password fields.
                String current = TextHelper.readText(this.currentInput);
                String replacement = TextHelper.readText(this.newInput);
                String confirm = TextHelper.readText(this.confirmInput);
                if (!ProfileActivity.isFourDigits(current)) {
                    this.statusView.setText("Enter your current 4-digit PIN.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!ProfileActivity.isFourDigits(replacement)) {
                    this.statusView.setText("PIN must be 4 digits.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                if (!replacement.equals(confirm)) {
                    this.statusView.setText("Confirm PIN does not match.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                // Rejected last, so a PIN equal to the current one is reported only after both
                // values pass the four-digit check and the confirm matches.
                if (replacement.equals(current)) {
                    this.statusView.setText("Choose a different new PIN.");
                    this.statusView.setVisibility(View.VISIBLE);
                    return;
                }
                // Read on the UI thread before the task starts and passed along with the new PIN.
                boolean keepLoggedIn = this.activity.prefStore.isKeepLoggedIn();
                this.activity.pinSaving = true;
                this.dialog.setCancelable(false);
                this.dialog.setCanceledOnTouchOutside(false);
                this.activity.updatePinButton(this.saveButton, this.currentInput, this.newInput, this.confirmInput);
                this.activity.hideKeyboard(this.confirmInput);
                Dialog progressDialog = DialogUi.showProgressDialog(
                        this.activity,
                        "Updating PIN...");
                this.activity.backgroundExecutor.execute(new PinChangeTask(
                        this.activity,
                        current,
                        replacement,
                        confirm,
                        keepLoggedIn,
                        this.dialog,
                        progressDialog,
                        this.statusView,
                        this.saveButton,
                        this.currentInput,
                        this.newInput,
                        this.confirmInput));
            }
        }
    }
}
