/*
 * Finishes the crop screen. Mode 0 cuts the visible crop rectangle out of the source bitmap, saves
 * it through the activity and returns its URI in the "output_uri" extra with RESULT_OK. Any other
 * mode, a missing bitmap, an empty rectangle or a failed save returns RESULT_CANCELED, and every
 * path finishes the activity.
 */
package app.callbacks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;

import com.solriro.app.RegisterCropActivity;
import com.solriro.app.RegisterCropImageView;

import java.io.IOException;

public final class CropClickListener implements View.OnClickListener {

    public final int mode;
    public final RegisterCropActivity activity;

    private static final int MODE_CROP_SAVE = 0;

    public CropClickListener(RegisterCropActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case MODE_CROP_SAVE: {
            RegisterCropImageView cropView = activity.cropView;
            RectF cropRect = cropView.cropRect;
            Bitmap cropped;
            if (cropView.sourceBitmap != null && !cropRect.isEmpty()) {
                // Map the on-screen crop rectangle back into bitmap coordinates.
                Matrix inverse = new Matrix();
                // The view's image matrix maps bitmap pixels to the screen, so its inverse takes
                // the on-screen rectangle back to bitmap pixels.
                cropView.updateImageMatrix().invert(inverse);
                RectF bounds = new RectF(cropRect);
                inverse.mapRect(bounds);
                // Clamping to the bitmap and then rounding keeps createBitmap inside the source;
                // for example, on a 1000x800 bitmap, mapped bounds (-5.4, 10.6, 400.2, 900) become
                // left 0, top 11, right 400 and bottom 800, a 400x789 crop.
                bounds.intersect(new RectF(0.0F, 0.0F, cropView.sourceBitmap.getWidth(), cropView.sourceBitmap.getHeight()));
                int left = Math.max(0, Math.round(bounds.left));
                int top = Math.max(0, Math.round(bounds.top));
                int right = Math.min(cropView.sourceBitmap.getWidth(), Math.round(bounds.right));
                int bottom = Math.min(cropView.sourceBitmap.getHeight(), Math.round(bounds.bottom));
                // At least one pixel each way, since createBitmap rejects a zero width or height.
                int width = Math.max(1, right - left);
                int height = Math.max(1, bottom - top);
                cropped = Bitmap.createBitmap(cropView.sourceBitmap, left, top, width, height);
            } else {
                cropped = null;
            }
            if (cropped == null) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
                return;
            }
            try {
                Uri output = activity.saveCropToCache(cropped);
                Intent data = new Intent();
                data.putExtra("output_uri", output.toString());
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } catch (IOException exception) {
                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } finally {
                // Once saving has been attempted, the cropped bitmap is recycled on both outcomes
                // unless it is already recycled.
                if (!cropped.isRecycled()) {
                    cropped.recycle();
                }
            }
            break;
        }
        default: {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
            break;
        }
        }
    }
}
