/*
 * Handles taps on the save button of the favorite-name dialog. It reads the entered name and
 * rejects an empty one with an error dialog; otherwise it marks the activity as submitting,
 * disables save and cancel, shows a saving message in both status views and hands the name,
 * number, dialog and views to a task on the activity's background executor. The activity's
 * submitting flag is state shared with other code, and it turns further taps into no-ops until it
 * is cleared.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.solriro.app.BundleActivity;

import app.core.DialogUi;
import text.TextHelper;

/**
 * Save handler for the favorite-name dialog. It validates the name, locks the dialog and runs
 * ProfileUpdateTask (action 0, favorites/save.php) on the background executor.
 */
public final class FavoriteSaveClickListener2 implements View.OnClickListener {

    public final Button saveButton;
    public final Button cancelButton;
    public final TextView primaryStatus;
    public final TextView secondaryStatus;
    public final Dialog dialog;
    public final Button dismissButton;

    /**
     * The number is not read here; it is only passed through to the background task.
     */
    public final BundleActivity activity; public final EditText nameInput; public final String number; public FavoriteSaveClickListener2(BundleActivity activity, EditText nameInput, Button saveButton, Button cancelButton, TextView primaryStatus, TextView secondaryStatus, String number, Dialog dialog, Button dismissButton) { this.activity         = activity;

        this.nameInput        = nameInput;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.primaryStatus = primaryStatus;
        this.secondaryStatus = secondaryStatus; this.number = number;

        this.dialog = dialog;
        this.dismissButton = dismissButton;
    }

    @Override
    public final void onClick(View v) {
        // Drops taps while a save is already in flight, so a double tap cannot queue a second
        // task.
        if (activity.submitting) {
            return;
        }

        String favoriteName = TextHelper.textOf(nameInput);

        if (favoriteName.isEmpty()) {
            DialogUi.showErrorDialog(activity, "Please enter a favorite name.");
            return;
        }

        // Set before the task is queued, so any tap that arrives before the task runs is ignored
        // by the guard above.
        activity.submitting = true;

        BundleActivity.setButtonEnabled(saveButton, false);
        BundleActivity.setButtonEnabled(cancelButton, false);

        primaryStatus.setText("Saving favorite...");
        primaryStatus.setVisibility(View.VISIBLE);

        secondaryStatus.setText("Saving favorite...");
        secondaryStatus.setVisibility(View.VISIBLE);

        // The dialog, the buttons and both status views go to the task so it can update and
        // re-enable them once the request finishes.
        activity.backgroundExecutor.execute(new ProfileUpdateTask(activity, favoriteName, number, dialog, saveButton, cancelButton, primaryStatus, dismissButton, secondaryStatus));
    }
}
