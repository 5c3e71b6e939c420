/*
 * Scroll listener that triggers paging. Mode 0 asks the history screen for its next page when a
 * downward scroll reaches the bottom. Any other mode fetches more notifications once the visible
 * bottom is within 220dp of the end of the list and no load is running.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.base.ActivityHost;

import com.solriro.app.HistoryActivity;
import com.solriro.app.NotificationCenterActivity;

import java.util.ArrayList;

public final class ScrollLoadListener implements View.OnScrollChangeListener {

    public final int mode;
    public final ActivityHost host;

    private static final int MODE_HISTORY_PAGINATION = 0;

    public ScrollLoadListener(ActivityHost activity, int mode) {
        this.mode = mode;
        host = activity;
    }

    @Override
    public final void onScrollChange(
            final View scrollView,
            final int scrollX,
            final int scrollY,
            final int oldScrollX,
            final int oldScrollY) {
        switch (mode) {
        case MODE_HISTORY_PAGINATION: {
            HistoryActivity activity = (HistoryActivity) host;
            ArrayList items = HistoryActivity.cachedItems;
            // Load the next page once scrolling down reaches the bottom.
            if (scrollY > oldScrollY && !scrollView.canScrollVertically(1)) {
                activity.appendNextPage();
            }
            break;
        }
        default: {
            NotificationCenterActivity activity = (NotificationCenterActivity) host;
            int content = activity.listContainer.getHeight();
            int scrollHeight = activity.scrollView.getHeight();
            // hasMore, loading and loadingMore stop requests once the list is exhausted or while a
            // fetch is running. Example: content 3000px, scrollY 2000 and viewport 900 leave
            // 100px, which triggers a fetch whenever dp(220) exceeds 100.
            if (activity.hasMore
                    && !activity.loading
                    && !activity.loadingMore
                    && content - (scrollY + scrollHeight) < activity.dp(220)) {
                activity.fetchPage(false, false);
            }
            break;
        }
        }
    }
}
