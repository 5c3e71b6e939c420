/*
 * Robolectric tests for the notification inbox and for admin-notice pushes. Each test signs a
 * seeded user in, opens the inbox and waits for its loading flag, then checks the items list, the
 * unread count and the tab label against the backend's seeded notifications; texts and findImage
 * walk view trees, and item finds a loaded notification by id. The last test sends a push through
 * PushServer, reads what was posted from the shadow NotificationManager, and runs the image worker
 * again through WorkManager.
 */
package com.solriro.app;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.NotificationCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.callbacks.NotificationItem;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import stubs.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    static NotificationCenterActivity openInbox() throws InterruptedException {
        NotificationCenterActivity inbox = Robolectric.buildActivity(NotificationCenterActivity.class).setup().get();
        // Only the first load is awaited here; a filter change needs its own wait.
        TestBackend.waitUntil(() -> !inbox.loading);
        return inbox;
    }

    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        // Builds one string from the view tree through LoginActivityTest.collect, so many rows can
        // be checked at once with contains.
        LoginActivityTest.collect(view, out);
        return out.toString();
    }

    static NotificationItem item(NotificationCenterActivity inbox, String id) {
        // Linear search over the loaded items; null when the id is not in the current filter's
        // list, which is how the unread filter's exclusions are asserted.
        for (NotificationItem item : inbox.items) if (item.notificationId.equals(id)) return item;
        return null;
    }

    @Test
    public void listShowsSeededNotificationsUnreadFilterAndNoticeImage() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        NotificationCenterActivity inbox = openInbox();
        String shown = texts(inbox.listContainer);
        assertTrue(shown.contains("Welcome to your wallet."));
        assertTrue(shown.contains("Turn on fingerprint login in Profile."));
        // Seeded as already read, so it must drop out under the Unread filter below.
        assertTrue(item(inbox, "ntf_000002").read);
        int unread = inbox.unreadCount;
        // A lower bound only; the exact count is read from the screen and then used for the tab
        // label and the later drop by one.
        assertTrue(unread >= 2);
        assertEquals("Unread (" + unread + ")", inbox.unreadTab.getText().toString());

        inbox.unreadTab.performClick();
        // The tab click reloads, so the wait needs both the filter switched and the load done, or
        // items could still hold the earlier list.
        TestBackend.waitUntil(() -> !inbox.loading && "UNREAD".equals(inbox.currentFilter));
        assertTrue(item(inbox, "ntf_000002") == null);
        assertTrue(item(inbox, "ntf_000001") != null);
        for (NotificationItem item : inbox.items) assertFalse(item.read);

        // The admin notice opens in the sheet with its served image, and counts as read.
        NotificationItem notice = item(inbox, "ntf_admin_0001");
        assertTrue(notice.hasImage);
        ViewGroup rows = inbox.listContainer;
        // Rows sit in the same order as items, so the notice's index in items picks its row view.
        rows.getChildAt(inbox.items.indexOf(notice)).performClick();
        assertTrue(inbox.detailDialog.isShowing());
        assertTrue(LoginActivityTest.dialogText().contains("Top-up and bundles are available 24/7."));
        // The image arrives after the sheet opens, so the wait scans the sheet for an ImageView
        // that holds a drawable.
        TestBackend.waitUntil(() -> findImage(inbox.detailDialog.getWindow().getDecorView()));
        // The notice counts as read once its pending read ids have been sent and the set is empty.
        TestBackend.waitUntil(() -> inbox.pendingReadIds.isEmpty());
        assertTrue(notice.read);
        // Exactly one fewer, since only the notice changed.
        assertEquals(unread - 1, inbox.unreadCount);
    }

    static boolean findImage(View view) {
        if (view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() != null) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (findImage(((ViewGroup) view).getChildAt(i))) return true;
        }
        return false;
    }

    @Test
    public void bulkMarkReadLowersTheUnreadCount() throws Exception {
        LoginActivityTest.signIn("0123456789", "secret123", "4321");
        NotificationCenterActivity inbox = openInbox();
        // At least three unread, so the bulk action has something to change.
        assertTrue(inbox.unreadCount >= 3);
        inbox.selectButton.performClick();
        inbox.selectAllButton.performClick();
        // Select all takes every loaded item, so the selection matches the list size.
        assertEquals(inbox.items.size(), inbox.selectedIds.size());
        inbox.markReadButton.performClick();
        // Once forceFilter clears, selection mode has ended and every item must read as read.
        TestBackend.waitUntil(() -> !inbox.forceFilter);
        assertFalse(inbox.selectionMode);
        for (NotificationItem item : inbox.items) assertTrue(item.read);
        assertEquals(0, inbox.unreadCount);
        // With nothing unread the tab drops its count.
        assertEquals("Unread", inbox.unreadTab.getText().toString());

        // The server kept it: a fresh screen counts no unread notifications either.
        NotificationCenterActivity again = openInbox();
        assertEquals(0, again.unreadCount);
    }

    @Test
    public void noticePushPostsTheServedImageAndADismissedNoticeStaysAway() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        Application app = ApplicationProvider.getApplicationContext();
        // Granted so posting is allowed on platform levels that need POST_NOTIFICATIONS.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);

        // The push shows the text at once; AdminNoticeImageWorker then replaces it with the image.
        PushServer.send(SupportFirebaseMessagingService.class, Map.of("type", "ADMIN_NOTICE",
                "notification_id", "ntf_admin_0001", "title", "Service notice", "body", "Available 24/7.", "has_image", "1"));
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Read right after send with no wait: exactly one notification is posted, and it already
        // carries the picture.
        assertEquals(1, shown.size());
        Notification notice = shown.get(0);
        assertEquals("Service notice", notice.extras.getString(NotificationCompat.EXTRA_TITLE));
        assertTrue(notice.extras.get(NotificationCompat.EXTRA_PICTURE) != null);

        // Swiping it away reaches AdminNoticeDismissReceiver; a later run of the worker posts nothing.
        notice.deleteIntent.send();
        TestBackend.waitUntil(() -> shadowOf(manager).getAllNotifications().isEmpty());
        OneTimeWorkRequest again = new OneTimeWorkRequest.Builder(AdminNoticeImageWorker.class)
                .setInputData(new Data.Builder().putString("notification_id", "ntf_admin_0001").build()).build();
        // REPLACE under a name unique to this notification id lets this run start even if work
        // with that name was already recorded.
        WorkManager.getInstance(app).enqueueUniqueWork("zpay-admin-notice-image:ntf_admin_0001", ExistingWorkPolicy.REPLACE, again);
        // SUCCEEDED while nothing is posted shows the worker ends normally and skips a dismissed
        // notice rather than failing.
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(again.getId()).get().getState());
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }
}
