/*
 * Posts high-priority admin notices and offers small string helpers. showAdminNotice first ensures
 * the notice channel exists and that notification permission is held. It then builds an activity
 * intent and a dismiss broadcast that share one request code derived from the notice id, and posts
 * under that same code. As a result, re-posting the same notice replaces the earlier notification
 * and refreshes both pending intents. A null image gives a text-style notice, and a bitmap gives a
 * picture-style notice.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.solriro.app.AdminNoticeDismissReceiver;
import com.solriro.app.NotificationCenterActivity;

import java.util.Locale;

public abstract class NotificationHelper2 {

    /**
     * Channel id shared by channel creation and the notification builder. Both must use the same
     * value for notices to land in this channel.
     */
    public static final String CHANNEL_ID = "zpay_admin_notices";

    public static void createNoticeChannel(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Returns early when no manager is available or the channel already exists, so repeated
        // calls create the channel only once.
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Notices",
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Important Northwind notices");
        manager.createNotificationChannel(channel);
    }

    /**
     * Trims each value and returns the first one that is not empty, treating null as empty. For
     * example, ("  ", null, " a ") gives "a". It returns "" when nothing qualifies or no values
     * are passed.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            String clean = trimOrEmpty(value);
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }

    /**
     * Null becomes "", then the value is trimmed and uppercased with Locale.ROOT. It matches 15
     * codes: five payment kinds, each with a PROCESSING, SUCCESS or FAILED suffix. For example, "
     * topup_success " matches.
     */
    public static boolean isPaymentStatus(String status) {
        String clean = trimOrEmpty(status).toUpperCase(Locale.ROOT);

        return clean.equals("BKASH_PROCESSING")
                || clean.equals("BKASH_SUCCESS")
                || clean.equals("BKASH_FAILED")

                || clean.equals("NAGAD_PROCESSING")
                || clean.equals("NAGAD_SUCCESS")
                || clean.equals("NAGAD_FAILED")

                || clean.equals("ADD_MONEY_PROCESSING")
                || clean.equals("ADD_MONEY_SUCCESS")
                || clean.equals("ADD_MONEY_FAILED")

                || clean.equals("TOPUP_PROCESSING")
                || clean.equals("TOPUP_SUCCESS")
                || clean.equals("TOPUP_FAILED")

                || clean.equals("BUNDLE_PROCESSING")
                || clean.equals("BUNDLE_SUCCESS")
                || clean.equals("BUNDLE_FAILED");
    }

    /**
     * Normalises null to "" so that callers can trim and test emptiness without null checks.
     */
    public static String trimOrEmpty(String value) {
        return value == null ? "" : value.trim();
    }

    public static void showAdminNotice(
        Context context,
        String notificationId,
        String noticeId,
        String title,
        String message,
        Bitmap image,
        boolean onlyAlertOnce
    ) {

    // The emptiness check uses the untrimmed id, so a blank id such as " " passes, while a null id
    // throws NullPointerException.
    if (noticeId.isEmpty()) return;

    createNoticeChannel(context);

    // On API 33 and above, the method returns without posting unless POST_NOTIFICATIONS is
    // granted.
    if (android.os.Build.VERSION.SDK_INT >= 33) {
        boolean permissionGranted =
                context.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) return;
    }

    Intent intent = new Intent(context, NotificationCenterActivity.class);
    intent.putExtra("notification_id", notificationId);
    intent.putExtra("notification_type", "ADMIN_NOTICE");
    intent.putExtra("type", "ADMIN_NOTICE");
    intent.putExtra("notification_title", title);
    intent.putExtra("notification_body", message);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

    // The same notice id always yields the same code, which serves as both the PendingIntent
    // request code and the notification id. For that reason, a repeat of a notice replaces the old
    // one, and FLAG_UPDATE_CURRENT swaps in the new extras.
    int requestCode = Math.abs(("notice:" + trimOrEmpty(noticeId)).hashCode());

    PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Intent deleteIntent = new Intent(context, AdminNoticeDismissReceiver.class);
    deleteIntent.putExtra("notification_id", notificationId);

    // Reusing requestCode here does not clash with the content intent, because activity and
    // broadcast PendingIntents are distinct even when their codes match.
    PendingIntent deletePendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(context, CHANNEL_ID);
    // The styler runs before the fields below are set, so these later setter calls take precedence
    // for any setting both touch.
    NotificationStyler.apply(builder, context);
    builder.setContentTitle(title);
    builder.setContentText(message);
    // Auto cancel, and only alert once when asked
    builder.setAutoCancel(true);
    builder.setOnlyAlertOnce(onlyAlertOnce);
    builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    builder.setContentIntent(pendingIntent);
    builder.setDeleteIntent(deletePendingIntent);

    // A null image selects the text style; otherwise the bitmap is the big picture, and the
    // large icon is hidden while the notice is expanded.
    if (image == null) {
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
        textStyle.setBigContentTitle(title);
        textStyle.bigText(message);
        builder.setStyle(textStyle);
    } else {
        NotificationCompat.BigPictureStyle pictureStyle = new NotificationCompat.BigPictureStyle();
        pictureStyle.setBigContentTitle(title);
        pictureStyle.bigPicture(image);
        pictureStyle.bigLargeIcon((Bitmap) null);
        pictureStyle.setSummaryText(message);
        builder.setStyle(pictureStyle);
    }

    // A SecurityException from posting is swallowed, so the call fails silently rather than
    // crashing the caller.
    try {
        NotificationManagerCompat.from(context).notify(requestCode, builder.build());
    } catch (SecurityException ignored) {
    }
}
}
