/*
 * Touch filters for RegisterActivity that act only while step is 9. Mode 0 consumes touches whose
 * raw screen position falls outside scrollView, or every touch when the view or event is missing.
 * Any other mode stops the parent from intercepting the gesture, so the touched view keeps it.
 */
package app.callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.solriro.app.RegisterActivity;

public final class RegisterTouchListener implements View.OnTouchListener {
    public final int mode;
    public final RegisterActivity registerScreen;

    public RegisterTouchListener(RegisterActivity c, int mode) { this.mode = mode; this.registerScreen = c; }

    @Override
    public final boolean onTouch(final View view, final MotionEvent motionEvent) {
        switch (this.mode) {
            case 0: {
                // Outside step 9, returning false leaves the touch to normal handling.
                if (registerScreen.step != 9) {
                    return false;
                }
                // On step 9 only touches inside the scroll view pass through
                if (registerScreen.scrollView == null || motionEvent == null) {
                    return true;
                }
                // getLocationOnScreen gives screen coordinates that match getRawX and getRawY, and
                // the bounds are inclusive. For a view at (0,200) sized 1080x600, a touch at y=500
                // passes and one at y=900 is consumed.
                final int[] array = new int[2];
                registerScreen.scrollView.getLocationOnScreen(array);
                final float rawX = motionEvent.getRawX();
                final float rawY = motionEvent.getRawY();
                final boolean b = rawX >= array[0] && rawX <= array[0] + registerScreen.scrollView.getWidth() && rawY >= array[1] && rawY <= array[1] + registerScreen.scrollView.getHeight();
                return !b;
            }
            default: {
                if (registerScreen.step == 9) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                return false;
            }
        }
    }
}
