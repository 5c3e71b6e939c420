/*
 * Fetches one page of notifications for NotificationCenterActivity off the UI thread and posts the
 * outcome back to the UI thread. A response, successful or not, goes to NotificationLoadTask
 * together with the append flag and filter. A thrown exception goes to an ActivityTask that
 * carries the filter and refresh flag.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.messaging.ActivityTask;

import com.solriro.app.NotificationCenterActivity;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class NotificationFetchTask implements Runnable {
    public final NotificationCenterActivity activity;
    public final String filter;
    public final int beforeId;
    public final boolean append;
    public final boolean refresh;

    public NotificationFetchTask(NotificationCenterActivity activity, String filter, int beforeId, boolean append, boolean refresh) {
        this.activity = activity;
        this.filter = filter;
        this.beforeId = beforeId;
        this.append = append;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        NotificationCenterActivity activity = this.activity;
        String filter = this.filter;
        boolean append = this.append;
        try {
            // Pages hold 10 items, and the filter is URL-encoded as UTF-8, so spaces or symbols in
            // it cannot break the query.
            String path = "notifications/list.php?limit=" + 10 + "&filter=" + URLEncoder.encode(filter, StandardCharsets.UTF_8.name());
            int beforeId = this.beforeId;
            // A positive beforeId adds a cursor, so 57 appends "&before=57"; zero or a negative
            // value asks for the first page.
            if (beforeId > 0) {
                path += "&before=" + beforeId;
            }
            ApiResponse response = activity.repository.get(path);
            activity.runOnUiThread(new NotificationLoadTask(activity, response, append, filter));
        } catch (Exception e) {
            activity.runOnUiThread(new ActivityTask(5, activity, filter, refresh));
        }
    }
}
