/*
 * Applies pinch gestures to a crop view by scaling its userScale, then keeping the image in bounds
 * and redrawing.
 */
package app.callbacks;

import android.view.ScaleGestureDetector;

import com.solriro.app.RegisterCropImageView;

public final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
{
    public final RegisterCropImageView view;

    public ZoomScaleListener(final RegisterCropImageView view)
    {
        super();

        this.view = view;
    }

    @Override
    public boolean onScale(final ScaleGestureDetector detector)
    {
        final RegisterCropImageView cropView = view;

        // zoom is kept between 1x and 4x
        cropView.userScale = Math.max(1.00f, Math.min(4.00f, cropView.userScale * detector.getScaleFactor()));

        // Example: scale 3.5 times factor 1.5 gives 5.25, which is stored as 4.
        cropView.clampImagePosition();

        cropView.invalidate();

        return true;
    }
}
