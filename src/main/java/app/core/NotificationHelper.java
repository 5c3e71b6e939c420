/*
 * Posts a high-priority notification that opens HistoryActivity, on a channel created the first
 * time it is needed, and maps transaction type codes to display labels.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import com.solriro.app.HistoryActivity;

public abstract class NotificationHelper {
    /**
     * Comparisons ignore case, so "topup" and "TopUp" both give "Top-up"; null or any unlisted
     * code falls through to "Payment".
     */
    public static String labelForType(String type) {
        if ("ADD_MONEY".equalsIgnoreCase(type)) return "Add Money";
        if ("TOPUP".equalsIgnoreCase(type)) return "Top-up";
        if ("BUNDLE".equalsIgnoreCase(type)) return "Bundle";
        if ("TRANSFER".equalsIgnoreCase(type)) return "Transfer";
        if ("MFS".equalsIgnoreCase(type)) return "Send Money";
        return "Payment";
    }

    public static void showRecoveryNotification(Context context, String requestId, String title, String message, String type) {
        // On API 33 and above, if the runtime grant is missing, the method returns without
        // creating the channel or posting anything.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        String channelId = "zpay_request_recovery";
        // The channel is created only when absent, so the name, description and importance from
        // its first creation stay in place. A null manager skips this step, but posting still goes
        // ahead.
        if (notificationManager != null && notificationManager.getNotificationChannel(channelId) == null) {
            NotificationChannel channel = new NotificationChannel(channelId, "Request confirmations", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Confirmation of requests recovered after a connection interruption");
            notificationManager.createNotificationChannel(channel);
        }

        // CLEAR_TOP combined with SINGLE_TOP delivers the intent to an existing HistoryActivity at
        // the top of the stack instead of stacking a new copy.
        Intent intent = new Intent(context, HistoryActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The "recovery:type:id" hash is both this request code and the notification id, so a
        // repeat for one request replaces its notification. Math.abs leaves Integer.MIN_VALUE
        // negative.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                Math.abs(("recovery:" + type + ":" + requestId).hashCode()),
                intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The styler runs before title, text and style are set, so if it sets any of those same
        // fields, the calls below override them.
        NotificationStyler.apply(builder, context);
        builder.setContentTitle(title);
        builder.setContentText(message);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        // The expanded notification shows the whole message, beyond the single line of content
        // text.
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        // Tapping the notification dismisses it as well as firing the PendingIntent.
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

        // A SecurityException from posting is swallowed, so the caller gets no signal that nothing
        // was shown.
        try {
            NotificationManagerCompat poster = NotificationManagerCompat.from(context);
            poster.notify(Math.abs(("recovery:" + type + ":" + requestId).hashCode()), builder.build());
        } catch (SecurityException ignored) {
        }
    }
}
