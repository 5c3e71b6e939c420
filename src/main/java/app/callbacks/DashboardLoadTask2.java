/*
 * One Runnable with two roles chosen by kind. Kind 0 calls the activity's apiClient for the core
 * dashboard scope and hands the response to the UI thread in a DashboardLoadTask. If that call
 * throws, it hands the UI thread a copy of this task with kind 1 instead. Any other kind ends the
 * loading and refresh indicators for the current request and shows a network error unless silent.
 */
package app.callbacks;

import app.api.ApiResponse;

import com.solriro.app.MainActivity;

public final class DashboardLoadTask2 implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final int requestId;
    public final boolean silent;

    public DashboardLoadTask2(MainActivity activity, int requestId, boolean silent, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
        this.silent = silent;
    }

    @Override
    public final void run() {
        boolean silent = this.silent;
        int requestId = this.requestId;
        MainActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                try {
                    ApiResponse response = activity.apiClient.get("user/dashboard.php?scope=core");
                    activity.runOnUiThread(new DashboardLoadTask(activity, response, requestId, silent));
                } catch (Exception e) {
                    // The failure path reuses this class with kind 1, carrying the same requestId
                    // and silent flag, so the error handling in the default branch runs through
                    // runOnUiThread.
                    activity.runOnUiThread(new DashboardLoadTask2(activity, requestId, silent, 1));
                }
                return;
            default:
                // Only the most recent request updates the screen
                if (requestId == activity.dashboardRequestId) {
                    activity.hideLoading();
                    activity.setRefreshing(false);
                    // Indicators are cleared even for silent requests; silent only suppresses the
                    // error message, so a failing background refresh shows no text.
                    if (!silent) {
                        activity.showLoadError("Network error. Please check your internet connection and try again.");
                    }
                }
                return;
        }
    }
}
