/*
 * Restores the referral screen after a failed network request and shows the same network error
 * dialog in every mode. Mode 0 ends a history fetch and stops the refresh spinner. Any other mode
 * re-enables the claim button instead.
 */
package app.callbacks;

import com.solriro.app.ReferralActivity;

public final class ReferralErrorTask implements Runnable {
    public final ReferralActivity activity;
    public final int mode;
    public ReferralErrorTask(ReferralActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
                    activity.isFetching = false;
                    activity.refreshLayout.setRefreshing(false);
                    app.core.DialogUi.dismissDialog(activity.loadingDialog);
                    // Once the dialog is dismissed, the field is cleared so the activity no longer
                    // holds it.
                    activity.loadingDialog = null;
                    // The placeholder appears only when no history is loaded, so entries from
                    // earlier fetches stay on screen.
                    if (activity.historyList.isEmpty()) {
                        activity.showHistoryPlaceholder("Referral details are unavailable. Pull down to retry.");
                    }
                    app.core.DialogUi.showErrorDialog(activity, "Network error. Please check your internet connection.");
            break;
        default:
        // Clearing isDisabled together with enabling the button lets the claim be tried again.
        activity.isDisabled = false;
                activity.claimButton.setEnabled(true);
                app.core.DialogUi.dismissDialog(activity.loadingDialog);
                activity.loadingDialog = null;
                app.core.DialogUi.showErrorDialog(activity, "Network error. Please check your internet connection.");
            break;
}
    }
}
