/*
 * A single Runnable class whose mode decides both the work and the thread it belongs on. Mode 2
 * makes a blocking API call, so it must run off the UI thread; the other modes touch activity
 * state and are posted to the UI thread. A successful response goes to ActionRunnable 28, and an
 * exception queues a mode 0 task instead.
 */
package app.callbacks;

import com.solriro.app.InfoActivity;

import app.api.ApiResponse;
import app.scheduling.ActionRunnable;

/**
 * Mode 0 ends a failed config load (clears loading) and re-renders. Mode 1 clears policyRequested.
 * Mode 2 fetches the support config. Any other mode clears policyLoaded.
 */
public final class InfoActivityTask implements Runnable {
    public final int mode;
    public final InfoActivity activity;

    public InfoActivityTask(InfoActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        InfoActivity activity = this.activity;
        switch (mode) {
            case 0: {
                activity.loading = false;
                activity.renderContent();
                activity.refreshState();
                return;
            }
            case 1: {
                activity.policyRequested = false;
                return;
            }
            case 2: {
                try {
                    // Any exception from the request is caught, and the mode 0 task then clears
                    // the loading flag and re-renders.
                    ApiResponse response = activity.apiClient.get("support/config.php");
                    activity.runOnUiThread(new ActionRunnable(28, activity, response));
                } catch (Exception ignored) {
                    activity.runOnUiThread(new InfoActivityTask(activity, 0));
                }
                return;
            }
            default: {
                activity.policyLoaded = false;
            }
        }
    }
}
