/*
 * Handles the buttons of dialogs on the registration screen, and every action dismisses its dialog
 * first. Actions 0 and 1 both refresh the document hint and start the document photo upload.
 * Action 2 reopens the document source chooser. Any other action clears the session and returns to
 * login.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import app.core.UriUtils;
import com.solriro.app.LoginActivity;
import com.solriro.app.RegisterActivity;

public final class RegisterDialogListener implements View.OnClickListener {
    public final int action;
    public final RegisterActivity activity;
    public final Dialog dialog;

    public RegisterDialogListener(RegisterActivity activity, Dialog dialog, int action) {
        this.action = action;
        this.activity = activity;
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.dismiss();
                // The hint is updated before the upload starts, so the screen reflects the new
                // state during the upload.
                this.activity.updateDocumentHint();
                this.activity.uploadDocumentPhoto();
                return;
            case 1:
                this.dialog.dismiss();
                this.activity.updateDocumentHint();
                this.activity.uploadDocumentPhoto();
                return;
            case 2:
                this.dialog.dismiss();
                this.activity.showDocumentSourceChooser();
                return;
            default:
                this.dialog.dismiss();
                // The session is cleared before login starts, so the login screen opens with no
                // session.
                UriUtils.clearSession(this.activity);
                Intent loginIntent = new Intent(this.activity, LoginActivity.class);
                // With CLEAR_TOP, an existing login instance in the task is brought forward and
                // the activities above it are closed. finish then also removes this registration
                // screen.
                loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                this.activity.startActivity(loginIntent);
                this.activity.finish();
        }
    }
}
