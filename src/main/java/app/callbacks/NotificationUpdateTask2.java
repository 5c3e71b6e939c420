/*
 * Applies a finished mark-read request (mode 0) or delete request (any other mode) to the
 * notification center's local state. It uses the set of affected ids and a count to take off
 * unreadCount. Both branches first update the in-memory lists, then lower unreadCount locally and
 * let the server's unread_count replace it. Last, they clear the selection and refresh the unread
 * tabs.
 */
package app.callbacks;

import com.solriro.app.NotificationCenterActivity;

import app.api.ApiResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public final class NotificationUpdateTask2 implements Runnable {
    public final int mode;
    public final NotificationCenterActivity activity;
    public final ApiResponse result;
    public final HashSet ids;
    /**
     * This count is subtracted from unreadCount before any server value replaces it.
     */
    public final int count;

    public NotificationUpdateTask2(NotificationCenterActivity activity, ApiResponse result, HashSet ids, int count, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
        this.ids = ids;
        this.count = count;
    }

    @Override
    public final void run() {
        NotificationCenterActivity activity = this.activity;
        ApiResponse result = this.result;
        HashSet ids = this.ids;
        int readCount = this.count;
        switch (this.mode) {
            case 0: {
                ArrayList arrayList = activity.items;
                int n = arrayList.size();
                int n2 = 0;
                while (n2 < n) {
                    NotificationItem notificationItem = (NotificationItem) arrayList.get(n2);
                    n2++;
                    // Matching items are flagged read in place rather than replaced.
                    if (ids.contains(notificationItem.notificationId)) {
                        notificationItem.read = true;
                    }
                }
                activity.markIdsRead(ids);
                // Under the UNREAD filter, the items just marked read are taken out of the visible
                // list.
                if ("UNREAD".equals(activity.currentFilter)) {
                    arrayList.removeIf(new NotificationFilter(ids, 1));
                }
                // The result is clamped at zero: unreadCount 3 minus count 5 gives 0, and a reply
                // carrying unread_count 7 then sets it to 7.
                int unread = activity.unreadCount = Math.max(0, activity.unreadCount - readCount);
                JSONObject data = result.data;
                if (data != null) {
                    activity.unreadCount = Math.max(0, data.optInt("unread_count", unread));
                }
                activity.forceFilter = false;
                activity.selectedIds.clear();
                activity.setSelectionMode(false);
                activity.updateUnreadTabs();
                return;
            }
            default: {
                activity.dismissPendingDialog();
                activity.items.removeIf(new NotificationFilter(ids, 2));
                if (!ids.isEmpty()) {
                    for (String string : new String[]{"ALL", "UNREAD"}) {
                        // The cached lists for both the ALL and UNREAD keys in the static
                        // imageCache are pruned; a key with no cached list is skipped.
                        Collection list = (List) NotificationCenterActivity.imageCache.get(activity.filterCacheKey(string));
                        if (list == null) continue;
                        list.removeIf(new NotificationFilter(ids, 3));
                    }
                    activity.itemIds.removeAll(ids);
                }
                int unread = activity.unreadCount = Math.max(0, activity.unreadCount - readCount);
                JSONObject data = result.data;
                if (data != null) {
                    activity.unreadCount = Math.max(0, data.optInt("unread_count", unread));
                }
                activity.selectedIds.clear();
                // Temporarily switch the page mode while leaving selection mode
                activity.pageMode = 4;
                activity.setSelectionMode(false);
                activity.pageMode = 1;
                activity.updateUnreadTabs();
                // Only this branch calls renderList; mode 0 ends with updateUnreadTabs.
                activity.renderList();
                return;
            }
        }
    }
}
