/*
 * Draws a custom hold-to-confirm panel: a gradient body with an arched top edge, translucent
 * decorative circles, a wavy fill that grows left to right with progress, a ringed icon badge and
 * a one-line message. Each constructor fixes type and host together, and onDraw casts host back to
 * BundleActivity or TopUpActivity according to type, so the two must match. Code outside this view
 * sets progress and animating. While animating is true and progress is below 100, each draw
 * schedules the next one about 16 ms later, so the wave keeps moving until progress reaches 100 or
 * animating is cleared.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import com.solriro.app.BundleActivity;
import com.solriro.app.R;
import com.solriro.app.TopUpActivity;

public final class HoldToConfirmView extends View {
    /**
     * Paints the filled body and carries the drop shadow; its gradient shader is rebuilt on every
     * draw from the current width and height.
     */
    public final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Paints the wavy progress fill; its shader is replaced on each draw where progress is above
     * 0.
     */
    public final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Shared by the three clipped decoration circles and the badge disc, so onDraw sets style,
     * color and shader again before each use.
     */
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint messagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public final RectF iconRect = new RectF();
    /**
     * Panel outline, rebuilt on each draw; it is filled, then used as the clip for the decorations
     * and the progress fill, then stroked as the border.
     */
    public final Path path = new Path();
    public final Path progressPath = new Path();
    public final ActivityHost host;
    public final Bitmap icon;
    /**
     * Percent of the fill: any value above 0 draws it, and the width scales by value / 100, so 100
     * covers the full width.
     */
    public int progress;
    /**
     * When true and progress is below 100, onDraw keeps requesting new frames.
     */
    public boolean animating;
    /**
     * Text drawn near the bottom; setMessage replaces a blank value with the default for type.
     */
    public String message;
    public final int type; // 0=Bundle, 1=TopUp

    /**
     * Bundle flow: type 0 makes onDraw cast host to BundleActivity and setMessage fall back to the
     * bundle default. Stroke widths and text sizes are taken from activity.dp here, once.
     */
    public HoldToConfirmView(BundleActivity activity, android.content.Context context) {
        super(context);
        this.type = 0;
        this.host = activity;
        this.message = "Tap and hold to confirm bundle";
        setClickable(true);
        setFocusable(true);
        // The software layer lets the shadow layer set on p render around the filled path.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        p.setShadowLayer(activity.dp(12), 0, activity.dp(5), Color.parseColor("#55000000"));
        // decodeResource returns null when the resource cannot be decoded; onDraw then draws the
        // letter Z in place of the bitmap.
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(activity.dp(1));
        strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStrokeWidth(activity.dp(2));
        ringPaint.setColor(Color.WHITE);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(activity.dp(21));
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        messagePaint.setColor(Color.WHITE);
        messagePaint.setTextSize(activity.dp(16));
        messagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        messagePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Top-up flow: type 1 selects the TopUpActivity cast and the top-up default message, with the
     * same paint setup as the bundle constructor.
     */
    public HoldToConfirmView(TopUpActivity activity, android.content.Context context) {
        super(context);
        this.type = 1;
        this.host = activity;
        new Path();
        this.message = "Tap and hold to confirm top-up";
        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        p.setShadowLayer(activity.dp(12), 0, activity.dp(5), Color.parseColor("#55000000"));
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(activity.dp(1));
        strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setStrokeJoin(Paint.Join.ROUND);
        ringPaint.setStrokeWidth(activity.dp(2));
        ringPaint.setColor(Color.WHITE);
        labelPaint.setColor(Color.WHITE);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTextSize(activity.dp(21));
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        messagePaint.setColor(Color.WHITE);
        messagePaint.setTextSize(activity.dp(16));
        messagePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        messagePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * value must be non-null because trim is called on it. A blank or whitespace-only value falls
     * back to the default for type, and any other value is stored trimmed, e.g. "  Hold  " becomes
     * "Hold". invalidate makes the next draw show it.
     */
    public final void setMessage(String value) {
        if (type == 0) {
            message = value.trim().isEmpty() ? "Tap and hold to confirm bundle" : value.trim();
        } else {
            message = value.trim().isEmpty() ? "Tap and hold to confirm top-up" : value.trim();
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (type == 0) {
            BundleActivity b = (BundleActivity) host;
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            // Nothing is drawn until layout has given the view a size.
            if (w <= 0 || h <= 0) return;

            float top = b.dp(4);
            float bottom = h - b.dp(3);
            rect.set(0, top, w, bottom);
            float radius = b.dp(28);
            float notch = b.dp(39);
            float notchY = top + notch;
            path.reset();
            // The outline starts on the left edge at notchY and arches to the same height on the
            // right through a cubic whose control points sit near top at 20% and 80% of the width.
            // It then runs down the right side and rounds both bottom corners with quadratic
            // curves of size radius.
            path.moveTo(0, notchY);
            path.cubicTo(w * .20f, top + b.dp(2), w * .80f, top + b.dp(2), w, notchY);
            path.lineTo(w, bottom - radius);
            path.quadTo(w, bottom, w - radius, bottom);
            path.lineTo(radius, bottom);
            path.quadTo(0, bottom, 0, bottom - radius);
            path.close();

            // A diagonal gradient from the top-left to the bottom-right corner of the body, with
            // stops at 0, 0.58 and 1; it is built anew each draw so it follows the current size.
            p.setShader(new LinearGradient(0, top, w, bottom, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0, .58f, 1}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, p);

            fillPaint.setStyle(Paint.Style.FILL);
            canvas.save();
            // Clipping stops any part of the decorative circles outside the outline from being
            // drawn; restore drops the clip before later drawing.
            canvas.clipPath(path);
            fillPaint.setColor(Color.parseColor("#20FFFFFF"));
            canvas.drawCircle(w * .84f, top + b.dp(50), b.dp(41), fillPaint);
            fillPaint.setColor(Color.parseColor("#1500E6A5"));
            canvas.drawCircle(w * .37f, top + b.dp(43), b.dp(58), fillPaint);
            fillPaint.setColor(Color.parseColor("#11000000"));
            canvas.drawCircle(w * .16f, bottom - b.dp(18), b.dp(48), fillPaint);
            canvas.restore();

            if (progress > 0) {
                // Fill width is the progress share of w but never less than b.dp(24), so small
                // progress stays visible. For example, w = 400 with progress = 25 gives 100;
                // progress = 2 gives 8, so b.dp(24) is used whenever it is larger.
                float fill = Math.max(b.dp(24), w * progress / 100f);
                // phase runs from 0 to just under 1 every 1400 ms of wall-clock time, and
                // waveShift moves the sine along y by up to 120, so successive frames slide the
                // wave.
                float phase = (System.currentTimeMillis() % 1400L) / 1400f;
                float waveShift = phase * 120f;
                float waveStep = b.dp(8);
                float waveAmp = b.dp(7);
                progressPaint.setShader(new LinearGradient(0, top, w, bottom, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP));
                progressPath.reset();
                progressPath.moveTo(0, top);
                progressPath.lineTo(fill, top);
                // Walks the right edge downward in steps of waveStep, offsetting x by a sine of
                // amplitude waveAmp. x is clamped to 0..w and y to bottom, and the loop runs one
                // step past bottom so the last point lands on bottom.
                for (float y = top; y <= bottom + waveStep; y += waveStep) {
                    float wave = (float) Math.sin((y + waveShift) * 0.065f) * waveAmp;
                    float x = Math.max(0f, fill + wave);
                    progressPath.lineTo(Math.min(w, x), Math.min(y, bottom));
                }
                // Returns along the bottom to the left edge and closes, giving a region from x = 0
                // to the wavy edge.
                progressPath.lineTo(0, bottom);
                progressPath.close();
                canvas.save();
                // Clipped to the outline, so the fill takes the arched top and the rounded
                // corners.
                canvas.clipPath(path);
                canvas.drawPath(progressPath, progressPaint);
                canvas.restore();
            }

            // The border is stroked after the fill so it stays on top of it.
            canvas.drawPath(path, strokePaint);
            float cx = w / 2f;
            float cy = top + b.dp(42);
            float circle = b.dp(22);
            // Clears the shader and style left from earlier use before painting the translucent
            // badge disc.
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#22FFFFFF"));
            canvas.drawCircle(cx, cy, circle, fillPaint);
            // Ring settings are applied again on each draw, so changes made to ringPaint elsewhere
            // last only until the next frame.
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(b.dp(2));
            ringPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, circle, ringPaint);

            float iconSize = b.dp(28);
            // The icon is scaled into a b.dp(28) square centered on the badge at (cx, cy).
            iconRect.set(cx - iconSize / 2f, cy - iconSize / 2f, cx + iconSize / 2f, cy + iconSize / 2f);
            if (icon != null) canvas.drawBitmap(icon, null, iconRect, iconPaint);
            else canvas.drawText("Z", cx, cy + b.dp(8), labelPaint);

            float textY = bottom - b.dp(28);
            String txt = message;
            // Text is tried at b.dp(16) and dropped once to b.dp(15) if it is wider than the view
            // minus b.dp(38), with no further shrinking. Resetting to 16 first lets a shorter
            // message grow back.
            float maxW = getWidth() - b.dp(38);
            messagePaint.setTextSize(b.dp(16));
            if (messagePaint.measureText(txt) > maxW)
                messagePaint.setTextSize(b.dp(15));
            canvas.drawText(txt, cx, textY, messagePaint);
            // The delayed invalidate runs onDraw again, forming a frame loop that stops once
            // animating is false or progress reaches 100.
            if (animating && progress < 100) postInvalidateDelayed(16);
        } else {
            // Draws the same panel as the bundle branch, with host cast to TopUpActivity for its
            // dp values.
            TopUpActivity t = (TopUpActivity) host;
            super.onDraw(canvas);
            float w = getWidth();
            float h = getHeight();
            if (w <= 0 || h <= 0) return;

            float top = t.dp(4);
            float bottom = h - t.dp(3);
            rect.set(0, top, w, bottom);
            float radius = t.dp(28);
            float notch = t.dp(39);
            float notchY = top + notch;
            path.reset();
            path.moveTo(0, notchY);
            path.cubicTo(w * .20f, top + t.dp(2), w * .80f, top + t.dp(2), w, notchY);
            path.lineTo(w, bottom - radius);
            path.quadTo(w, bottom, w - radius, bottom);
            path.lineTo(radius, bottom);
            path.quadTo(0, bottom, 0, bottom - radius);
            path.close();

            p.setShader(new LinearGradient(0, top, w, bottom, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0, .58f, 1}, Shader.TileMode.CLAMP));
            canvas.drawPath(path, p);

            fillPaint.setStyle(Paint.Style.FILL);
            canvas.save();
            canvas.clipPath(path);
            fillPaint.setColor(Color.parseColor("#20FFFFFF"));
            canvas.drawCircle(w * .84f, top + t.dp(50), t.dp(41), fillPaint);
            fillPaint.setColor(Color.parseColor("#1500E6A5"));
            canvas.drawCircle(w * .37f, top + t.dp(43), t.dp(58), fillPaint);
            fillPaint.setColor(Color.parseColor("#11000000"));
            canvas.drawCircle(w * .16f, bottom - t.dp(18), t.dp(48), fillPaint);
            canvas.restore();

            if (progress > 0) {
                float fill = Math.max(t.dp(24), w * progress / 100f);
                float phase = (System.currentTimeMillis() % 1400L) / 1400f;
                float waveShift = phase * 120f;
                float waveStep = t.dp(8);
                float waveAmp = t.dp(7);
                progressPaint.setShader(new LinearGradient(0, top, w, bottom, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP));
                progressPath.reset();
                progressPath.moveTo(0, top);
                progressPath.lineTo(fill, top);
                for (float y = top; y <= bottom + waveStep; y += waveStep) {
                    float wave = (float) Math.sin((y + waveShift) * 0.065f) * waveAmp;
                    float x = Math.max(0f, fill + wave);
                    progressPath.lineTo(Math.min(w, x), Math.min(y, bottom));
                }
                progressPath.lineTo(0, bottom);
                progressPath.close();
                canvas.save();
                canvas.clipPath(path);
                canvas.drawPath(progressPath, progressPaint);
                canvas.restore();
            }

            canvas.drawPath(path, strokePaint);
            float cx = w / 2f;
            float cy = top + t.dp(42);
            float circle = t.dp(22);
            fillPaint.setShader(null);
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setColor(Color.parseColor("#22FFFFFF"));
            canvas.drawCircle(cx, cy, circle, fillPaint);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setStrokeWidth(t.dp(2));
            ringPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, circle, ringPaint);

            float iconSize = t.dp(28);
            iconRect.set(cx - iconSize / 2f, cy - iconSize / 2f, cx + iconSize / 2f, cy + iconSize / 2f);
            if (icon != null) canvas.drawBitmap(icon, null, iconRect, iconPaint);
            else canvas.drawText("Z", cx, cy + t.dp(8), labelPaint);

            float textY = bottom - t.dp(28);
            String txt = message;
            float maxW = getWidth() - t.dp(38);
            messagePaint.setTextSize(t.dp(16));
            if (messagePaint.measureText(txt) > maxW)
                messagePaint.setTextSize(t.dp(15));
            canvas.drawText(txt, cx, textY, messagePaint);
            if (animating && progress < 100) postInvalidateDelayed(16);
        }
    }

    @Override
    public final boolean performClick() {
        if (type == 0) super.performClick();
        else super.performClick();
        return true;
    }
}
