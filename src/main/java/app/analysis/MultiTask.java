/*
 * Runs one of several unrelated jobs chosen by taskType, casting the owner and six untyped inputs
 * to the types that job expects. Types 1 and 3 send a JSON request to a server endpoint. They then
 * post a follow-up task with the response to the UI thread, or an error task if anything throws.
 * Type 2 applies a response to the owner activity's favorites list, and type 4 resets an email
 * dialog after a failure. Any other value requests a biometric challenge and posts a
 * BiometricAuthTask with the outcome.
 */
package app.analysis;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.BiometricAuthTask;
import app.callbacks.DialogTask;
import app.callbacks.FavoriteUpdateTask;
import app.callbacks.RecipientDetails;
import app.callbacks.ResultCallback;
import app.callbacks.UserProfile;
import app.core.DialogUi;
import app.session.SessionManager;
import com.solriro.app.BundleActivity;
import com.solriro.app.ProfileActivity;


import org.json.JSONObject;

public final class MultiTask implements Runnable {

    /**
     * Selects the branch in run; any value other than 1 to 4 falls through to the default branch.
     */
    public final int taskType;

    /**
     * Owner is an activity for types 1 to 4 and a user id string in the default branch; what each
     * input holds depends on taskType.
     */
    public final Object owner;
    public final Object input1;
    public final Object input2;
    public final Object input3;
    public final Object input4;
    public final Object input5;
    public final Object input6;

    // ===== Generic constructor =====
    public MultiTask(Object owner,
                     Object input1,
                     Object input2,
                     KeyEvent.Callback input3,
                     Object input4,
                     Object input5,
                     Object input6,
                     int taskType) {

        // Nothing is checked here; an input of the wrong type for the chosen taskType surfaces as
        // a ClassCastException when run casts it.
        this.taskType = taskType;
        this.owner = owner;
        this.input1 = input1;
        this.input2 = input2;
        this.input3 = input3;
        this.input4 = input4;
        this.input5 = input5;
        this.input6 = input6;
    }

    @Override
    public void run() {

        switch (taskType) {

            case 1:

                BundleActivity bundleActivity = (BundleActivity) owner;
                RecipientDetails selectedFavorite = (RecipientDetails) input1;
                String name = (String) input2;
                Dialog dialog = (Dialog) input3;
                Button btnRemove = (Button) input4;
                Button btnSave = (Button) input5;
                TextView tvMessage = (TextView) input6;

                // Any exception while building the request or posting it skips DialogTask and
                // posts FavoriteUpdateTask to the UI thread instead.
                try {

                    JSONObject req = new JSONObject();
                    // The favorite_id field is filled from the recipient's name field.
                    req.put("favorite_id", selectedFavorite.name);
                    req.put("name", name);

                    // post returns the response directly, so this thread waits for the call to
                    // finish before anything is posted back.
                    ApiResponse resp =
                            bundleActivity.apiClient.post("favorites/update.php",
                                    req,
                                    15000);

                    // runOnUiThread moves the view and dialog work in DialogTask onto the
                    // activity's UI thread.
                    bundleActivity.runOnUiThread(new DialogTask(
                            bundleActivity,
                            resp,
                            selectedFavorite,
                            name,
                            dialog,
                            btnRemove,
                            btnSave,
                            tvMessage
                    ));

                } catch (Exception e) {

                    bundleActivity.runOnUiThread(new FavoriteUpdateTask(
                            bundleActivity,
                            btnRemove,
                            btnSave,
                            tvMessage,
                            1
                    ));
                }

                break;
            case 2:
                bundleActivity = (BundleActivity) owner;
                ApiResponse resp = (ApiResponse) input1;
                RecipientDetails recipient = (RecipientDetails) input2;
                dialog = (Dialog) input3;
                btnRemove = (Button) input4;
                btnSave = (Button) input5;
                tvMessage = (TextView) input6;

                // submitting is reset before the success check, so it ends false on both the error
                // return and the success path.
                bundleActivity.submitting = false;

                // On failure the dialog stays open, and the text from favoriteErrorMessage is
                // shown alongside the two buttons and the message view.
                if (!resp.success) {
                    bundleActivity.showRemoveError(BundleActivity.favoriteErrorMessage(resp), btnRemove, btnSave, tvMessage);
                    return;
                }

                bundleActivity.clearSelectionIfMatches(recipient);
                // If importFavorites returns false, the recipient is removed locally and the list
                // is saved instead. The selection is checked again after that removal.
                if (!bundleActivity.importFavorites(resp.data)) {
                    bundleActivity.favorites.remove(recipient);
                    bundleActivity.clearSelectionIfMatches(recipient);
                    bundleActivity.saveFavorites();
                }

                // The dialog closes only on a successful response, and then number entry is shown.
                dialog.dismiss();
                bundleActivity.showNumberEntry();
                break;
            case 3:
                ProfileActivity profileActivity = (ProfileActivity) owner;
                String pin = (String) input1;
                dialog = (Dialog) input2;
                Dialog progressDialog = (Dialog) input3;
                TextView errorView = (TextView) input4;
                Button submitButton = (Button) input5;
                EditText editPin = (EditText) input6;
                UserProfile profile = ProfileActivity.cachedProfile;

                try {
                    JSONObject body = new JSONObject();
                    body.put("pin", pin);
                    // The PIN goes through sessionStore rather than apiClient; the response and
                    // all dialog views are handed to DialogTask on the UI thread.
                    resp = profileActivity.sessionStore.post("user/verify_pin.php", body, 15000);
                    profileActivity.runOnUiThread(new DialogTask(profileActivity, resp, dialog, progressDialog, errorView, submitButton, editPin, pin));
                } catch (Exception e) {
                    // A thrown exception routes to ErrorTask with the value 3 instead of
                    // DialogTask.
                    profileActivity.runOnUiThread(new showLoading.ErrorTask(profileActivity, progressDialog, dialog, editPin, submitButton, errorView, 3));
                }
                break;
            case 4:
                profileActivity = (ProfileActivity) owner;
                dialog = (Dialog) input1;
                progressDialog = (Dialog) input2;
                submitButton = (Button) input3;
                EditText editEmail = (EditText) input4;
                EditText editConfirm = (EditText) input5;
                errorView = (TextView) input6;
                // This branch touches views directly, so it has to run on the UI thread. It clears
                // emailSaving, dismisses the dialog through DialogUi, and lets progressDialog be
                // cancelled but not by touching outside it.
                profileActivity.emailSaving = false;
                DialogUi.dismissDialog(dialog);
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                // The submit button's state is recomputed from both email fields before the
                // connection error text is made visible.
                profileActivity.updateEmailButton(submitButton, editEmail, editConfirm);
                errorView.setText("Check your internet connection and try again.");
                errorView.setVisibility(View.VISIBLE);
                break;
            default:
                String userId = (String) owner;
                String tab = (String) input1;
                ApiClient api = (ApiClient) input2;
                ActivityHost activityHost = (ActivityHost) input3;
                SessionManager session = (SessionManager) input4;
                ResultCallback resultCallback = (ResultCallback) input5;
                String devSuffix = (String) input6;
                // These defaults describe failure: an empty challenge, a fallback message and
                // disabledKey false. They stay in place if the request throws.
                String challenge = "";
                String errorMessage = "Fingerprint is unavailable right now. Please use your PIN.";
                boolean disabledKey = false;

                try {
                    JSONObject challengeReq = new JSONObject();
                    challengeReq.put("key_id", userId);
                    challengeReq.put("purpose", tab);
                    ApiResponse challengeResp = api.post("auth/biometric_challenge.php", challengeReq, 15000);
                    String serverMessage = challengeResp.message;
                    JSONObject challengeData = challengeResp.data;

                    // A challenge is taken only when success is set and data is non-null. It
                    // defaults to empty and is trimmed, and errorMessage is cleared.
                    if (challengeResp.success && challengeData != null) {
                        challenge = challengeData.optString("challenge", "").trim();
                        errorMessage = "";
                    } else {
                        // equalsIgnoreCase makes any letter case of BIOMETRIC_KEY_NOT_ACTIVE
                        // match, and a null code gives false. An empty server message keeps the
                        // fallback text.
                        disabledKey = "BIOMETRIC_KEY_NOT_ACTIVE".equalsIgnoreCase(challengeResp.code);
                        if (!serverMessage.isEmpty()) {
                            errorMessage = serverMessage;
                        }
                    }
                } catch (Exception ignored) {
                }

                // BiometricAuthTask is posted whether the request succeeded, failed or threw, so
                // the callback side sees an outcome in each of those cases.
                activityHost.runOnUiThread(new BiometricAuthTask(activityHost, challenge, disabledKey, session, resultCallback, errorMessage, api, tab, devSuffix, userId));
                break;
        }
    }
}
