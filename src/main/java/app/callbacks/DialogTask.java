/*
 * Runs one of four follow-up jobs through a single Runnable. Each constructor sets kind to a value
 * from 0 to 3 and stores its arguments in eight untyped slots, and run() casts the slots back
 * according to kind. Kinds 0 to 2 apply an ApiResponse to an open dialog: saving an edited
 * favorite number on BundleActivity, saving profile changes from the email dialog on
 * ProfileActivity, and enabling fingerprint on ProfileActivity. Kind 3 sends the biometric
 * verification request itself and hands the outcome to ResultDispatchTask through runOnUiThread.
 * Each constructor puts its values in different slots, so a slot must be read with the cast used
 * by its kind's branch.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.BundleActivity;
import com.solriro.app.ProfileActivity;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;
import app.session.SessionManager;

import org.json.JSONObject;

public final class DialogTask implements Runnable {
  /**
   * Selects the branch in run(); the eight slots below are only meaningful together with this
   * value.
   */
  public final int kind;
  public final Object target;
  public final Object response;
  public final Object extra;
  public final Object text;
  public final Object dialog;
  /**
   * Typed as KeyEvent.Callback because both Button (kinds 0 to 2) and ActivityHost (kind 3) must
   * fit in this one slot.
   */
  public final KeyEvent.Callback view;
  public final Object secondaryView;
  public final Object primaryView;

  public DialogTask(BundleActivity activity, ApiResponse result, RecipientDetails contact, String text, Dialog dialog, Button view, Button secondaryView, TextView primaryView) {
    this.kind = 0;
    this.target = activity;
    this.response = result;
    this.extra = contact;
    this.text = text;
    this.dialog = dialog;
    this.view = view;
    this.secondaryView = secondaryView;
    this.primaryView = primaryView;
  }

  /**
   * Slots do not follow the parameter names: the EditText named secondaryView lands in extra, and
   * the trailing dialog1 lands in secondaryView. run() reads extra as the code input, text as the
   * email input and secondaryView as the progress dialog.
   */
  public DialogTask(ProfileActivity activity, ApiResponse result, Dialog dialog, TextView view, Button button, EditText secondaryView, EditText text, Dialog dialog1) {
    this.kind = 1;
    this.target = activity;
    this.response = result;
    this.dialog = dialog;
    this.primaryView = view;
    this.view = button;
    this.extra = secondaryView;
    this.text = text;
    this.secondaryView = dialog1;
  }

  public DialogTask(ProfileActivity activity, ApiResponse result, Dialog dialog, Dialog dialog1, TextView view, Button button, EditText secondaryView, String text) {
    this.kind = 2;
    this.target = activity;
    this.response = result;
    this.dialog = dialog;
    this.extra = dialog1;
    this.primaryView = view;
    this.view = button;
    this.secondaryView = secondaryView;
    this.text = text;
  }

  /**
   * The parameter names do not match how run() reads these slots. The four strings are read in
   * order as key id (text), challenge (target), signature (response) and purpose (extra).
   */
  public DialogTask(String errorMessage, String credentialId, String operationToken, String messageEn, ApiClient apiClient, ActivityHost activity, SessionManager sessionManager, ResultCallback callback) {
    this.kind = 3;
    this.text = errorMessage;
    this.target = credentialId;
    this.response = operationToken;
    this.extra = messageEn;
    this.dialog = apiClient;
    this.view = activity;
    this.secondaryView = sessionManager;
    this.primaryView = callback;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        BundleActivity activity = (BundleActivity) target;
        ApiResponse result = (ApiResponse) response;
        RecipientDetails contact = (RecipientDetails) extra;
        String fromNumber = (String) text;
        Dialog dialog = (Dialog) this.dialog;
        Button saveButton = (Button) view;
        Button cancelButton = (Button) secondaryView;
        TextView errorLabel = (TextView) primaryView;
        // Cleared before branching, so both a failed and a successful save leave the activity out
        // of the submitting state.
        activity.submitting = false;
        if (!result.success) {
          activity.showValidationError(BundleActivity.favoriteErrorMessage(result), saveButton, cancelButton, errorLabel, null);
        } else {
          // When importFavorites returns false for result.data, the contact is renamed locally
          // from fromNumber instead, so the list still shows the change.
          if (!activity.importFavorites(result.data)) {
            activity.renameFavorite(contact, fromNumber);
          }
          dialog.dismiss();
          DialogUi.showSuccessDialog(activity, "Saved", "Favorite number updated successfully.", new BundleTask(activity, 7));
        }
        return;
      }
      case 1: {
        ProfileActivity activity = (ProfileActivity) target;
        ApiResponse result = (ApiResponse) response;
        Dialog dialog = (Dialog) this.dialog;
        TextView errorLabel = (TextView) primaryView;
        Button confirmButton = (Button) view;
        EditText codeInput = (EditText) extra;
        EditText emailInput = (EditText) text;
        Dialog dialog3 = (Dialog) secondaryView;
        // These resets run before the result is checked, so every outcome closes the progress
        // dialog, makes the main dialog cancelable by back again and refreshes the confirm button.
        activity.emailSaving = false;
        DialogUi.dismissDialog(dialog3);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        activity.updateEmailButton(confirmButton, codeInput, emailInput);
        // Session errors are checked before general failure, so an expired session closes the
        // dialog and goes to the shared handler instead of showing an inline error.
        if (ApiErrorHandler.isSessionError(result)) {
          dialog.dismiss();
          ApiErrorHandler.handleSessionError(activity, activity.prefStore, result);
        } else if (!result.success || result.data == null) {
          errorLabel.setText(ProfileActivity.profileErrorMessage("Unable to update profile. Please try again.", result));
          errorLabel.setVisibility(View.VISIBLE);
        } else {
          activity.currentProfile = UserProfile.fromJson(result.data, null, activity.currentProfile);
          SessionManager prefStore = activity.prefStore;
          // The session is saved again under its existing token, so only the stored name and phone
          // change to match the new profile.
          String sessionToken = prefStore.getSecure("session_token");
          UserProfile currentProfile = activity.currentProfile;
          prefStore.saveSession(sessionToken, currentProfile.name, currentProfile.phone);
          ProfileActivity.cacheProfile(activity.currentProfile);
          dialog.dismiss();
          activity.renderProfile("");
          DialogUi.showSuccessDialog(activity, "Saved", "Profile updated successfully.", null);
        }
        return;
      }
      case 2: {
        ProfileActivity activity = (ProfileActivity) target;
        ApiResponse result = (ApiResponse) response;
        Dialog dialog = (Dialog) this.dialog;
        Dialog dialog2 = (Dialog) extra;
        TextView errorLabel = (TextView) primaryView;
        Button confirmButton = (Button) view;
        EditText passwordInput = (EditText) secondaryView;
        String pin = (String) text;
        activity.logoutInProgress = false;
        DialogUi.dismissDialog(dialog2);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        if (ApiErrorHandler.isSessionError(result)) {
          dialog.dismiss();
          ApiErrorHandler.handleSessionError(activity, activity.prefStore, result);
        } else if (!result.success) {
          // After a failure the confirm button is enabled only if the trimmed input is still four
          // digits. For example, "123" leaves it disabled at alpha 0.55.
          boolean valid = ProfileActivity.isFourDigits(passwordInput.getText().toString().trim());
          confirmButton.setEnabled(valid);
          confirmButton.setAlpha(valid ? 1f : 0.55f);
          errorLabel.setText(ProfileActivity.passwordErrorMessage("Unable to enable fingerprint. Please try again.", result));
          errorLabel.setVisibility(View.VISIBLE);
        } else {
          // The PIN is saved first. Because && short-circuits, the biometric flag is written only
          // when hasCompleteSession() is true, and commit() makes the write's result known before
          // the branch below.
          activity.prefStore.savePin(pin);
          SessionManager prefStore = activity.prefStore;
          boolean updated = prefStore.hasCompleteSession() && prefStore.prefs.edit().putBoolean("biometric_enabled", true).commit();
          if (!updated) {
            errorLabel.setText("Fingerprint setting could not be saved. Please try again.");
            errorLabel.setVisibility(View.VISIBLE);
            // On a failed flag write the button is re-enabled at full alpha without re-checking
            // the input.
            confirmButton.setEnabled(true);
            confirmButton.setAlpha(1f);
          } else {
            dialog.dismiss();
            activity.renderProfile("");
            DialogUi.showSuccessDialog(activity, "Enabled", "Fingerprint has been enabled on this phone.", null);
          }
        }
        return;
      }
      default: {
        String keyId = (String) text;
        String challenge = (String) target;
        String signature = (String) response;
        String purpose = (String) extra;
        ApiClient apiForCallback = (ApiClient) dialog;
        ActivityHost uiHostForCallback = (ActivityHost) view;
        SessionManager sessionManagerForCallback = (SessionManager) secondaryView;
        ResultCallback launchAfterAuth = (ResultCallback) primaryView;
        // These defaults are what the callback receives if the request throws or fails: an empty
        // token, keyInactive false and the fallback message.
        String operationToken = "";
        String message = "Fingerprint could not be verified. Please use your PIN.";
        boolean keyInactive = false;
        try {
          JSONObject body = new JSONObject();
          body.put("key_id", keyId);
          body.put("challenge", challenge);
          body.put("signature", signature);
          body.put("purpose", purpose);
          ApiResponse httpResponse = apiForCallback.post("auth/biometric_verify.php", body, 15000);
          String apiMessage = httpResponse.message;
          JSONObject data = httpResponse.data;
          // A token is taken only when the call succeeds with a data object. A missing pin_proof
          // yields "".
          if (httpResponse.success && data != null) {
            operationToken = data.optString("pin_proof", "").trim();
          } else {
            // keyInactive is set only on failure, by comparing the response code without regard to
            // case. A server message replaces the fallback text only when it is non-empty.
            keyInactive = "BIOMETRIC_KEY_NOT_ACTIVE".equalsIgnoreCase(httpResponse.code);
            if (!apiMessage.isEmpty()) {
              message = apiMessage;
            }
          }
        } catch (Exception ignored) {
        }
        String finalOperationToken = operationToken;
        boolean finalKeyInactive = keyInactive;
        String finalMessage = message;
        // Reached even after an exception, so the callback always runs on the UI thread with
        // either a token or a message.
        uiHostForCallback.runOnUiThread(new ResultDispatchTask(uiHostForCallback, finalOperationToken, finalKeyInactive, sessionManagerForCallback, launchAfterAuth, finalMessage));
        return;
      }
    }
  }
}
