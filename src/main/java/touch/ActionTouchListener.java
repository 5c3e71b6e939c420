package touch;

import android.view.MotionEvent;
import android.view.View;

import com.solriro.app.BundleActivity;
import com.solriro.app.TopUpActivity;

/**
 * Touch handling of a hold-to-confirm control; kind picks the screen. Kind 1 is the bundle
 * preview's hold button, kind 2 the top-up preview's.
 */
public final class ActionTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object target;

    public ActionTouchListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Kind 2 is the top-up preview's hold button; the hold itself is timed by the activity.
        if (kind == 2) {
            TopUpActivity topUp = (TopUpActivity) target;
            int topUpAction = event.getActionMasked();
            if (topUpAction == MotionEvent.ACTION_DOWN) {
                topUp.startHold();
            } else if (topUpAction == MotionEvent.ACTION_UP || topUpAction == MotionEvent.ACTION_CANCEL) {
                if (topUpAction == MotionEvent.ACTION_UP) {
                    view.performClick();
                }
                topUp.releaseHold();
            }
            return true;
        }
        // Only the bundle preview (kind 1) uses the rest of this listener.
        if (kind != 1) {
            return false;
        }
        BundleActivity activity = (BundleActivity) target;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activity.startHold();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (action == MotionEvent.ACTION_UP) {
                view.performClick();
            }
            // A completed hold has started the submit; only an early release resets.
            if (!activity.holdCompleted) {
                activity.cancelHoldCallbacks();
            }
        }
        // Every event is consumed, so the scroll view does not take over a hold.
        return true;
    }
}
