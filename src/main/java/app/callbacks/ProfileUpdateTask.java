/*
 * Runs one of two background network saves, chosen by the constructor used, and posts the outcome
 * to the UI thread. The BundleActivity constructor (action 0) saves a favorite number with the
 * selected operator. The ProfileActivity constructor (action 1) updates the user's name and email.
 * The view fields are declared loosely and hold different widgets per action, so run casts them
 * back, and each cast must match what the matching constructor stored. Success hands the response
 * to FavoriteAddedTask or DialogTask; any exception goes to ViewStateTask with code 2 or MultiTask
 * with code 4.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.analysis.MultiTask;
import app.api.ApiResponse;
import app.ui.ViewStateTask;
import com.solriro.app.BundleActivity;
import com.solriro.app.ProfileActivity;

import java.util.Locale;

import org.json.JSONObject;

public final class ProfileUpdateTask implements Runnable {
    public final int action;
    public final ActivityHost activity;
    public final String name;
    public final String email;
    public final Dialog dialog;
    public final Button primaryButton;
    public final TextView secondaryView;
    public final TextView statusView;
    public final TextView tertiaryView;
    /**
     * Declared as KeyEvent.Callback, which both View and Dialog implement. This lets it hold the
     * TextView of action 0 and the progress dialog of action 1.
     */
    public final KeyEvent.Callback extraTarget;

    /**
     * Action 0. name holds the favorite's nickname and email its number; secondaryView and
     * tertiaryView hold Buttons and extraTarget holds a TextView.
     */
    public ProfileUpdateTask(BundleActivity activity, String nickname, String number, Dialog saveDialog, Button save, Button cancel, TextView error, Button saveButton, TextView emailButton) {
        this.action = 0;
        this.activity = activity;
        this.name = nickname;
        this.email = number;
        this.dialog = saveDialog;
        this.primaryButton = save;
        this.secondaryView = cancel;
        this.statusView = error;
        this.tertiaryView = saveButton;
        this.extraTarget = emailButton;
    }

    /**
     * Action 1. The EditTexts go into secondaryView and tertiaryView, and the progress dialog into
     * extraTarget. name and email are the values to save.
     */
    public ProfileUpdateTask(ProfileActivity activity, String name, String email, Dialog saveDialog, TextView error, Button save, EditText nameInput, EditText cancel, Dialog progressDialog) {
        this.action = 1;
        this.activity = activity;
        this.name = name;
        this.email = email;
        this.dialog = saveDialog;
        this.statusView = error;
        this.primaryButton = save;
        this.secondaryView = nameInput;
        this.tertiaryView = cancel;
        this.extraTarget = progressDialog;
    }

    public final void run() {
        switch (this.action) {
            case 0: {
                // The cast holds because only the BundleActivity constructor sets action 0.
                BundleActivity bundleActivity = (BundleActivity) this.activity;
                String nickname = this.name;
                String number = this.email;
                try {
                    String operator = bundleActivity.selectedOperator;
                    // Both the operator code and its display name go into the favorite payload.
                    String operatorLabel = bundleActivity.operatorDisplayName(operator);
                    JSONObject payload = BundleActivity.buildFavoriteJson(
                            nickname,
                            number,
                            operator,
                            operatorLabel);
                    // Blocking post with a 15000 ms timeout, so this task must run off the UI
                    // thread.
                    ApiResponse response = bundleActivity.apiClient.post(
                            "favorites/save.php",
                            payload,
                            15000);
                    bundleActivity.runOnUiThread(new FavoriteAddedTask(
                            bundleActivity,
                            response,
                            nickname,
                            number,
                            this.dialog,
                            this.primaryButton,
                            (Button) this.secondaryView,
                            this.statusView,
                            (Button) this.tertiaryView,
                            (TextView) this.extraTarget));
                } catch (Exception error) {
                    // Any failure, from building the JSON or from the request, sends the same
                    // views to ViewStateTask with code 2; the exception itself is not passed on.
                    bundleActivity.runOnUiThread(new ViewStateTask(
                            bundleActivity,
                            this.primaryButton,
                            (Button) this.secondaryView,
                            this.statusView,
                            (TextView) this.extraTarget,
                            2));
                }
                return;
            }
            default: {
                ProfileActivity profileActivity = (ProfileActivity) this.activity;
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("name", this.name);
                    // Lowercased with Locale.US so the result does not depend on the device
                    // locale; under a Turkish locale, for example, "I" would become a dotless i.
                    payload.put("email", this.email.toLowerCase(Locale.US));
                    // Goes through sessionStore rather than apiClient, with the same 15000 ms
                    // timeout.
                    ApiResponse response = profileActivity.sessionStore.post(
                            "user/profile_update.php",
                            payload,
                            15000);
                    profileActivity.runOnUiThread(new DialogTask(
                            profileActivity,
                            response,
                            this.dialog,
                            this.statusView,
                            this.primaryButton,
                            (EditText) this.secondaryView,
                            (EditText) this.tertiaryView,
                            (Dialog) this.extraTarget));
                } catch (Exception error) {
                    // MultiTask takes the progress dialog first and the edit dialog second, an
                    // order that differs from DialogTask's arguments.
                    profileActivity.runOnUiThread(new MultiTask(
                            profileActivity,
                            (Dialog) this.extraTarget,
                            this.dialog,
                            this.primaryButton,
                            (EditText) this.secondaryView,
                            (EditText) this.tertiaryView,
                            this.statusView,
                            4));
                }
            }
        }
    }
}
