/*
 * Converts a platform BackEvent into an r2.b_2 value by copying its swipe edge, progress and touch
 * coordinates, with the frame time set to 0 on API levels below 36.
 */
package app.core;

import android.os.Build;
import android.window.BackEvent;

public abstract class BackEventCompatHelper {
    public static final r2.b_2 toBackEventCompat(BackEvent backEvent) {
        // The frame time is only available from API 36 on.
        long frameTimeMillis =
                Build.VERSION.SDK_INT >= 36
                        ? backEvent.getFrameTimeMillis()
                        : 0L;
        return new r2.b_2(
                backEvent.getSwipeEdge(),
                backEvent.getProgress(),
                backEvent.getTouchX(),
                backEvent.getTouchY(),
                frameTimeMillis
        );
    }

}
