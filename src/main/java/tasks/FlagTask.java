package tasks;

import com.solriro.app.ProfileActivity;

import app.core.DialogUi;

/**
 * Kind 2: the profile load threw before any response (no network). The loading state ends; a page
 * with no profile shows the load error, otherwise the old profile stays and the flag decides
 * whether the failure is also announced.
 */
public final class FlagTask implements Runnable {
    public final int kind;
    public final ProfileActivity activity;
    public final boolean flag;

    public FlagTask(int kind, ProfileActivity activity, boolean flag) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
    }

    @Override
    public void run() {
        ProfileActivity activity = this.activity;
        activity.loadInProgress = false;
        activity.refreshLayout.setRefreshing(false);
        DialogUi.dismissDialog(activity.loadingDialog);
        activity.loadingDialog = null;
        if (activity.isFinishing() || activity.isDestroyed()) return;
        if (activity.currentProfile == null) {
            activity.showLoadError();
            return;
        }
        // flag is showErrorToast of the load: quiet background refreshes keep the cached page.
        if (flag) {
            activity.showErrorToast("Check your internet connection and try again.");
        }
    }
}
