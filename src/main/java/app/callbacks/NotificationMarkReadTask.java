/*
 * Mode 0 runs in the background and posts the mark-read request. On success it queues a
 * NotificationRunnable carrying the new unread count. Whatever the outcome, it then queues a
 * non-zero-mode task, which runs the default branch on the UI thread to drop the id from
 * pendingReadIds. Both tasks go through runOnUiThread from the same thread, so the count update
 * runs before the id is removed.
 */
package app.callbacks;

import com.solriro.app.NotificationCenterActivity;

import org.json.JSONObject;

import app.api.ApiResponse;

public final class NotificationMarkReadTask implements Runnable {


    public final int mode;
    public final NotificationCenterActivity activity;
    public final String notificationId;

    public NotificationMarkReadTask(NotificationCenterActivity activity, String notificationId, int mode) {

        super();
        this.mode = mode;

        this.activity = activity;
        this.notificationId = notificationId;
    }

    @Override
    public void run() {
        NotificationCenterActivity activity = this.activity;
        String notificationId = this.notificationId;
        switch (mode) {
            case 0: {
                try {
                    JSONObject payload = new JSONObject();
                    payload.put("notification_id", notificationId);
                    ApiResponse response = activity.repository.post("notifications/mark_read.php", payload, 15000);
                    if (response.success && response.data != null) {
                        // Uses the server's count, falls back to the activity's current count when
                        // the key is missing, and clamps at 0, so -2 becomes 0.
                        int unreadCount = Math.max(0, response.data.optInt("unread_count", activity.unreadCount));
                        activity.runOnUiThread(new NotificationRunnable(activity, unreadCount, 1));
                    }
                } catch (Exception ignored) {
                } finally {
                    // Being in finally, this is queued after a success, a failure or an exception
                    // alike, so the id never stays pending.
                    activity.runOnUiThread(new NotificationMarkReadTask(activity, notificationId, 1));
                }
                return;
            }
            default: {
                activity.pendingReadIds.remove(notificationId);
            }
        }
    }
}
