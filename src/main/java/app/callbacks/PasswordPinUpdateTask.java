/*
 * Finishes a password change (mode 0) or a PIN change (any other mode) on the UI thread after the
 * server call returns. Both branches clear the activity's matching saving flag, close the progress
 * dialog, let the user cancel the form dialog again and refresh its submit button. They then
 * branch on the response: an expired session is handed to ApiErrorHandler, a failure shows its
 * message inside the form, and a success closes the form. When sessionUpdated is false, the user
 * is asked to sign in again; otherwise a success dialog is shown.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;

import com.solriro.app.ProfileActivity;

public final class PasswordPinUpdateTask implements Runnable {
	public final int mode;
	public final ProfileActivity activity;
	public final ApiResponse response;
	public final Dialog dialog;
	public final Dialog progressDialog;
	public final TextView statusView;
	public final Button submitButton;
	public final EditText currentInput;
	public final EditText newInput;
	public final EditText confirmInput;

	public PasswordPinUpdateTask(ProfileActivity activity, ApiResponse response, Dialog dialog, Dialog progressDialog, TextView statusView, Button submitButton, EditText currentInput, EditText newInput, EditText confirmInput, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.response = response;
		this.dialog = dialog;
		this.progressDialog = progressDialog;
		this.statusView = statusView;
		this.submitButton = submitButton;
		this.currentInput = currentInput;
		this.newInput = newInput;
		this.confirmInput = confirmInput;
	}

	@Override
	public final void run() {
		switch (mode) {
			case 0:
				ProfileActivity activity = this.activity;
				Dialog dialog = this.dialog;
				Dialog progressDialog = this.progressDialog;
				TextView statusView = this.statusView;
				Button submitButton = this.submitButton;
				EditText currentInput = this.currentInput;
				EditText newInput = this.newInput;
				EditText confirmInput = this.confirmInput;
				ApiResponse response = this.response;
				// The flag and the progress dialog are cleared before the finishing check, so they
				// are reset even when the screen is already going away.
				activity.passwordSaving = false;
				DialogUi.dismissDialog(progressDialog);
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				// The form can be cancelled again, but a tap outside it still does not close it.
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				activity.updatePasswordButton(submitButton, currentInput, newInput, confirmInput);
				// The expired-session check comes first, so an expired session is not shown as an
				// ordinary error.
				if (ApiErrorHandler.isSessionExpired(response)) {
					dialog.dismiss();
					ApiErrorHandler.handleSessionExpired(activity, activity.prefStore, response);
				} else if (!response.success) {
					// passwordErrorMessage receives this default text together with the response
					// to build what is shown.
					String message = ProfileActivity.passwordErrorMessage("Unable to update password. Please try again.", response);
					statusView.setText(message);
					statusView.setVisibility(View.VISIBLE);
				} else {
					dialog.dismiss();
					// A successful change whose session was not updated closes the form and asks
					// the user to sign in again.
					if (!response.sessionUpdated) {
						activity.showSignInAgainDialog("Password");
					} else {
						DialogUi.showSuccessDialog(activity, "Saved", "Password updated successfully.", null);
					}
				}
				return;
			default:
				activity = this.activity;
				dialog = this.dialog;
				progressDialog = this.progressDialog;
				statusView = this.statusView;
				submitButton = this.submitButton;
				currentInput = this.currentInput;
				newInput = this.newInput;
				confirmInput = this.confirmInput;
				response = this.response;
				// The PIN branch mirrors the password branch, clearing pinSaving instead.
				activity.pinSaving = false;
				DialogUi.dismissDialog(progressDialog);
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(false);
				activity.updatePinButton(submitButton, currentInput, newInput, confirmInput);
				if (ApiErrorHandler.isSessionExpired(response)) {
					dialog.dismiss();
					ApiErrorHandler.handleSessionExpired(activity, activity.prefStore, response);
				} else if (!response.success) {
					String message = ProfileActivity.passwordErrorMessage("Unable to update PIN. Please try again.", response);
					statusView.setText(message);
					statusView.setVisibility(View.VISIBLE);
				} else if (!response.sessionUpdated) {
					dialog.dismiss();
					activity.showSignInAgainDialog("PIN");
				} else {
					dialog.dismiss();
					// Only a fully successful PIN change calls renderProfile, with an empty
					// string, before the success dialog.
					activity.renderProfile("");
					DialogUi.showSuccessDialog(activity, "Saved", "PIN updated successfully.", null);
				}
		}
	}
}
