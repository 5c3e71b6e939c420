/*
 * Two-stage task for the dashboard's deferred data. Mode 0 runs the blocking deferred fetch and
 * posts the response to the UI thread as DispatchTask mode 8, tagged with its generation. On any
 * exception it posts this class again in mode 1 instead, and that mode turns content readiness off
 * only if its generation still matches the activity's current dashboardRequestId.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.activity.compat.DispatchTask;

import com.solriro.app.MainActivity;

public final class DashboardRefreshTask implements Runnable {

    public final int mode;
    public final MainActivity activity;
    public final int generation;

    private static final int MODE_DEFERRED_DATA_FETCH = 0;
    private static final int MODE_DEFERRED_NOTICE_FETCH = 1;

    public DashboardRefreshTask(MainActivity activity, int generation, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (mode) {
        case MODE_DEFERRED_DATA_FETCH: {
            // The generation travels with both posted tasks so the UI side can tell which
            // dashboard load they belong to.
            final int g = generation;
            final MainActivity activity = this.activity;
            try {
                ApiResponse deferredResponse =
                        activity.apiClient.get("user/dashboard.php?scope=deferred");
                activity.runOnUiThread(
                        new DispatchTask(activity, deferredResponse, g, 8));
            } catch (Exception e) {
                activity.runOnUiThread(new DashboardRefreshTask(activity, g, MODE_DEFERRED_NOTICE_FETCH));
            }
            break;
        }
        default: {
            // Only the latest load may clear the deferred state.
            if (generation == activity.dashboardRequestId) {
                // For example, a failure from load 3 that arrives after load 4 has started leaves
                // the screen unchanged.
                activity.setContentReady(false);
            }
            break;
        }
        }
    }
}
