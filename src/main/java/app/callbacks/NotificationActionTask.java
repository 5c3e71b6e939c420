/*
 * Runs one notification request and hands its outcome to the UI thread through runOnUiThread. Mode
 * 0 posts the request to the mark-read endpoint and any other mode to the delete endpoint. Each
 * response is sorted into three results: an error response as judged by ApiErrorHandler goes to
 * NotificationUpdateTask, a successful one to NotificationUpdateTask2 with the id set and index,
 * and any other result to NotificationTask. An exception also goes to NotificationTask, so the
 * codes 2 and 3 mark mark-read failures and 4 and 5 mark delete failures.
 */
package app.callbacks;

import com.solriro.app.NotificationCenterActivity;

import app.api.ApiResponse;

import app.core.ApiErrorHandler;

import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public final class NotificationActionTask implements Runnable {
    public final NotificationCenterActivity activity;
    public final JSONObject request;
    public final HashSet ids;
    public final int index;
    public final int mode;

    public NotificationActionTask(NotificationCenterActivity activity, JSONObject request, HashSet ids, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.request = request;
        this.ids = ids;
        this.index = index;
    }

    public final void run() {
        int mode = this.mode;
        JSONObject request = this.request;
        if (mode == 0) {
            NotificationCenterActivity activity = this.activity;
            HashSet ids = this.ids;
            int index = this.index;
            LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
            try {
                ApiResponse response = activity.repository.postJson("notifications/mark_read.php", request, 15000);
                // The error check runs before the success flag is read, so an error response never
                // takes the success path even if success is set.
                boolean isError = ApiErrorHandler.isErrorResponse(response);
                if (isError) {
                    activity.runOnUiThread(new NotificationUpdateTask(activity, response, 0));
                } else if (response.success) {
                    // This call passes 0 and the delete branch passes 1; that flag is the only
                    // difference between the two update calls.
                    activity.runOnUiThread(new NotificationUpdateTask2(activity, response, ids, index, 0));
                } else {
                    activity.runOnUiThread(new NotificationTask(activity, 2));
                }
            } catch (Exception e) {
                activity.runOnUiThread(new NotificationTask(activity, 3));
            }
        } else {
            NotificationCenterActivity activity = this.activity;
            HashSet ids = this.ids;
            int index = this.index;
            LinkedHashMap imageCache = NotificationCenterActivity.imageCache;
            try {
                ApiResponse response = activity.repository.postJson("notifications/delete.php", request, 15000);
                boolean isError = ApiErrorHandler.isErrorResponse(response);
                if (isError) {
                    activity.runOnUiThread(new NotificationUpdateTask(activity, response, 1));
                } else if (response.success) {
                    activity.runOnUiThread(new NotificationUpdateTask2(activity, response, ids, index, 1));
                } else {
                    activity.runOnUiThread(new NotificationTask(activity, 4));
                }
            } catch (Exception e) {
                // Any exception in the delete call is reported as code 5.
                activity.runOnUiThread(new NotificationTask(activity, 5));
            }
        }
    }
}
