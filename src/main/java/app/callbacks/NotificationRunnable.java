/*
 * A Runnable doing one of two actions on the notification center activity: mode 0 scrolls its
 * scroll view, and any other mode applies an unread count.
 */
package app.callbacks;

import com.solriro.app.NotificationCenterActivity;

public final class NotificationRunnable implements Runnable {

    // Selects which action run performs.
    public final int mode;

    public final NotificationCenterActivity activity;
    /**
     * Holds the vertical scroll offset in mode 0 and the unread count in every other mode.
     */
    public final int position;

    public NotificationRunnable(NotificationCenterActivity activity, int position, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.position = position;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                activity.scrollView.scrollTo(0, position);
                break;
            }
            default: {
                int count = position;
                NotificationCenterActivity activity = this.activity;
                // The count is stored on the activity first, then the unread tabs are refreshed.
                activity.unreadCount = count;
                activity.updateUnreadTabs();
                break;
            }
        }
    }
}
