/*
 * Draws a headset-shaped icon, with a top arc, two filled cups and a short line ending in a dot,
 * using one anti-aliased paint scaled to the shorter side of the bounds. setAlpha and
 * setColorFilter change that shared paint and request a redraw. draw reapplies the fixed color on
 * each pass but keeps whatever alpha the paint already holds.
 */
package app.callbacks;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Headset-style glyph drawn with a single paint in the given color.
 */
public final class GlyphIconDrawable extends Drawable {
    public final int color;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlyphIconDrawable(int color) {
        this.color = color;
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF(getBounds());
        float side = Math.min(bounds.width(), bounds.height());
        // The stroke is 12% of the shorter side but never under 2 pixels: a 100-pixel side gives
        // 12, while a 10-pixel side gives 1.2, which is raised to 2.
        float stroke = Math.max(2f, side * 0.12f);
        paint.setStrokeWidth(stroke);
        // setColor also replaces the paint's alpha with the color's own, so the alpha from
        // setAlpha is read first and restored afterwards.
        int alpha = paint.getAlpha();
        paint.setColor(color);
        paint.setAlpha(alpha);
        paint.setStyle(Paint.Style.STROKE);

        float chatLeft = bounds.left + side * 0.18f;
        float chatTop = bounds.top + side * 0.18f;
        float chatRight = bounds.right - side * 0.18f;
        float chatBottom = bounds.top + side * 0.84f;
        RectF oval = new RectF(chatLeft, chatTop, chatRight, chatBottom);
        // Android measures angles clockwise from three o'clock, so a start of 205 degrees with a
        // sweep of 130 ends at 335, an arc centered on 270 across the top; false leaves it an open
        // curve.
        canvas.drawArc(oval, 205f, 130f, false, paint);

        paint.setStyle(Paint.Style.FILL);
        float px = side * 0.16f;
        float py = side * 0.30f;
        float top = bounds.top + side * 0.48f;
        float radius = side * 0.05f;
        // Each cup is 18% of the side wide and 30% tall, inset 16% from its edge and starting 48%
        // down; with a side of 100 at the origin, the left one spans x 16 to 34 and y 48 to 78.
        RectF left = new RectF(bounds.left + px, top, bounds.left + px + side * 0.18f, top + py);
        canvas.drawRoundRect(left, radius, radius, paint);
        RectF right = new RectF(bounds.right - px - side * 0.18f, top, bounds.right - px, top + py);
        canvas.drawRoundRect(right, radius, radius, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The connecting line is drawn slightly thinner, and it ends in a dot whose radius is 0.72
        // of the full stroke.
        paint.setStrokeWidth(stroke * 0.86f);
        float tx = bounds.left + side * 0.57f;
        float ty = bounds.top + side * 0.84f;
        canvas.drawLine(bounds.right - side * 0.24f, bounds.top + side * 0.72f, tx, ty, paint);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(tx, ty, stroke * 0.72f, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
