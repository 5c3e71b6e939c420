/*
 * Watches scrolling on the contact-us screen. In state 5, with the new-message chip present,
 * scrolling near the bottom clears the banner. In state 6, it loads a larger page of tickets once
 * the end of the content comes within dp(180) of the visible bottom.
 */
package app.callbacks;

import android.view.ViewTreeObserver;

import com.solriro.app.ContactUsActivity;

public final class ScrollLoadListener2 implements ViewTreeObserver.OnScrollChangedListener {
    public final ContactUsActivity activity;

    public ScrollLoadListener2(ContactUsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onScrollChanged() {
        if (activity.screenState == 5 && activity.newMessageChip != null &&
                activity.isNearBottom()) {
            activity.clearBanner();
            return;
        }
        // The guard also returns when a load or refresh is in flight, when no more pages exist, or
        // when the scroll view has no child to measure.
        if (activity.screenState != 6 || activity.loadingMoreTickets ||
                activity.refreshInFlight || !activity.canLoadMore ||
                activity.bodyScroll.getChildCount() == 0) {
            return;
        }
        int bottom = activity.bodyScroll.getChildAt(0).getBottom();
        int visibleBottom = activity.bodyScroll.getScrollY() + activity.bodyScroll.getHeight();
        // Example: content bottom 2000, scrollY 1400 and height 500 give a distance of 100, which
        // triggers a load whenever dp(180) is at least 100.
        int distanceToBottom = bottom - visibleBottom;
        if (distanceToBottom > activity.dp(180) || activity.refreshInFlight ||
                activity.loadingMoreTickets || !activity.canLoadMore) {
            return;
        }
        // The flag is set before any other work, so later scroll callbacks return early until it
        // is cleared. The page grows by 20, the fetch timestamp is zeroed and the scroll position
        // is saved before the list is refreshed.
        activity.loadingMoreTickets = true;
        activity.pageSize += 20;
        ContactUsActivity.lastTicketFetchMillis = 0L;
        activity.ticketsScrollTarget = activity.bodyScroll == null ? -1 : activity.bodyScroll.getScrollY();
        activity.showTicketList();
        activity.refreshTickets();
    }
}
