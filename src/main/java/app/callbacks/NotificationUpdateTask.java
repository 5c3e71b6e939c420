/*
 * Resets notification center state after a request, redraws the action bar, and then passes the
 * response to ApiErrorHandler.handleResponse.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import com.solriro.app.NotificationCenterActivity;

/**
 * Restores the notification center state after a request and passes the response on.
 */
public final class NotificationUpdateTask implements Runnable {
    public final NotificationCenterActivity activity;
    public final ApiResponse response;
    public final int mode;
    public NotificationUpdateTask(NotificationCenterActivity activity, ApiResponse response, int mode) {
        this.activity = activity;
        this.response = response;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
        case 0:
        // Mode 0 only clears forceFilter; any other mode dismisses the pending dialog and sets
        // pageMode to 1.
        activity.forceFilter = false;
                activity.updateActionBar();
                    // In both branches the action bar is refreshed before the response is handed
                    // off.
                    ApiErrorHandler.handleResponse(activity, activity.session, response);
            break;
        default:
        activity.dismissPendingDialog();
                    activity.pageMode = 1;
                    activity.updateActionBar();
                    ApiErrorHandler.handleResponse(activity, activity.session, response);
            break;
}
    }
}
