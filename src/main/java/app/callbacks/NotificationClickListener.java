/*
 * Handles taps on a notification row in NotificationCenterActivity. Mode 0 is the normal tap: in
 * selection mode it toggles the row's id; otherwise it opens a detail view, a support
 * conversation, the profile screen or the history screen, depending on the notification type. Any
 * other mode only toggles selection. Each toggle changes the activity's shared selectedIds set,
 * then redraws the list and the action bar.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import app.core.DialogUi;
import app.core.SupportPush;

import com.solriro.app.HistoryActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ProfileActivity;

import java.util.Locale;

public final class NotificationClickListener implements View.OnClickListener {
    public final int mode;
    public final NotificationCenterActivity activity;
    public final NotificationItem item;

    public NotificationClickListener(NotificationCenterActivity activity, NotificationItem item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
            	NotificationItem notification = item;
                String notificationId = notification.notificationId;
                // In selection mode a tap only adds or removes the id, and nothing is opened or
                // marked read.
                if (activity.selectionMode) {
                    if (activity.selectedIds.contains(notificationId)) {
                        activity.selectedIds.remove(notificationId);
                    } else {
                        activity.selectedIds.add(notificationId);
                    }
                    activity.renderList();
                    activity.updateActionBar();
                    return;
                }
                String type = notification.type;
                // These two types are matched before upper-casing, so only these exact spellings
                // open the detail view, and they skip the read marking below.
                if ("ADMIN_NOTICE".equals(type) || "RINGGIT_RATE_UPDATED".equals(type)) {
                    activity.openDetail(notificationId, notification);
                    return;
                }
                // Every other type is marked opened on the screen and read on the server before
                // being routed.
                activity.markOpened(notification);
                activity.markIdReadRemote(notificationId);
            	String ticketId = notification.ticketId;
                String entityId = notification.entityId;
                // Upper-casing with Locale.US keeps matches such as SUPPORT_REPLY working whatever
                // the device language is.
                type = type.toUpperCase(Locale.US);
                if ("SUPPORT_REPLY".equals(type) || "SUPPORT_CLOSED".equals(type)) {
                    // The ticket id is preferred, and the entity id is the fallback; if both are
                    // empty, an error dialog is shown instead.
                    String conversationId = ticketId;
                    if (conversationId.isEmpty()) {
                        conversationId = entityId;
                    }
                    if (conversationId.isEmpty()) {
                        DialogUi.showErrorDialog(activity, "This support conversation could not be opened.");
                        return;
                    }
                    activity.startActivity(SupportPush.createTicketIntent(activity, conversationId, notification.messageId));
                    return;
                }
                // Any type that starts with ACCOUNT_, and the two security types, all lead to the
                // profile screen.
                if (type.startsWith("ACCOUNT_") || "SECURITY_REVIEW".equals(type) || "LOGIN_ALERT".equals(type)) {
                    activity.startActivity(new Intent(activity, ProfileActivity.class));
                    return;
                }
                // Every type not routed above falls through to history, with the ids it may need
                // passed as extras.
                Intent intent = new Intent(activity, HistoryActivity.class);
                intent.putExtra("notification_type", type);
                intent.putExtra("entity_id", entityId);
                intent.putExtra("transfer_id", notification.transferId);
                intent.putExtra("request_id", notification.requestId);
                // An existing history screen is reused instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(intent);
                return;
            // This mode toggles selection without checking selectionMode, so it works from outside
            // selection mode too.
            default:
                notification = item;
                notificationId = notification.notificationId;
                if (activity.selectedIds.contains(notificationId)) {
                    activity.selectedIds.remove(notificationId);
                } else {
                    activity.selectedIds.add(notificationId);
                }
                activity.renderList();
                activity.updateActionBar();
                return;
        }
    }
}
