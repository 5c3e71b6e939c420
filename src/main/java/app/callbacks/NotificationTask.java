/*
 * When run, performs a follow-up action on the notification screen: kind chooses between opening
 * the launch item, undoing a failed mark-as-read and undoing a failed delete. Kinds come in pairs
 * with identical bodies (0 and 1, 2 and 3, 4 and 5), and any value above 5 behaves like 5.
 */
package app.callbacks;

import com.solriro.app.NotificationCenterActivity;

import app.core.DialogUi;

import java.util.LinkedHashMap;

public final class NotificationTask implements Runnable
{
    public final NotificationCenterActivity activity;

    public final int kind;

    public NotificationTask(final NotificationCenterActivity activity, final int kind)
    {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run()
    {
        final int mode = kind;

        NotificationCenterActivity screen = activity;

        switch(mode)
        {
            case 0:
            {
                // The launch id and item are read from the screen when the task runs, not when it
                // was built.
                screen.openLaunchItem(screen.launchNotificationId, screen.launchItem);

                return;
            }

            case 1:
            {
                screen.openLaunchItem(screen.launchNotificationId, screen.launchItem);

                return;
            }

            case 2:
            {
                final LinkedHashMap simpleCache5 = NotificationCenterActivity.imageCache;

                // forceFilter is reset before updateActionBar so the bar is redrawn without it,
                // and only then is the error shown.
                screen.forceFilter = false;

                screen.updateActionBar();

                DialogUi.showErrorDialog(screen, "Unable to mark notifications as read. Please try again.");

                return;
            }

            case 3:
            {
                final LinkedHashMap simpleCache4 = NotificationCenterActivity.imageCache;

                screen.forceFilter = false;

                screen.updateActionBar();

                DialogUi.showErrorDialog(screen, "Unable to mark notifications as read. Please try again.");

                return;
            }

            case 4:
            {
                final LinkedHashMap simpleCache3 = NotificationCenterActivity.imageCache;

                // The pending dialog is closed first; the bar is drawn in pageMode 5, the error
                // dialog is shown, then the bar is drawn again in pageMode 1, leaving the screen
                // in mode 1.
                activity.dismissPendingDialog();

                screen.pageMode = 5;

                screen.updateActionBar();

                DialogUi.showErrorDialog(screen, "Unable to delete notifications. Please try again.");

                screen.pageMode = 1;

                screen.updateActionBar();

                return;
            }

            case 5: default:
            {
                final LinkedHashMap simpleCache2 = NotificationCenterActivity.imageCache;

                activity.dismissPendingDialog();

                screen.pageMode = 5;

                screen.updateActionBar();

                DialogUi.showErrorDialog(screen, "Unable to delete notifications. Please try again.");

                screen.pageMode = 1;

                screen.updateActionBar();

                return;
            }
        }
    }
}
