package app.callbacks;

import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Pinch zoom of the screenshot preview (mode 0). The scale lives in a one-element array shared
 * with DoubleTapZoomListener and ScreenshotTouchListener, so all three see the same zoom.
 */
public final class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final ImageView imageView;
    public final float[] scale;

    public PinchZoomListener(int mode, ImageView imageView, float[] scale) {
        this.mode = mode;
        this.imageView = imageView;
        this.scale = scale;
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        // Zoom is kept between 1x and 4x, like the crop view's ZoomScaleListener.
        this.scale[0] = Math.max(1.0f, Math.min(4.0f, this.scale[0] * detector.getScaleFactor()));
        this.imageView.setScaleX(this.scale[0]);
        this.imageView.setScaleY(this.scale[0]);
        // Back at 1x the image is re-centred, so no pan offset is left over.
        if (this.scale[0] <= 1.01f) {
            this.imageView.setTranslationX(0f);
            this.imageView.setTranslationY(0f);
        }
        return true;
    }
}
