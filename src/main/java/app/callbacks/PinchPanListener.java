/*
 * Pans a zoomed image by dragging and forwards every touch event to a scale detector and a gesture
 * detector first. The last touch point is kept in one-element arrays. The zoom level is read from
 * zoom[0], which this listener never writes, so it reflects whatever the caller's detectors store
 * there.
 */
package app.callbacks;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public final class PinchPanListener implements View.OnTouchListener {
    public final ScaleGestureDetector scaleDetector;
    public final GestureDetector gestureDetector;
    public final float[] startXs;
    public final float[] startYs;
    public final float[] zoom;
    public final ImageView imageView;

    public PinchPanListener(ScaleGestureDetector scaleDetector,
                     GestureDetector gestureDetector,
                     float[] startXs,
                     float[] startYs,
                     float[] zoom,
                     ImageView imageView) {
        this.scaleDetector = scaleDetector;
        this.gestureDetector = gestureDetector;
        this.startXs = startXs;
        this.startYs = startYs;
        this.zoom = zoom;
        this.imageView = imageView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            startXs[0] = event.getX();
            startYs[0] = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            // When a pointer lifts, the reference point moves to a remaining pointer (index 1 if
            // index 0 lifted, else index 0), so the next move does not jump by the gap between
            // fingers.
            int keep = event.getActionIndex() == 0 ? 1 : 0;
            startXs[0] = event.getX(keep);
            startYs[0] = event.getY(keep);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Panning happens only above zoom 1.01 and never mid-pinch. The reference is updated
            // on every move, so each move adds only its own delta: moves from x=100 to 110 to 115
            // shift the image by 10, then 5.
            if (zoom[0] > 1.01f && !scaleDetector.isInProgress()) {
                float dx = event.getX() - startXs[0];
                float dy = event.getY() - startYs[0];
                imageView.setTranslationX(imageView.getTranslationX() + dx);
                imageView.setTranslationY(imageView.getTranslationY() + dy);
            }
            startXs[0] = event.getX();
            startYs[0] = event.getY();
        }
        // Always returns true so the view keeps receiving the rest of the gesture.
        return true;
    }
}
