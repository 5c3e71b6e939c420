package app.callbacks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.solriro.app.ContactUsActivity;

/**
 * Touch handling of the screenshot preview: both detectors see every event, a zoomed image pans
 * with the finger, and an unzoomed horizontal swipe pages to the previous or next screenshot.
 */
public final class ScreenshotTouchListener implements View.OnTouchListener {
    public final ContactUsActivity activity;
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector tapDetector;
    public final float[] lastX;
    public final float[] lastY;
    /** Pan offset of the image while zoomed. */
    public final float[] translateX;
    public final float[] translateY;
    public final float[] scale;
    public final ImageView imageView;
    /** Where the current gesture started; only used for the swipe distance. */
    public float downX;
    public float downY;
    /** Stepper of mode 0 (previous page) and of mode 1 (next page). */
    public final Runnable previousPage;
    public final Runnable nextPage;

    public ScreenshotTouchListener(ContactUsActivity activity, ScaleGestureDetector scaleDetector, GestureDetector tapDetector,
                                   float[] lastX, float[] lastY, float[] translateX, float[] translateY, float[] scale,
                                   ImageView imageView, Runnable previousPage, Runnable nextPage) {
        this.activity = activity;
        this.scaleDetector = scaleDetector;
        this.tapDetector = tapDetector;
        this.lastX = lastX;
        this.lastY = lastY;
        this.translateX = translateX;
        this.translateY = translateY;
        this.scale = scale;
        this.imageView = imageView;
        this.previousPage = previousPage;
        this.nextPage = nextPage;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        this.tapDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.lastX[0] = event.getRawX();
                this.lastY[0] = event.getRawY();
                this.downX = event.getRawX();
                this.downY = event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Panning only while zoomed and not pinching; each move adds the change since the
                // last event.
                if (this.scale[0] > 1.01f && !this.scaleDetector.isInProgress()) {
                    this.translateX[0] += event.getRawX() - this.lastX[0];
                    this.translateY[0] += event.getRawY() - this.lastY[0];
                    this.imageView.setTranslationX(this.translateX[0]);
                    this.imageView.setTranslationY(this.translateY[0]);
                }
                this.lastX[0] = event.getRawX();
                this.lastY[0] = event.getRawY();
                return true;
            case MotionEvent.ACTION_UP: {
                float dx = event.getRawX() - this.downX;
                float dy = event.getRawY() - this.downY;
                // A page swipe needs an unzoomed image, 64dp of mostly horizontal travel and no
                // pinch; a right swipe goes back, a left swipe forward.
                if (this.scale[0] <= 1.01f && !this.scaleDetector.isInProgress()
                        && Math.abs(dx) > this.activity.dp(64) && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                    (dx > 0 ? this.previousPage : this.nextPage).run();
                }
                // Zoom reset by a double tap or pinch also drops the stored pan.
                if (this.scale[0] <= 1.01f) {
                    this.translateX[0] = 0f;
                    this.translateY[0] = 0f;
                }
                return true;
            }
            default:
                return true;
        }
    }
}
