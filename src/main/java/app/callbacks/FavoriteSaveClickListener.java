/*
 * Handles the save button of the favorite-name dialog for two screens, chosen by mode. Mode 0
 * serves BundleActivity: it requires a nickname and locks the dialog through the activity's
 * submitting flag. It then renames the entry locally or hands the save to MultiTask mode 1 on the
 * background executor. Any other mode serves TopUpActivity: it validates nickname, number,
 * operator and availability, and rejects duplicates. It then replaces the entry in the activity's
 * favorites list and saves the list.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.BundleActivity;
import com.solriro.app.TopUpActivity;

import app.core.DialogUi;
import app.analysis.MultiTask;
import com.solriro.app.base.ActivityHost;
import text.TextHelper;

import java.util.ArrayList;

/**
 * The untyped fields are cast per mode. In mode 0, view is the save button, first the cancel
 * button, second the error text and favorite a RecipientDetails. Otherwise, view is the mobile
 * input, first and second are one-element CountryInfo and Operator holders, and favorite is a
 * RecipientEntry. A click while submitting is ignored.
 */
public final class FavoriteSaveClickListener implements View.OnClickListener {  public final ActivityHost target;  public final EditText nameInput;  public final TextView view;  public final Object first; public final Object second; public final Object favorite; public final Dialog dialog;  public final int mode;  public FavoriteSaveClickListener(ActivityHost target, EditText nameInput, TextView view, Object first, Object second, Object favorite, Dialog dialog, int mode) {this.mode = mode;     this.target = target;         this.nameInput = nameInput;         this.view = view;         this.first = first;         this.second = second;         this.favorite = favorite;         this.dialog = dialog;  }     @Override public void onClick(View v) { switch (mode) { case 0: { BundleActivity bundleActivity = (BundleActivity) target; Button save = (Button) view; Button cancel = (Button) first; TextView dialogError = (TextView) second;     RecipientDetails favourite = (RecipientDetails) favorite; if (bundleActivity.submitting) {
                return;
            }

            final String nickname = TextHelper.textOf(nameInput);
            // Checked before the buttons are locked, so an empty name leaves the dialog usable.
            if (nickname.isEmpty()) {

                DialogUi.showErrorDialog(bundleActivity, "Please enter a favorite name.");
                return;
            }

            // The flag and both locked buttons block a second save while one is running. The local
            // path clears the flag itself; this class does not clear it on the background path.
            bundleActivity.submitting = true;
            BundleActivity.setButtonEnabled(save, false);
            BundleActivity.setButtonEnabled(cancel, false);
            dialogError.setText("Saving favorite...");
            dialogError.setVisibility(View.VISIBLE);
            // An entry with an empty stored name is renamed on this thread and confirmed at once;
            // any other is passed to MultiTask with the dialog and its controls.
            if (favourite.name.isEmpty()) {
                bundleActivity.renameFavorite(favourite, nickname);
                bundleActivity.submitting = false;
                dialog.dismiss();
                DialogUi.showSuccessDialog(bundleActivity, "Saved", "Favorite number updated successfully.", new BundleTask(bundleActivity,7));
            } else {
                bundleActivity.backgroundExecutor.execute(new MultiTask(bundleActivity,favourite,nickname,dialog,save,cancel,dialogError,1));
            }
        } break; default: {TopUpActivity activity = (TopUpActivity) target;
            EditText editMobile = (EditText) view;
            // Index 0 of each holder is the country or operator currently selected in the dialog.
            CountryInfo[] countryHolder = (CountryInfo[]) first;
            Operator[] operatorHolder = (Operator[]) second;
            RecipientEntry favorite = (RecipientEntry) this.favorite;
            ArrayList<RecipientEntry> list = activity.favorites;
            String nickname = TextHelper.textOf(nameInput);
            // The number is normalized for the selected country before any check, and normalized
            // numbers are what get stored, so the duplicate check compares like with like.
            String mobile = TopUpActivity.normalizeNumber(editMobile.getText().toString(), countryHolder[0]);
            // Checks run in order: nickname, number format, missing number or operator, then
            // operator availability. The first failure shows its error and leaves the dialog open.
            if (nickname.isEmpty()) {
                DialogUi.showErrorDialog(activity, "Please enter a favorite name.");
                break;
            }

            if (!TopUpActivity.isValidNumber(mobile, countryHolder[0])) {
                DialogUi.showErrorDialog(activity, TopUpActivity.invalidNumberMessage(countryHolder[0]));
                break;
            }

            if (mobile.isEmpty() || operatorHolder[0] == null) {
                DialogUi.showErrorDialog(activity, "Please enter a valid number and operator.");
                break;
            }

            if (!activity.isOperatorAvailable(countryHolder[0], operatorHolder[0])) {
                DialogUi.showErrorDialog(activity, "This operator is currently unavailable. Please select another operator.");
                break;
            }

            for (RecipientEntry item : list) {
                // The entry being edited is skipped by identity, so re-saving it with the same
                // number is allowed. Another entry with the same country code and number blocks
                // the save.
                if (item != favorite && item.countryCode.equals(countryHolder[0].code)
                        && item.mobile.equals(mobile)) {
                    DialogUi.showErrorDialog(activity, "This number is already in your favorites.");
                    return;
                }
            }

            // The new entry keeps the old name field and takes the nickname, number and current
            // selections. If the entry is no longer in the list, nothing is saved and the dialog
            // stays open.
            int index = list.indexOf(favorite);
            if (index >= 0) {
                list.set(index, new RecipientEntry(favorite.name, nickname, mobile,
                        countryHolder[0].code, countryHolder[0].dialCode,
                        operatorHolder[0].label, operatorHolder[0].code,
                        operatorHolder[0].type));
                activity.saveFavorites();
                dialog.dismiss();
                DialogUi.showSuccessDialog(activity, "Saved", "Favorite number updated successfully.",
                        new TopUpTask(activity,9));
            }
        }}}
}
