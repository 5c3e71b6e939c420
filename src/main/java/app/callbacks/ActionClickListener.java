/*
 * Dispatches taps for three screens through one listener class: removing a bundle favorite, saving
 * the profile name and email, and requesting a mobile-money conversion quote. Each constructor
 * fixes the mode and stores its widgets in the same shared fields, whose meaning differs per mode,
 * and onClick casts them back to the types that constructor took. Each path validates input or
 * checks a busy flag on the activity and disables the relevant controls. It then hands any network
 * work to the activity's backgroundExecutor as a task object, so the request runs outside the
 * click handler.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.solriro.app.base.ActivityHost;
import app.tasks.BackgroundTask;
import text.TextHelper;

import com.solriro.app.BundleActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.ToolsActivity;

import java.util.regex.Pattern;

public final class ActionClickListener implements View.OnClickListener {

    /**
     * Selects the branch in onClick and is set only by the constructor that was used.
     */
    public final int mode;
    public final ActivityHost host;
    public final Button primaryButton;
    public final TextView secondaryView;
    public final View resultView;
    /**
     * payload holds a favorite, the email input or the region spinner, depending on mode.
     */
    public final Object payload;
    /**
     * Typed as KeyEvent.Callback because it holds either a Dialog or a Spinner, and both Dialog
     * and View implement that interface.
     */
    public final KeyEvent.Callback payloadDialog;

    private static final int MODE_BUNDLE_FAVORITE = 0;
    private static final int MODE_PROFILE_UPDATE = 1;
    private static final int MODE_TOOLS_CONVERT = 2;

    /**
     * Favorite removal: removeButton becomes primaryButton, importButton the secondary view and
     * favoritesStatus the result view.
     */
    public ActionClickListener(BundleActivity activity, android.widget.Button removeButton,
            Button importButton, TextView favoritesStatus, RecipientDetails favorite, Dialog dialog) {
        this.mode = MODE_BUNDLE_FAVORITE;
        host = activity;
        primaryButton = removeButton;
        secondaryView = importButton;
        resultView = favoritesStatus;
        payload = favorite;
        payloadDialog = dialog;
    }

    /**
     * Profile edit: the email input is kept in payload and the dialog in payloadDialog, so the
     * MODE_PROFILE_UPDATE branch must cast them in that order.
     */
    public ActionClickListener(ProfileActivity activity, Dialog dialog, EditText nameInput,
            EditText emailInput, TextView inlineError, android.widget.Button saveButton) {
        this.mode = MODE_PROFILE_UPDATE;
        host = activity;
        payloadDialog = dialog;
        secondaryView = nameInput;
        payload = emailInput;
        resultView = inlineError;
        primaryButton = saveButton;
    }

    /**
     * Conversion quote: the region spinner is kept in payload and the currency spinner in
     * payloadDialog.
     */
    public ActionClickListener(ToolsActivity activity, EditText amountInput,
            LinearLayout statusContainer, android.widget.Button step1Next,
            Spinner regionSpinner, Spinner currencySpinner) {
        this.mode = MODE_TOOLS_CONVERT;
        host = activity;
        secondaryView = amountInput;
        resultView = statusContainer;
        primaryButton = step1Next;
        payload = regionSpinner;
        payloadDialog = currencySpinner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case MODE_BUNDLE_FAVORITE: {
            BundleActivity activity = (BundleActivity) host;
            Button button = (Button) secondaryView;
            TextView statusView = (TextView) resultView;
            RecipientDetails favorite = (RecipientDetails) payload;
            Dialog dialog = (Dialog) payloadDialog;
            // The submitting flag makes repeat taps do nothing until the current removal has been
            // handled.
            if (activity.submitting) {
                break;
            }
            activity.submitting = true;
            Button removeButton = primaryButton;
            BundleActivity.setButtonEnabled(removeButton, false);
            BundleActivity.setButtonEnabled(button, false);
            button.setText("Removing...");
            statusView.setText("Removing...");
            statusView.setVisibility(View.VISIBLE);
            // A favorite without a server id only exists locally.
            if (favorite.name.isEmpty()) {
                // The local path finishes synchronously and resets submitting itself, so the flag
                // does not stay set.
                activity.favorites.remove(favorite);
                activity.clearSelectionIfMatches(favorite);
                activity.saveFavorites();
                activity.submitting = false;
                dialog.dismiss();
                activity.showNumberEntry();
                break;
            }
            // A favorite with a non-empty name is removed by BackgroundTask mode 1, which receives
            // the disabled buttons and the status view.
            activity.backgroundExecutor.execute(new BackgroundTask(
                    activity, favorite, dialog, removeButton, button, statusView, 1));
            break;
        }
        case MODE_PROFILE_UPDATE: {
            ProfileActivity activity = (ProfileActivity) host;
            Dialog dialog = (Dialog) payloadDialog;
            EditText nameInput = (EditText) secondaryView;
            EditText emailInput = (EditText) payload;
            TextView inlineError = (TextView) resultView;
            // A tap while a save is in flight, or before a profile is loaded, does nothing.
            if (!activity.emailSaving && activity.currentProfile != null) {
                String name = TextHelper.textOf(nameInput);
                String email = TextHelper.textOf(emailInput);
                if (name.isEmpty()) {
                    inlineError.setText("Enter a valid full name.");
                    inlineError.setVisibility(View.VISIBLE);
                } else if (!ProfileActivity.isBlankOrNull(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
                    // Unchanged values skip the request and only refresh the save button state.
                    if (!activity.hasProfileChanges(name, email)) {
                        activity.updateEmailButton(primaryButton, nameInput, emailInput);
                        break;
                    }
                    // emailSaving is set before the request is queued so the guard above blocks a
                    // second save, and the edit dialog is made non-cancelable for the duration.
                    activity.emailSaving = true;
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    activity.updateEmailButton(primaryButton, nameInput, emailInput);
                    activity.hideKeyboard(emailInput);
                    // A separate non-cancelable progress dialog is built in code and passed to
                    // ProfileUpdateTask together with the edit dialog and both inputs.
                    Dialog saveProgress = new Dialog(activity);
                    saveProgress.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    saveProgress.setCancelable(false);
                    saveProgress.setCanceledOnTouchOutside(false);
                    LinearLayout saveProgressContent = new LinearLayout(activity);
                    saveProgressContent.setOrientation(LinearLayout.VERTICAL);
                    saveProgressContent.setGravity(Gravity.CENTER_HORIZONTAL);
                    saveProgressContent.setPadding(
                            activity.dp(24), activity.dp(24), activity.dp(24), activity.dp(24));
                    saveProgressContent.setBackground(activity.createHeroBackground());
                    ProgressBar saveSpinner = new ProgressBar(activity);
                    saveSpinner.setIndeterminateTintList(
                            ColorStateList.valueOf(activity.getColor(R.color.zpay_green)));
                    saveProgressContent.addView(saveSpinner, new LinearLayout.LayoutParams(
                            activity.dp(42), activity.dp(42)));
                    TextView saveText = activity.createTextView(
                            16, -1, "Saving profile...", true);
                    saveText.setGravity(Gravity.CENTER);
                    ViewGroup.MarginLayoutParams saveTextParams = ProfileActivity.bottomMarginParams(0);
                    saveTextParams.setMargins(0, activity.dp(16), 0, 0);
                    saveProgressContent.addView(saveText, saveTextParams);
                    saveProgress.setContentView(saveProgressContent);
                    activity.showDialogWindow(saveProgress, false, 0.92f);
                    activity.backgroundExecutor.execute(new ProfileUpdateTask(
                            activity, name, email, dialog, inlineError, primaryButton, nameInput, emailInput, saveProgress));
                } else {
                    inlineError.setText("Enter a valid email address.");
                    inlineError.setVisibility(View.VISIBLE);
                }
            }
            break;
        }
        default: {
            ToolsActivity activity = (ToolsActivity) host;
            EditText amountInput = (EditText) secondaryView;
            LinearLayout statusContainer = (LinearLayout) resultView;
            Spinner regionSpinner = (Spinner) payload;
            Spinner currencySpinner = (Spinner) payloadDialog;
            Pattern pattern = ToolsActivity.validCodePattern;
            // amount stays 0 when the text does not parse, so empty or non-numeric input is
            // reported by the check below; for example both "abc" and "-5" are rejected.
            double amount = 0;
            try {
                amount = Double.parseDouble(amountInput.getText().toString().trim());
            } catch (NumberFormatException ignored) {
            }
            if (amount <= 0) {
                activity.showStatus(statusContainer, "Enter a valid amount.");
                break;
            }
            Button button = primaryButton;
            // The button is disabled before the quote request is queued, so repeated taps do not
            // queue more requests; MfsQuoteTask receives the same button.
            button.setEnabled(false);
            // Position 1 of each spinner selects the second code; every other position, including
            // -1 for no selection, maps to the first.
            String country = regionSpinner.getSelectedItemPosition() == 1 ? "NAGAD" : "BKASH";
            String target = currencySpinner.getSelectedItemPosition() == 1 ? "MYR" : "BDT";
            activity.backgroundExecutor.execute(new MfsQuoteTask(
                    activity, country, target, amount, button, statusContainer));
            break;
        }
        }
    }
}
