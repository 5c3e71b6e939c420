/*
 * Loads the referral screen's status and handles a failed reward-history load. Mode 0 handles the
 * failure: it clears the loading-more flag and then either re-enables "See more" and shows an
 * error dialog, or shows a retry placeholder when the history is empty. Any other mode runs
 * network calls and posts the outcome to the UI thread.
 */
package app.callbacks;

import com.solriro.app.ReferralActivity;

import app.core.DialogUi;
import app.api.ApiResponse;

import org.json.JSONObject;

public final class ReferralLoader implements Runnable {
    public final int mode;
public final ReferralActivity activity;
public final boolean showErrors;

    public ReferralLoader(ReferralActivity activity, boolean showErrors, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.showErrors = showErrors;
    }

    @Override
    public void run() {
        switch (mode) {
                        case 0: {
            activity.isLoadingMore = false;
            if (showErrors) {
                activity.seeMoreButton.setEnabled(true);
                activity.seeMoreButton.setText("See more...");
            }
            // The placeholder appears only for silent loads that produced nothing, so an existing
            // list is never replaced by it.
            if (!showErrors && activity.historyList.isEmpty()) {
                activity.showHistoryPlaceholder("Reward history could not be loaded. Pull down to retry.");
            }
            if (showErrors) {
                DialogUi.showErrorDialog(activity, "Network error while loading reward history.");
            }
            return;
        }
        default: {
            // The response stays null when showErrors is false or the verify call throws; the
            // status fetch runs either way.
            ApiResponse verifyResponse = null;
            if (showErrors) {
                try {
                    JSONObject body = new JSONObject();
                    body.put("referral_device_key", activity.sessionPrefs.deviceKey());
                    verifyResponse = activity.rewardStore.post("referral/verify_device.php", body, 15000);
                } catch (Exception ignored) {
                }
            }
            try {
                ApiResponse coreResponse = activity.rewardStore.get("referral/status.php?scope=core");
                // TaskRunnable mode 2 receives both the core status and the possibly null verify
                // response.
                activity.runOnUiThread(new TaskRunnable(activity, coreResponse, verifyResponse, 2));
            } catch (Exception ignored) {
                // If the status fetch throws, ReferralErrorTask mode 0 runs instead of the result
                // task.
                activity.runOnUiThread(new ReferralErrorTask(activity, 0));
            }
            return;
        }
        }
    }
}
