/*
 * Loads the Add Money settings off the UI thread and hands the outcome back to the activity on its
 * UI thread. The action code picks the role. Any non-zero value runs the network fetch. An
 * IOException makes it post a second instance with action 0 to the UI thread, and that instance
 * handles the failure. A successful response goes to ActivityTask with code 2, along with the
 * showRefreshError flag.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.core.DialogUi;
import app.messaging.ActivityTask;
import com.solriro.app.AddMoneyActivity;

import java.io.IOException;

public final class AddMoneySettingsTask implements Runnable {
    public final int action;
    public final AddMoneyActivity activity;
    public final boolean showRefreshError;

    public AddMoneySettingsTask(AddMoneyActivity activity, boolean showRefreshError, int action) {
        this.action = action;
        this.activity = activity;
        this.showRefreshError = showRefreshError;
    }

    public final void run() {
        switch (this.action) {
            case 0:
                // The failure clears the loading state and shows the error dialog only when
                // showRefreshError is false; otherwise it returns without touching the UI.
                if (!this.showRefreshError) {
                    this.activity.setLoading("", false);
                    DialogUi.showErrorDialog(
                            this.activity,
                            "Add Money options could not be loaded. Please try again.");
                    return;
                }
                return;
            default:
                try {
                    // Blocking request, so this branch must run on a background thread and never
                    // on the UI thread.
                    ApiResponse response = this.activity.authStore.get("add_money/settings.php");
                    this.activity.runOnUiThread(new ActivityTask(
                            this.activity,
                            response,
                            this.showRefreshError,
                            2));
                } catch (IOException exception) {
                    this.activity.runOnUiThread(new AddMoneySettingsTask(
                            this.activity,
                            this.showRefreshError,
                            0));
                }
        }
    }
}
