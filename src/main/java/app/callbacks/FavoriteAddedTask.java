/*
 * Applies the server's answer to adding a favorite number on the bundle screen. It clears the
 * activity's submitting flag first, shows the error in the dialog on failure, and on success
 * updates the stored favorites and closes the dialog. When importFavorites returns false, the
 * single favorite in the response, or a locally built default, is merged into the activity's list
 * by name or by number and then saved.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.api.ApiResponse;

import com.solriro.app.BundleActivity;

import java.util.ArrayList;

import org.json.JSONObject;

public final class FavoriteAddedTask implements Runnable {
    public final BundleActivity activity;
    public final ApiResponse response;
    public final String nickname;
    public final String number;
    public final Dialog dialog;
    public final Button confirmButton;
    public final Button cancelButton;
    public final TextView messageView;
    public final Button addButton;
    public final TextView statusView;

    public FavoriteAddedTask(BundleActivity activity, ApiResponse response, String nickname,
            String number, Dialog dialog, Button confirmButton, Button cancelButton,
            TextView messageView, Button addButton, TextView statusView) {
        this.activity = activity;
        this.response = response;
        this.nickname = nickname;
        this.number = number;
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.messageView = messageView;
        this.addButton = addButton;
        this.statusView = statusView;
    }

    @Override
    public final void run() {
        // Cleared before the success check, so both outcomes allow further submissions.
        activity.submitting = false;
        ApiResponse add = this.response;
        JSONObject data = add.data;
        if (!add.success) {
            activity.showValidationError(
                    BundleActivity.favoriteErrorMessage(add),
                    confirmButton,
                    cancelButton,
                    messageView,
                    statusView);
            return;
        }
        String cleanNumber = BundleActivity.normalizeNumber(number);
        String operatorDisplayName = activity.operatorDisplayName(activity.selectedOperator);
        String operatorCode = activity.selectedOperator;
        // Fallback record built from the typed nickname, the normalized number and the operator
        // selected when this runs, with an empty name.
        RecipientDetails defaultFavorite = new RecipientDetails("", nickname,
                cleanNumber, "BD", "+880", operatorDisplayName, operatorCode, "PREPAID");
        if (!activity.importFavorites(data)) {
            RecipientDetails server = BundleActivity.favoriteFromJson(
                    data == null ? null : data.optJSONObject("favorite"), defaultFavorite);
            ArrayList<RecipientDetails> target = activity.favorites;
            boolean shouldAdd = true;
            // Replace an entry with the same id or the same number, otherwise append.
            if (server != null && !server.accountNumber.isEmpty()) {
                for (int i = 0; i < target.size(); i++) {
                    RecipientDetails current = target.get(i);
                    String name = server.name;
                    String phone = server.accountNumber;
                    // An empty name never matches, so such entries are matched only on country
                    // code plus number; a new entry with the same country code and number replaces
                    // the existing one in place instead of being added twice.
                    boolean sameName = !name.isEmpty() && name.equals(current.name);
                    boolean samePhone = current.countryCode.equals(server.countryCode)
                            && current.accountNumber.equals(phone);
                    if (sameName || samePhone) {
                        target.set(i, server);
                        shouldAdd = false;
                        break;
                    }
                }
                if (shouldAdd) {
                    target.add(server);
                }
            }
            activity.saveFavorites();
        }
        Dialog activeDialog = this.dialog;
        // The dialog is dismissed only if it is still showing.
        if (activeDialog.isShowing()) {
            activeDialog.dismiss();
        }
        View floatingAddButton = this.addButton;
        floatingAddButton.setVisibility(View.GONE);
        floatingAddButton.setEnabled(false);
        statusView.setText("Favorite number added successfully.");
        statusView.setVisibility(View.VISIBLE);
    }
}
