package showLoading;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

import app.core.DialogUi;

/**
 * Kind 3: the PIN check for enabling fingerprint threw (no network). It mirrors the failure branch
 * of DialogTask 2: the busy flag and progress end, the dialog becomes cancellable with Back again,
 * the entered PIN stays and the button follows it.
 */
public final class ErrorTask implements Runnable {
    public final ProfileActivity activity;
    public final Dialog progressDialog;
    public final Dialog dialog;
    public final EditText pinInput;
    public final Button submitButton;
    public final TextView errorView;
    public final int kind;

    public ErrorTask(ProfileActivity activity, Dialog progressDialog, Dialog dialog, EditText pinInput, Button submitButton, TextView errorView, int kind) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.dialog = dialog;
        this.pinInput = pinInput;
        this.submitButton = submitButton;
        this.errorView = errorView;
        this.kind = kind;
    }

    @Override
    public void run() {
        // DialogClickListener 1 uses logoutInProgress as the fingerprint-enable busy flag.
        activity.logoutInProgress = false;
        DialogUi.dismissDialog(progressDialog);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        boolean valid = ProfileActivity.isFourDigits(pinInput.getText().toString().trim());
        submitButton.setEnabled(valid);
        submitButton.setAlpha(valid ? 1f : 0.55f);
        errorView.setText("Check your internet connection and try again.");
        errorView.setVisibility(View.VISIBLE);
    }
}
