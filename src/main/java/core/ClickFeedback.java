package core;

import android.app.Activity;
import android.view.SoundEffectConstants;
import android.view.View;

/**
 * Plays the system click sound on the activity's window, when the window and sound effects are
 * available; otherwise does nothing.
 */
public final class ClickFeedback {

    private ClickFeedback() {
    }

    public static void playClickIfAvailable(Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor != null && decor.isSoundEffectsEnabled()) {
            decor.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }
}
