/*
 * Toggles an image between normal size and a 2.2x zoom on double tap, keeping the current scale in
 * a one-element array shared with whoever created the listener, and turns single taps into clicks
 * on the image.
 */
package app.callbacks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

public final class DoubleTapZoomListener extends GestureDetector.SimpleOnGestureListener {
    public final int mode;
    public final ImageView imageView;
    public final float[] scale;

    public DoubleTapZoomListener(int mode, ImageView imageView, float[] scale) {
        this.mode = mode;
        this.imageView = imageView;
        this.scale = scale;
    }

    public final boolean onDoubleTap(MotionEvent motionEvent) {
        float[] scale = this.scale;
        float f = scale[0];
        ImageView imageView = this.imageView;
        // Scales above 1.01 count as zoomed, so a stored 1.0 zooms in while 2.2 or any other
        // larger value resets.
        if (f > 1.01f) {
            scale[0] = 1.0f;
            // Resetting also clears translation; zooming in keeps whatever translation the view
            // already has.
            imageView.animate().scaleX(1.0f).scaleY(1.0f).translationX(0.0f).translationY(0.0f).setDuration(120).start();
        } else {
            scale[0] = 2.2f;
            imageView.animate().scaleX(scale[0]).scaleY(scale[0]).setDuration(120).start();
        }
        return true;
    }

    public final boolean onSingleTapUp(MotionEvent motionEvent) {
        return this.imageView.performClick();
    }
}
