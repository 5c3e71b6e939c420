package app.callbacks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.solriro.app.R;
import com.solriro.app.TransferActivity;

/**
 * Camera overlay with a dimmed surround, a rounded frame, a moving scan line and a label; it
 * schedules its own redraws.
 */
public final class QrScanOverlayView extends View {
    public final TransferActivity activity;
    public final Paint overlayPaint = new Paint(1);
    public final Paint framePaint = new Paint(1);
    public final Paint scanLinePaint = new Paint(1);
    public final Paint labelPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final RectF frameRect = new RectF();
    public final RectF labelRect = new RectF();
    public final long startTime = System.currentTimeMillis();

    /**
     * The first activity supplies dp sizes and colours, and the second is the view's context.
     */
    public QrScanOverlayView(TransferActivity activity, TransferActivity activity2) {
        super(activity2);
        this.activity = activity;
        // Software layer (1); the frame paint uses a shadow layer, which hardware-accelerated
        // drawing may not render for shapes.
        setLayerType(1, null);
        this.overlayPaint.setColor(Color.parseColor("#99030D1D"));
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setStrokeWidth(activity.dp(3));
        this.framePaint.setColor(activity.getColor(R.color.zpay_green));
        this.framePaint.setShadowLayer(activity.dp(10), 0.0f, 0.0f, Color.parseColor("#6635E681"));
        this.scanLinePaint.setStrokeWidth(activity.dp(3));
        this.scanLinePaint.setColor(activity.getColor(R.color.zpay_green));
        this.labelPaint.setColor(Color.parseColor("#C00D2746"));
        // -1 is opaque white.
        this.textPaint.setColor(-1);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, 1));
        this.textPaint.setTextSize(activity.dp(14));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float f = this.getWidth();
        float f2 = this.getHeight();
        // Frame side is the smaller of 74% of the width and 42% of the height, centred: on
        // 1080x2340 that is min(799.2, 982.8) = 799.2, with the left edge at 140.4.
        float f3 = Math.min(f * 0.74f, f2 * 0.42f);
        float f4 = (f - f3) / 2.0f;
        float f5 = (f2 - f3) / 2.0f;
        this.frameRect.set(f4, f5, f4 + f3, f3 + f5);
        // Dim everything outside the rounded scan frame
        Path path = new Path();
        path.addRect(0.0f, 0.0f, f, f2, Path.Direction.CW);
        Path path2 = new Path();
        path2.addRoundRect(this.frameRect, this.activity.dp(28), this.activity.dp(28), Path.Direction.CW);
        path.op(path2, Path.Op.DIFFERENCE);
        canvas.drawPath(path, this.overlayPaint);
        canvas.drawRoundRect(this.frameRect, this.activity.dp(28), this.activity.dp(28), this.framePaint);
        // Scan line sweeps the frame once every 1.8 seconds
        float progress = (System.currentTimeMillis() - this.startTime) % 1800L / 1800.0f;
        // progress runs from 0 to 1, moving the line from the frame's top to its bottom.
        float f6 = this.frameRect.top + this.frameRect.height() * progress;
        canvas.drawLine(this.frameRect.left + this.activity.dp(22), f6, this.frameRect.right - this.activity.dp(22), f6, this.scanLinePaint);
        String string = "Scan Northwind QR";
        float f7 = this.textPaint.measureText(string) + this.activity.dp(34);
        float f8 = this.activity.dp(36);
        // The label sits 18dp below the frame, pushed up if needed so its 36dp height plus 14dp
        // and 60dp keep clear of the bottom edge.
        float f9 = Math.min(this.frameRect.bottom + this.activity.dp(18), f2 - this.activity.dp(60) - f8 - this.activity.dp(14));
        this.labelRect.set((f - f7) / 2.0f, f9, (f7 + f) / 2.0f, f8 + f9);
        canvas.drawRoundRect(this.labelRect, this.activity.dp(18), this.activity.dp(18), this.labelPaint);
        Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
        float f10 = this.labelRect.centerY();
        float f11 = fontMetrics.ascent;
        float f12 = fontMetrics.descent;
        // Ascent is negative, so shifting by -(ascent + descent) / 2 centres the glyphs vertically
        // in the label.
        canvas.drawText(string, this.labelRect.centerX(), f10 - (f11 + f12) / 2.0f, this.textPaint);
        // Each draw queues the next one about 16 ms later, so the animation runs for as long as
        // the view is drawn.
        this.postInvalidateDelayed(16L);
    }
}
