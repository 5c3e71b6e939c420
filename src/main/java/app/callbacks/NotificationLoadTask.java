/*
 * Applies one notification-page response to NotificationCenterActivity. It first clears the
 * loading flags and the refresh spinner. It then refetches if the activity's filter has changed
 * since the request, hands redirect-type responses to ApiErrorHandler, and reports failures
 * through onLoadResult. On success it updates the unread count, replaces or appends items, sets
 * the paging cursor and hasMore, records the filter as loaded, caches a copy of the list under the
 * filter's key, and re-renders.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;

import com.solriro.app.NotificationCenterActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationLoadTask implements Runnable {
    public final NotificationCenterActivity activity;
    public final ApiResponse response;
    public final boolean forceRefresh;
    /**
     * The filter that was active when the request was sent; it is compared with the activity's
     * current filter to detect a stale response.
     */
    public final String requestKey;

    public NotificationLoadTask(NotificationCenterActivity notificationCenterActivity, ApiResponse apiResponse, boolean forceRefresh, String requestKey) {
        this.activity = notificationCenterActivity;
        this.response = apiResponse;
        this.forceRefresh = forceRefresh;
        this.requestKey = requestKey;
    }

    @Override // java.lang.Runnable
    public final void run() {
        JSONObject jSONObject;
        NotificationCenterActivity notificationCenterActivity = this.activity;
        String currentFilter = notificationCenterActivity.currentFilter;
        String requestKey = this.requestKey;
        // These resets come before every early return, so each outcome below, stale, redirected,
        // failed or successful, ends with both loading flags and the spinner off.
        notificationCenterActivity.loading = false;
        notificationCenterActivity.loadingMore = false;
        notificationCenterActivity.refreshLayout.setRefreshing(false);
        if (!currentFilter.equals(requestKey)) {
            // A response for an older filter is discarded, and the page for the current filter is
            // fetched again.
            notificationCenterActivity.fetchPage(true, false);
            return;
        }
        ApiResponse apiResponse = this.response;
        if (ApiErrorHandler.isRedirectRequired(apiResponse)) {
            ApiErrorHandler.handleResponse(notificationCenterActivity, notificationCenterActivity.session, apiResponse);
            return;
        }
        if (!apiResponse.success || (jSONObject = apiResponse.data) == null) {
            notificationCenterActivity.onLoadResult(requestKey, false);
            return;
        }
        // A missing unread_count keeps the previous value, and a negative one is clamped, so -3
        // becomes 0.
        notificationCenterActivity.unreadCount = Math.max(0, jSONObject.optInt("unread_count", notificationCenterActivity.unreadCount));
        notificationCenterActivity.updateUnreadTabs();
        JSONArray optJSONArray = jSONObject.optJSONArray("items");
        // With forceRefresh the list and the id set are emptied first; otherwise the new items are
        // appended after those already loaded.
        if (this.forceRefresh) {
            notificationCenterActivity.items.clear();
            notificationCenterActivity.itemIds.clear();
        }
        if (optJSONArray != null) {
            for (int i = 0; i < optJSONArray.length(); i++) {
                JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                NotificationItem notificationItem = null;
                if (optJSONObject != null) {
                    // An entry that is not a JSON object leaves the item null, and that null is
                    // still passed to addItem.
                    notificationItem = new NotificationItem(optJSONObject);
                }
                notificationCenterActivity.addItem(notificationItem);
            }
        }
        notificationCenterActivity.pageOffset = jSONObject.optInt("next_before", 0);
        // A page counts as full at 10 or more items. With 10 items and next_before 1500, hasMore
        // is true; with 9 items, or with next_before missing and read as 0, it is false.
        notificationCenterActivity.hasMore = optJSONArray != null && optJSONArray.length() >= 10 && notificationCenterActivity.pageOffset > 0;
        notificationCenterActivity.loadedFromCache = true;
        notificationCenterActivity.loadedFilters.add(notificationCenterActivity.currentFilter);
        boolean isEmpty = notificationCenterActivity.items.isEmpty();
        // A new ArrayList is stored, so later adds or clears on items do not change the cached
        // list.
        NotificationCenterActivity.imageCache.put(notificationCenterActivity.filterCacheKey(notificationCenterActivity.currentFilter), new ArrayList(notificationCenterActivity.items));
        notificationCenterActivity.renderList();
    }
}
