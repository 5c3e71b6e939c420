/*
 * Lets the user drag a dialog's layout downward and dismisses the dialog when the drag is released
 * far enough or fast enough; otherwise the layout snaps back. Touch state lives in one-element
 * arrays supplied by the caller: the start raw Y, the start event time and a dragging flag. A down
 * event records the start, move events translate the layout, and up or cancel decides between
 * dismissing and snapping back.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solriro.app.NotificationCenterActivity;

import java.util.LinkedHashMap;

public final class SwipeDismissTouchListener implements View.OnTouchListener {
    public final NotificationCenterActivity activity;
    public final LinearLayout layout;
    public final float[] rawYs;
    public final long[] eventTimes;
    public final boolean[] dragging;
    public final ScrollView scrollView;
    public final Dialog dialog;

    public SwipeDismissTouchListener(NotificationCenterActivity activity, LinearLayout layout, float[] rawYs,
            long[] eventTimes, boolean[] dragging, ScrollView scrollView, Dialog dialog) {
        this.activity = activity;
        this.layout = layout;
        this.rawYs = rawYs;
        this.eventTimes = eventTimes;
        this.dragging = dragging;
        this.scrollView = scrollView;
        this.dialog = dialog;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View v, MotionEvent event) {
        LinkedHashMap linkedHashMap = NotificationCenterActivity.imageCache;
        int actionMasked = event.getActionMasked();
        LinearLayout linearLayout = this.layout;
        float[] fArr = this.rawYs;
        long[] jArr = this.eventTimes;
        boolean[] zArr = this.dragging;
        ScrollView scrollView = this.scrollView;
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            // Stops a running snap-back so the new drag starts from a settled, fully opaque
            // layout.
            linearLayout.animate().cancel();
            linearLayout.setAlpha(1.0f);
            fArr[0] = event.getRawY();
            jArr[0] = event.getEventTime();
            zArr[0] = false;
            // Without a scroll view the down event is consumed; with one it returns false, so the
            // event goes on to normal handling.
            return scrollView == null;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only downward distance counts; moving above the start point clamps to 0.
            float max = Math.max(0.0f, event.getRawY() - fArr[0]);
            // Dragging may only start while the content is scrolled to the top
            int i = 1;
            if (scrollView != null && scrollView.getScrollY() > 0) {
                i = 0;
            }
            // A drag starts only while the scroll view is at its top and the finger has moved more
            // than dp(8). Once dragging, scrolling no longer blocks it.
            if (!zArr[0] && (i == 0 || max <= this.activity.dp(8))) {
                return false;
            }
            // Back at or above the start, the move is not consumed and the translation stays where
            // it last was.
            if (max <= 0.0f) {
                return false;
            }
            zArr[0] = true;
            linearLayout.setTranslationY(max);
            return true;
        }
        if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && zArr[0]) {
            float max2 = Math.max(0.0f, event.getRawY() - fArr[0]);
            // At least 1 ms, so the speed below never divides by zero.
            long max3 = Math.max(1L, event.getEventTime() - jArr[0]);
            // Signed speed in pixels per millisecond; 60 px in 40 ms gives 1.5, which dismisses
            // even when under dp(72).
            float rawY = (event.getRawY() - fArr[0]) / max3;
            // Dismiss when dragged far enough or flung fast enough, otherwise snap back
            if (max2 > this.activity.dp(72) || rawY > 1.05f) {
                // Slides the layout down by its own height over 140 ms and dismisses the dialog
                // when the animation ends.
                linearLayout.animate().translationY(linearLayout.getHeight()).alpha(0.7f).setDuration(140L).withEndAction(this.dialog::dismiss).start();
            } else {
                linearLayout.animate().translationY(0.0f).alpha(1.0f).setDuration(140L).start();
            }
            zArr[0] = false;
            return true;
        }
        // Other actions, and an up or cancel with no drag in progress, are left unconsumed.
        return false;
    }
}
