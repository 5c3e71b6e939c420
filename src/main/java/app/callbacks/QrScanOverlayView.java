/*
 * A full-screen camera overlay that dims everything except a centred rounded square, outlines that
 * square, sweeps a line down it and shows a caption pill below it. onDraw recomputes the square's
 * size and position from the view size each time. Each draw schedules the next one, so the line
 * keeps moving while the view is drawn.
 */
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

public final class QrScanOverlayView extends View {
    public final TransferActivity activity;
    public final Paint overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint scanLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF frameRect = new RectF();
    public final RectF labelRect = new RectF();
    /**
     * This is the start of the animation clock; the scan line's position comes from the time
     * elapsed since construction.
     */
    public final long startTime = System.currentTimeMillis();

    /**
     * The activity supplies dp conversion and colours; the second argument is the Context passed
     * to View.
     */
    public QrScanOverlayView(TransferActivity activity, TransferActivity context) {
        super(context);
        this.activity = activity;
        // Software layer; the frame paint uses a shadow layer, which hardware-accelerated
        // drawing may not render for shapes.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.overlayPaint.setColor(Color.parseColor("#99030D1D"));
        this.framePaint.setStyle(Paint.Style.STROKE);
        this.framePaint.setStrokeWidth(activity.dp(3));
        this.framePaint.setColor(activity.getColor(R.color.zpay_green));
        this.framePaint.setShadowLayer(activity.dp(10), 0.0f, 0.0f, Color.parseColor("#6635E681"));
        this.scanLinePaint.setStrokeWidth(activity.dp(3));
        this.scanLinePaint.setColor(activity.getColor(R.color.zpay_green));
        this.labelPaint.setColor(Color.parseColor("#C00D2746"));
        this.textPaint.setColor(-1);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.textPaint.setTextSize(activity.dp(14));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = this.getWidth();
        float height = this.getHeight();
        // The frame side is the smaller of 74% of the width and 42% of the height. At 1080x1920 it
        // is min(799.2, 806.4) = 799.2, placed at left 140.4 and top 560.4.
        float frameSize = Math.min(width * 0.74f, height * 0.42f);
        float frameLeft = (width - frameSize) / 2.0f;
        float frameTop = (height - frameSize) / 2.0f;
        this.frameRect.set(frameLeft, frameTop, frameLeft + frameSize, frameSize + frameTop);
        // Dim everything outside the rounded scan frame
        Path dimPath = new Path();
        dimPath.addRect(0.0f, 0.0f, width, height, Path.Direction.CW);
        Path framePath = new Path();
        framePath.addRoundRect(this.frameRect, this.activity.dp(28), this.activity.dp(28), Path.Direction.CW);
        dimPath.op(framePath, Path.Op.DIFFERENCE);
        canvas.drawPath(dimPath, this.overlayPaint);
        canvas.drawRoundRect(this.frameRect, this.activity.dp(28), this.activity.dp(28), this.framePaint);
        // Scan line sweeps the frame once every 1.8 seconds
        float progress = (System.currentTimeMillis() - this.startTime) % 1800L / 1800.0f;
        float lineY = this.frameRect.top + this.frameRect.height() * progress;
        // The line is inset 22dp from each side of the frame.
        canvas.drawLine(this.frameRect.left + this.activity.dp(22), lineY, this.frameRect.right - this.activity.dp(22), lineY, this.scanLinePaint);
        String label = "Scan Northwind QR";
        float labelWidth = this.textPaint.measureText(label) + this.activity.dp(34);
        float labelHeight = this.activity.dp(36);
        // The caption sits 18dp below the frame, unless that would cross a bottom margin of 60dp
        // plus 14dp; in that case it is moved up to end above that margin.
        float labelTop = Math.min(this.frameRect.bottom + this.activity.dp(18), height - this.activity.dp(60) - labelHeight - this.activity.dp(14));
        this.labelRect.set((width - labelWidth) / 2.0f, labelTop, (labelWidth + width) / 2.0f, labelHeight + labelTop);
        canvas.drawRoundRect(this.labelRect, this.activity.dp(18), this.activity.dp(18), this.labelPaint);
        Paint.FontMetrics fontMetrics = this.textPaint.getFontMetrics();
        float labelCenterY = this.labelRect.centerY();
        // Ascent is negative, so shifting the baseline by half of ascent plus descent centres the
        // glyphs vertically in the pill.
        canvas.drawText(label, this.labelRect.centerX(), labelCenterY - (fontMetrics.ascent + fontMetrics.descent) / 2.0f, this.textPaint);
        // The view redraws after about 16 ms, which keeps the animation running near 60 frames per
        // second.
        this.postInvalidateDelayed(16L);
    }
}
