package app.core;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.solriro.app.R;

/**
 * Gives every notification the app posts the same look: the app's small icon and its green
 * accent colour.
 */
public abstract class NotificationStyler {
    public static NotificationCompat.Builder apply(NotificationCompat.Builder builder, Context context) {
        builder.setSmallIcon(R.drawable.zpay_icon);
        // The colour tints the small icon and the app name in the shade (API 21+).
        builder.setColor(ContextCompat.getColor(context, R.color.zpay_green));
        return builder;
    }
}
