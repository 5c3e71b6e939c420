/*
 * Shows a picture chosen by URI behind a fixed crop frame and lets the user pan and zoom it.
 * setImageUri decodes a downsampled, EXIF-rotated bitmap. computeCropRect sizes the centred frame
 * from the view size and crop mode, and fitImageToCrop picks a scale that covers the frame and
 * centres the image. clampImagePosition then bounds the position. updateImageMatrix turns
 * baseScale, userScale, imageLeft and imageTop into the drawing matrix, and onTouchEvent follows
 * each pan step with clampImagePosition and invalidate.
 */
package com.solriro.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import androidx.exifinterface.media.ExifInterface;

import app.callbacks.ZoomScaleListener;

public class RegisterCropImageView extends View {

    /**
     * Decoded, rotated picture, null until setImageUri succeeds; while it is null, fitImageToCrop,
     * clampImagePosition and onDraw skip the image.
     */
    public Bitmap sourceBitmap;
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Matrix imageMatrix = new Matrix();
    public final RectF cropRect = new RectF();

    /**
     * One of DOCUMENT, PROFILE or SELFIE, as setCropMode enforces; it picks the frame's aspect and
     * size in computeCropRect and the oval or rounded border in onDraw.
     */
    public String cropMode = "DOCUMENT";

    /**
     * Smallest scale at which the bitmap covers cropRect, set by fitImageToCrop; the drawn scale
     * is baseScale times userScale.
     */
    public float baseScale = 1f;
    /**
     * Zoom factor relative to baseScale; fitImageToCrop resets it to 1 whenever the image, the
     * view size or the mode changes.
     */
    public float userScale = 1f;
    /**
     * View-space position of the scaled bitmap's top-left corner, moved by drags and bounded by
     * clampImagePosition.
     */
    public float imageLeft;
    public float imageTop;

    /**
     * Receives every touch event before the pan logic so pinch gestures are recognised; its
     * listener is given this view.
     */
    public final ScaleGestureDetector scaleDetector;
    public float lastTouchX;
    public float lastTouchY;
    public boolean dragging;

    public RegisterCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(Color.argb(150, 0, 8, 24));
        borderPaint.setColor(Color.parseColor("#32E686"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dpToPx(2));
        scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener(this));
    }

    /**
     * Unknown or null modes fall back to DOCUMENT. Before layout the width and height are 0, so
     * the rect is emptied and fitImageToCrop only invalidates; onSizeChanged redoes both once a
     * size exists. Changing mode also discards the user's zoom and pan.
     */
    public void setCropMode(String mode) {
        if ("PROFILE".equals(mode) || "SELFIE".equals(mode)) {
            cropMode = mode;
        } else {
            cropMode = "DOCUMENT";
        }
        computeCropRect(getWidth(), getHeight());
        fitImageToCrop();
    }

    public void setImageUri(Uri uri) throws IOException {
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) throw new IOException("Image not readable");
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(input, null, opts);
        }

        BitmapFactory.Options decodeOpts = new BitmapFactory.Options();
        decodeOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream boundsInput = getContext().getContentResolver().openInputStream(uri)) {
            if (boundsInput == null) throw new IOException("Image not readable");
            BitmapFactory.decodeStream(boundsInput, null, bounds);
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        // Downsample by powers of two until the longest side fits within 2048 px.
        int sample = 1;
        // Integer division: a 4000 px side gives 4000 > 2048, so sample becomes 2 and 4000/2 =
        // 2000 stops the loop; a 5000 px side needs 4 (2500, then 1250).
        while (longest / sample > 2048) {
            sample *= 2;
        }
        decodeOpts.inSampleSize = Math.max(1, sample);
        // Each decode opens a fresh stream because a decode consumes the stream it reads.
        try (InputStream decodeInput = getContext().getContentResolver().openInputStream(uri)) {
            if (decodeInput == null) throw new IOException("Image not readable");
            Bitmap bitmap = BitmapFactory.decodeStream(decodeInput, null, decodeOpts);
            if (bitmap == null) {
                throw new IOException("Image decode failed");
            }
            // Rotate based on EXIF so the preview matches what the user sees.
            sourceBitmap = applyExifRotation(uri, bitmap);
        }
        // Refits after each new picture, which resets zoom and pan.
        fitImageToCrop();
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The frame and the fit both depend on the view size, so both are redone on every size
        // change.
        computeCropRect(w, h);
        fitImageToCrop();
    }

    /**
     * Centres the largest frame of the mode's aspect (width / height) that fits inside the mode's
     * share of the view. For a 1080x1920 view in DOCUMENT mode, width 950.4 gives height
     * 950.4/1.52 = 625.26, which is below 0.74*1920 = 1420.8, so the frame is 950.4x625.26 at left
     * 64.8, top 647.37.
     */
    public final void computeCropRect(int w, int h) {
        if (w <= 0 || h <= 0) {
            cropRect.setEmpty();
            return;
        }
        float aspect;
        float maxWidth;
        float maxHeight;
        if ("PROFILE".equals(cropMode)) {
            aspect = 1f;
            maxWidth = w * 0.72f;
            maxHeight = h * 0.72f;
        } else if ("SELFIE".equals(cropMode)) {
            aspect = 0.78f;
            maxWidth = w * 0.68f;
            maxHeight = h * 0.82f;
        } else {
            aspect = 1.52f;
            maxWidth = w * 0.88f;
            maxHeight = h * 0.74f;
        }
        float cropWidth = maxWidth;
        float cropHeight = cropWidth / aspect;
        // The height becomes the limit only when the width-limited height is too tall, and the
        // width is then derived from it, so both limits hold.
        if (cropHeight > maxHeight) {
            cropHeight = maxHeight;
            cropWidth = cropHeight * aspect;
        }
        float left = (w - cropWidth) / 2f;
        float top = (h - cropHeight) / 2f;
        cropRect.set(left, top, left + cropWidth, top + cropHeight);
    }

    public final void fitImageToCrop() {
        if (sourceBitmap == null || getWidth() <= 0 || getHeight() <= 0 || cropRect.isEmpty()) {
            invalidate();
            return;
        }
        // Taking the larger ratio makes the image cover the frame in both directions. A 2000x1000
        // bitmap on a 950.4x625.26 frame gives max(0.475, 0.625) = 0.625 and draws at
        // 1250.5x625.26: the height matches exactly and the width overflows.
        baseScale = Math.max(cropRect.width() / sourceBitmap.getWidth(), cropRect.height() / sourceBitmap.getHeight());
        userScale = 1f;
        imageLeft = cropRect.centerX() - (sourceBitmap.getWidth() * baseScale) / 2f;
        imageTop = cropRect.centerY() - (sourceBitmap.getHeight() * baseScale) / 2f;
        clampImagePosition();
        invalidate();
    }

    /**
     * Each axis is handled separately. An image no wider (or no taller) than the frame is centred
     * on it; otherwise its position is limited so neither of its edges moves inside the frame.
     */
    public final void clampImagePosition() {
        if (sourceBitmap == null || cropRect.isEmpty()) return;
        float scale = baseScale * userScale;
        float scaledW = sourceBitmap.getWidth() * scale;
        float scaledH = sourceBitmap.getHeight() * scale;

        if (scaledW <= cropRect.width()) {
            imageLeft = cropRect.centerX() - scaledW / 2f;
        } else {
            // With the frame running from 64.8 to 1015.2 and scaledW 1250.5, imageLeft is kept in
            // [1015.2 - 1250.5, 64.8] = [-235.3, 64.8].
            imageLeft = Math.min(cropRect.left, Math.max(cropRect.right - scaledW, imageLeft));
        }
        if (scaledH <= cropRect.height()) {
            imageTop = cropRect.centerY() - scaledH / 2f;
        } else {
            imageTop = Math.min(cropRect.top, Math.max(cropRect.bottom - scaledH, imageTop));
        }
    }

    /**
     * Sets imageMatrix to the current zoom and pan (bitmap to view coordinates). The crop maps
     * through it too, so it must not depend on a frame having been drawn since the last move.
     */
    public final Matrix updateImageMatrix() {
        // Scale is applied before translation, so imageLeft and imageTop stay in view pixels
        // instead of being multiplied by the scale.
        imageMatrix.reset();
        float scale = baseScale * userScale;
        imageMatrix.postScale(scale, scale);
        imageMatrix.postTranslate(imageLeft, imageTop);
        return imageMatrix;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sourceBitmap != null) {
            canvas.drawBitmap(sourceBitmap, updateImageMatrix(), bitmapPaint);
        }

        // Four bands dim everything outside the frame: full-width strips above and below it, and
        // side strips limited to the frame's height so no area is dimmed twice. With an all-zero
        // cropRect the lower band covers the whole view.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, dimPaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, dimPaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, dimPaint);

        if ("PROFILE".equals(cropMode)) {
            canvas.drawOval(cropRect, borderPaint);
        } else {
            canvas.drawRoundRect(cropRect, dpToPx(12), dpToPx(12), borderPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, including those handled below, so it can follow pointers
        // across the whole gesture.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // Panning pauses while a pinch is in progress, so a two-finger zoom does not also
                // drag the image.
                if (dragging && !scaleDetector.isInProgress()) {
                    imageLeft += event.getX() - lastTouchX;
                    imageTop += event.getY() - lastTouchY;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    clampImagePosition();
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Resets the anchor to pointer index 0, so the next move does not jump by the
                // distance to the new finger.
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Continue from the pointer that stays down, which becomes index 0 afterwards.
                lastTouchX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                lastTouchY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            case MotionEvent.ACTION_UP:
                // Reported as a click so click listeners and accessibility services see the tap;
                // dragging ends on both UP and CANCEL.
                performClick();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5 = 6 px.
     */
    public final int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Rotates by 90, 180 or 270 degrees for the orientation values 6, 3 and 8. Any other value,
     * including the default 1 used when the tag is absent, returns the input bitmap unchanged, and
     * so does any exception while reading.
     */
    public final Bitmap applyExifRotation(Uri uri, Bitmap original) {
        // Opens a new stream because the one used for decoding has already been read.
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) return original;
            ExifInterface exif = new ExifInterface(input);
            int orientation = exif.getAttributeInt("Orientation", 1);
            Matrix matrix = new Matrix();
            switch (orientation) {
                case 6:
                    matrix.postRotate(90f);
                    break;
                case 3:
                    matrix.postRotate(180f);
                    break;
                case 8:
                    matrix.postRotate(270f);
                    break;
                default:
                    return original;
            }
            int width = original.getWidth();
            int height = original.getHeight();
            Bitmap rotated = Bitmap.createBitmap(original, 0, 0, width, height, matrix, true);
            // createBitmap can return the same instance, which must not be recycled; otherwise the
            // unrotated bitmap is freed because only the rotated one is kept.
            if (rotated != original && !original.isRecycled()) {
                original.recycle();
            }
            return rotated;
        } catch (Exception ignored) {
            return original;
        }
    }
}
