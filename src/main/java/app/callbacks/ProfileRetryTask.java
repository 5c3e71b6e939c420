/*
 * Restores a password or PIN change dialog after the save request fails with a network error. Mode
 * 0 clears passwordSaving and refreshes the button through updatePasswordButton, and any other
 * mode clears pinSaving and uses updatePinButton. Both modes dismiss the loading dialog and let
 * the back key cancel the form dialog, though an outside touch still cannot. Both also recompute
 * the button state from the three inputs and show a connection message.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.ProfileActivity;

import app.core.DialogUi;

public final class ProfileRetryTask implements Runnable {
public final int mode;
public final ProfileActivity activity;
public final Dialog loadingDialog;
public final Dialog dialog;
public final Button retryButton;
public final EditText firstInput;
public final EditText secondInput;
public final EditText thirdInput;
public final TextView statusView;

public ProfileRetryTask(ProfileActivity activity, Dialog loadingDialog, Dialog dialog, Button retryButton, EditText firstInput, EditText secondInput, EditText thirdInput, TextView statusView, int mode) {
this.mode = mode;
this.activity = activity;
this.loadingDialog = loadingDialog;
this.dialog = dialog;
this.retryButton = retryButton;
this.firstInput = firstInput;
this.secondInput = secondInput;
this.thirdInput = thirdInput;
this.statusView = statusView;
}

@Override
public final void run() {
switch (this.mode) {
case 0: {
    ProfileActivity profileActivity = this.activity;
    profileActivity.passwordSaving = false;
    DialogUi.dismissDialog(this.loadingDialog);
    this.dialog.setCancelable(true);
    this.dialog.setCanceledOnTouchOutside(false);
    // Passes the same three inputs, so the button state reflects the text entered before the
    // failure.
    profileActivity.updatePasswordButton(this.retryButton, this.firstInput, this.secondInput, this.thirdInput);
    this.statusView.setText("Check your internet connection and try again.");
    this.statusView.setVisibility(View.VISIBLE);
    return;
}
default: {
    ProfileActivity profileActivity = this.activity;
    profileActivity.pinSaving = false;
    DialogUi.dismissDialog(this.loadingDialog);
    this.dialog.setCancelable(true);
    this.dialog.setCanceledOnTouchOutside(false);
    profileActivity.updatePinButton(this.retryButton, this.firstInput, this.secondInput, this.thirdInput);
    this.statusView.setText("Check your internet connection and try again.");
    this.statusView.setVisibility(View.VISIBLE);
    return;
}
}
}
}
