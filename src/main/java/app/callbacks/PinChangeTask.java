/*
 * Sends a PIN change to the server off the UI thread and posts the outcome back to
 * ProfileActivity. A response, successful or not, goes to PasswordPinUpdateTask in its PIN mode.
 * An exception during the request goes to ProfileRetryTask, both with the same dialogs and inputs.
 * The new PIN is also saved locally when requested, but only after a fully successful change.
 */
package app.callbacks;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiResponse;

import com.solriro.app.ProfileActivity;

import org.json.JSONObject;

public final class PinChangeTask implements Runnable {
	public final ProfileActivity activity;
	public final String currentPin;
	public final String newPin;
	public final String confirmPin;
	public final Dialog dialog;
	public final Dialog progressDialog;
	public final TextView errorView;
	public final Button submitButton;
	public final EditText currentPinInput;
	public final EditText newPinInput;
	public final EditText confirmPinInput;
	public final boolean savePinLocally;

	public PinChangeTask(ProfileActivity activity, String currentPin, String newPin, String confirmPin, boolean savePinLocally, Dialog dialog, Dialog progressDialog, TextView errorView, Button submitButton, EditText currentPinInput, EditText newPinInput, EditText confirmPinInput) {
		this.activity = activity;
		this.currentPin = currentPin;
		this.newPin = newPin;
		this.confirmPin = confirmPin;
		this.savePinLocally = savePinLocally;
		this.dialog = dialog;
		this.progressDialog = progressDialog;
		this.errorView = errorView;
		this.submitButton = submitButton;
		this.currentPinInput = currentPinInput;
		this.newPinInput = newPinInput;
		this.confirmPinInput = confirmPinInput;
	}

	@Override
	public final void run() {
		ProfileActivity activity = this.activity;
		String currentPin = this.currentPin;
		String newPin = this.newPin;
		String confirmPin = this.confirmPin;
		Dialog progressDialog = this.progressDialog;
		TextView errorView = this.errorView;
		Button submitButton = this.submitButton;
		EditText currentPinInput = this.currentPinInput;
		try {
			JSONObject body = new JSONObject();
			body.put("current_pin", currentPin);
			body.put("new_pin", newPin);
			body.put("confirm_pin", confirmPin);
			// continue_session is always sent as true; PasswordPinUpdateTask reads sessionUpdated
			// from the response to decide whether to ask for a new sign-in.
			body.put("continue_session", true);
			ApiResponse response = activity.sessionStore.post("user/change_pin.php", body, 15000);
			// Local storage needs success, an updated session and the caller's opt-in, all three
			// together, so a rejected or session-breaking change never overwrites the stored PIN.
			if (response.success && response.sessionUpdated && savePinLocally) {
				activity.prefStore.savePin(newPin);
			}
			// Mode 1 selects the PIN branch of PasswordPinUpdateTask.
			activity.runOnUiThread(new PasswordPinUpdateTask(activity, response, dialog, progressDialog, errorView, submitButton, currentPinInput, newPinInput, confirmPinInput, 1));
		} catch (Exception e) {
			// Any failure while building or sending the request, or while saving locally, leads to
			// the retry task in mode 1.
			activity.runOnUiThread(new ProfileRetryTask(activity, progressDialog, dialog, submitButton, currentPinInput, newPinInput, confirmPinInput, errorView, 1));
		}
	}
}
