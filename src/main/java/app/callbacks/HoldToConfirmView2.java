/*
 * Draws a hold-to-confirm card for either the MFS screen or the transfer screen. The card has a
 * gradient body with a curved top, three translucent decorative circles, a left-to-right wave fill
 * sized from progress, a round badge holding the app icon, and a centred label. The two
 * constructors differ only in mode, host activity and default label. Every mode-dependent method
 * casts evaluator back to the activity that matches mode, so the two must stay paired. Paints and
 * paths are allocated once and reset on each draw. While animating is true and progress is below
 * 100, onDraw schedules its own next frame, which keeps the wave moving.
 */
package app.callbacks;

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

import com.solriro.app.MfsActivity;
import com.solriro.app.R;
import com.solriro.app.TransferActivity;
import com.solriro.app.base.ActivityHost;

/**
 * Hold-to-confirm button drawn as a curved card with a wave-shaped progress fill.
 */
public final class HoldToConfirmView2 extends View {

    /**
     * Paints the card body. Besides its shadow layer, it gets the card gradient shader set again
     * on every draw.
     */
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bitmap filtering smooths the icon when it is scaled into iconBounds.
     */
    public final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint subtitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF iconBounds = new RectF();
    /**
     * The card outline, rebuilt each frame. It is used to fill the card, to clip the circles and
     * the wave, and to draw the border stroke.
     */
    public final Path clipPath = new Path();
    public final Path wavePath = new Path();
    // 0 = MFS screen, 1 = transfer screen
    public final int mode;

    /**
     * Host activity used for dp conversions and, in mode 0, for the provider name. Its runtime
     * class must match mode, or the casts in setLabel and onDraw throw ClassCastException.
     */
    public final ActivityHost evaluator;

    /**
     * When true, onDraw keeps requesting frames until progress reaches 100.
     */
    public boolean animating;
    public final Bitmap icon;
    public String label;
    /**
     * Percent of the card width covered by the wave. At 0 or below no wave is drawn; above 100 the
     * edge passes the width and is clamped there.
     */
    public int progress;

    /**
     * The first argument supplies the provider name and the dp scale, the second the view context.
     * The label takes the provider name as it is at construction.
     */
    public HoldToConfirmView2(MfsActivity mfsActivity, MfsActivity context) {
        super(context);
        this.mode = 0;
        this.evaluator = mfsActivity;
        this.label = "Tap and hold to confirm " + mfsActivity.providerName;
        setClickable(true);
        setFocusable(true);
        // A software layer makes the shadow layer on shadowPaint render for the card path, which
        // hardware rendering does not do on every platform version.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.shadowPaint.setShadowLayer(mfsActivity.dp(12), 0.0f, mfsActivity.dp(5), Color.parseColor("#55000000"));
        // decodeResource can return null, in which case onDraw draws a letter in the badge
        // instead.
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(mfsActivity.dp(1));
        this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        this.titlePaint.setColor(-1);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize(mfsActivity.dp(21));
        this.titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.subtitlePaint.setColor(-1);
        this.subtitlePaint.setTextSize(mfsActivity.dp(16));
        this.subtitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Same setup as the MFS constructor, but with mode 1 and a fixed default label.
     */
    public HoldToConfirmView2(TransferActivity transferActivity, Context context) {
        super(context);
        this.mode = 1;
        this.evaluator = transferActivity;
        this.label = "Tap and hold to confirm transfer";
        setClickable(true);
        setFocusable(true);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        this.shadowPaint.setShadowLayer(transferActivity.dp(12), 0.0f, transferActivity.dp(5), Color.parseColor("#55000000"));
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(transferActivity.dp(1));
        this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        this.titlePaint.setColor(-1);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize(transferActivity.dp(21));
        this.titlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.subtitlePaint.setColor(-1);
        this.subtitlePaint.setTextSize(transferActivity.dp(16));
        this.subtitlePaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Blank or whitespace-only text restores the mode's default label; any other text is stored
     * trimmed. Null text throws from trim. In mode 0 the default is rebuilt from the current
     * provider name, so it reflects any change made since construction.
     */
    public final void setLabel(String text) {
        String newLabel;
        switch (this.mode) {
            case 0:
                if (text.trim().isEmpty()) {
                    StringBuilder defaultLabel = new StringBuilder("Tap and hold to confirm ");
                    defaultLabel.append(((MfsActivity) this.evaluator).providerName);
                    newLabel = defaultLabel.toString();
                } else {
                    newLabel = text.trim();
                }
                this.label = newLabel;
                invalidate();
                return;
            default:
                if (text.trim().isEmpty()) {
                    newLabel = "Tap and hold to confirm transfer";
                } else {
                    newLabel = text.trim();
                }
                this.label = newLabel;
                invalidate();
                return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (this.mode) {
            case 0: {
                MfsActivity mfsActivity = (MfsActivity) this.evaluator;
                super.onDraw(canvas);
                float width = getWidth();
                float height = getHeight();
                // A zero-sized view, such as one not yet laid out, draws nothing and schedules no
                // further frames.
                if (width > 0.0f && height > 0.0f) {
                    float top = mfsActivity.dp(4);
                    float bottom = height - mfsActivity.dp(3);
                    float radius = mfsActivity.dp(28);
                    // Both sides meet the top curve at notchY, 39 dp below top, while the cubic
                    // control points sit 2 dp below top, so the top edge bows upward between the
                    // sides.
                    float notchY = top + mfsActivity.dp(39);
                    // card outline: curved top edge, rounded bottom corners
                    this.clipPath.reset();
                    this.clipPath.moveTo(0.0f, notchY);
                    this.clipPath.cubicTo(0.2f * width, top + mfsActivity.dp(2), width * 0.8f, top + mfsActivity.dp(2), width, notchY);
                    this.clipPath.lineTo(width, bottom - radius);
                    this.clipPath.quadTo(width, bottom, width - radius, bottom);
                    this.clipPath.lineTo(radius, bottom);
                    this.clipPath.quadTo(0.0f, bottom, 0.0f, bottom - radius);
                    this.clipPath.close();
                    // The gradient is recreated on every frame because it spans the current width
                    // and height, which can change between draws.
                    this.shadowPaint.setShader(new LinearGradient(0.0f, top, width, bottom, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
                    canvas.drawPath(this.clipPath, this.shadowPaint);
                    this.circlePaint.setShader(null);
                    this.circlePaint.setStyle(Paint.Style.FILL);
                    // Clipping to the card keeps the decorative circles, which overhang its edges,
                    // inside the outline. Restoring drops the clip before the wave sets its own.
                    canvas.save();
                    canvas.clipPath(this.clipPath);
                    this.circlePaint.setColor(Color.parseColor("#20FFFFFF"));
                    canvas.drawCircle(0.84f * width, top + mfsActivity.dp(50), mfsActivity.dp(41), this.circlePaint);
                    this.circlePaint.setColor(Color.parseColor("#1500E6A5"));
                    canvas.drawCircle(0.37f * width, top + mfsActivity.dp(43), mfsActivity.dp(58), this.circlePaint);
                    this.circlePaint.setColor(Color.parseColor("#11000000"));
                    canvas.drawCircle(0.16f * width, bottom - mfsActivity.dp(18), mfsActivity.dp(48), this.circlePaint);
                    canvas.restore();
                    if (this.progress > 0) {
                        // animated wave edge that follows the hold progress
                        float fill = Math.max(mfsActivity.dp(24), (this.progress * width) / 100.0f);
                        // The shift cycles from 0 to 120 every 1400 ms; for example, 700 ms into a
                        // cycle it is 60. This moves the sine phase, so the edge appears to
                        // travel.
                        float waveShift = ((System.currentTimeMillis() % 1400) / 1400.0f) * 120.0f;
                        LinearGradient linearGradient = new LinearGradient(0.0f, top, width, bottom, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP);
                        this.wavePaint.setShader(linearGradient);
                        this.wavePath.reset();
                        this.wavePath.moveTo(0.0f, top);
                        this.wavePath.lineTo(fill, top);
                        float waveStep = mfsActivity.dp(8);
                        // Points are placed every 8 dp down the card, and the edge swings up to 7
                        // dp either side of fill, clamped to 0..width. Clamping y to bottom makes
                        // the step past the end land exactly on the bottom edge.
                        for (float y = top; y <= bottom + waveStep; y += waveStep) {
                            this.wavePath.lineTo(Math.min(width, Math.max(0.0f, fill + (((float) Math.sin((y + waveShift) * 0.065f)) * mfsActivity.dp(7)))), Math.min(y, bottom));
                        }
                        // Closing along the left side turns the wavy edge into a filled area from
                        // x 0 to the wave.
                        this.wavePath.lineTo(0.0f, bottom);
                        this.wavePath.close();
                        canvas.save();
                        canvas.clipPath(this.clipPath);
                        canvas.drawPath(this.wavePath, this.wavePaint);
                        canvas.restore();
                    }
                    // The border is drawn after the wave so the fill never covers it.
                    canvas.drawPath(this.clipPath, this.strokePaint);
                    float cx = width / 2.0f;
                    float cy = top + mfsActivity.dp(42);
                    float badgeRadius = mfsActivity.dp(22);
                    this.circlePaint.setShader(null);
                    this.circlePaint.setStyle(Paint.Style.FILL);
                    this.circlePaint.setColor(Color.parseColor("#22FFFFFF"));
                    canvas.drawCircle(cx, cy, badgeRadius, this.circlePaint);
                    // Draws a white ring around the badge, then puts the stroke colour back so the
                    // next frame's card border keeps its translucent colour.
                    this.strokePaint.setColor(-1);
                    canvas.drawCircle(cx, cy, badgeRadius, this.strokePaint);
                    this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
                    float halfIcon = mfsActivity.dp(28) / 2.0f;
                    this.iconBounds.set(cx - halfIcon, cy - halfIcon, cx + halfIcon, cy + halfIcon);
                    if (this.icon != null) {
                        canvas.drawBitmap(this.icon, null, this.iconBounds, this.iconPaint);
                    } else {
                        canvas.drawText("Z", cx, cy + mfsActivity.dp(8), this.titlePaint);
                    }
                    float textY = bottom - mfsActivity.dp(28);
                    String text = this.label;
                    // Leaves 19 dp of margin on each side of the label.
                    float maxWidth = ((float) getWidth()) - mfsActivity.dp(38);
                    this.subtitlePaint.setTextSize(mfsActivity.dp(16));
                    // The size is set to 16 dp first so that measureText measures at full size. If
                    // the label is then wider than maxWidth, it drops to 15 dp; text still too
                    // long is neither wrapped nor shortened.
                    this.subtitlePaint.setTextSize(mfsActivity.dp(this.subtitlePaint.measureText(text) > maxWidth ? 15 : 16));
                    canvas.drawText(text, cx, textY, this.subtitlePaint);
                    if (this.animating && this.progress < 100) {
                        // Redraws about every 16 ms. Once progress reaches 100 or animating is
                        // cleared, redraws stop until something else invalidates the view.
                        postInvalidateDelayed(16);
                    }
                }
                break;
            }
            // Mode 1 repeats the mode 0 drawing, with TransferActivity supplying dp, so any change
            // to one branch must be copied to the other.
            default: {
                TransferActivity transferActivity = (TransferActivity) this.evaluator;
                super.onDraw(canvas);
                float width = getWidth();
                float height = getHeight();
                if (width > 0.0f && height > 0.0f) {
                    float top = transferActivity.dp(4);
                    float bottom = height - transferActivity.dp(3);
                    float radius = transferActivity.dp(28);
                    float notchY = top + transferActivity.dp(39);
                    // card outline: curved top edge, rounded bottom corners
                    this.clipPath.reset();
                    this.clipPath.moveTo(0.0f, notchY);
                    this.clipPath.cubicTo(0.2f * width, top + transferActivity.dp(2), width * 0.8f, top + transferActivity.dp(2), width, notchY);
                    this.clipPath.lineTo(width, bottom - radius);
                    this.clipPath.quadTo(width, bottom, width - radius, bottom);
                    this.clipPath.lineTo(radius, bottom);
                    this.clipPath.quadTo(0.0f, bottom, 0.0f, bottom - radius);
                    this.clipPath.close();
                    this.shadowPaint.setShader(new LinearGradient(0.0f, top, width, bottom, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
                    canvas.drawPath(this.clipPath, this.shadowPaint);
                    this.circlePaint.setShader(null);
                    this.circlePaint.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.clipPath(this.clipPath);
                    this.circlePaint.setColor(Color.parseColor("#20FFFFFF"));
                    canvas.drawCircle(0.84f * width, top + transferActivity.dp(50), transferActivity.dp(41), this.circlePaint);
                    this.circlePaint.setColor(Color.parseColor("#1500E6A5"));
                    canvas.drawCircle(0.37f * width, top + transferActivity.dp(43), transferActivity.dp(58), this.circlePaint);
                    this.circlePaint.setColor(Color.parseColor("#11000000"));
                    canvas.drawCircle(0.16f * width, bottom - transferActivity.dp(18), transferActivity.dp(48), this.circlePaint);
                    canvas.restore();
                    if (this.progress > 0) {
                        // animated wave edge that follows the hold progress
                        float fill = Math.max(transferActivity.dp(24), (this.progress * width) / 100.0f);
                        float waveShift = ((System.currentTimeMillis() % 1400) / 1400.0f) * 120.0f;
                        LinearGradient linearGradient = new LinearGradient(0.0f, top, width, bottom, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP);
                        this.wavePaint.setShader(linearGradient);
                        this.wavePath.reset();
                        this.wavePath.moveTo(0.0f, top);
                        this.wavePath.lineTo(fill, top);
                        float waveStep = transferActivity.dp(8);
                        for (float y = top; y <= bottom + waveStep; y += waveStep) {
                            this.wavePath.lineTo(Math.min(width, Math.max(0.0f, fill + (((float) Math.sin((y + waveShift) * 0.065f)) * transferActivity.dp(7)))), Math.min(y, bottom));
                        }
                        this.wavePath.lineTo(0.0f, bottom);
                        this.wavePath.close();
                        canvas.save();
                        canvas.clipPath(this.clipPath);
                        canvas.drawPath(this.wavePath, this.wavePaint);
                        canvas.restore();
                    }
                    canvas.drawPath(this.clipPath, this.strokePaint);
                    float cx = width / 2.0f;
                    float cy = top + transferActivity.dp(42);
                    float badgeRadius = transferActivity.dp(22);
                    this.circlePaint.setShader(null);
                    this.circlePaint.setStyle(Paint.Style.FILL);
                    this.circlePaint.setColor(Color.parseColor("#22FFFFFF"));
                    canvas.drawCircle(cx, cy, badgeRadius, this.circlePaint);
                    this.strokePaint.setColor(-1);
                    canvas.drawCircle(cx, cy, badgeRadius, this.strokePaint);
                    this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
                    float halfIcon = transferActivity.dp(28) / 2.0f;
                    this.iconBounds.set(cx - halfIcon, cy - halfIcon, cx + halfIcon, cy + halfIcon);
                    if (this.icon != null) {
                        canvas.drawBitmap(this.icon, null, this.iconBounds, this.iconPaint);
                    } else {
                        canvas.drawText("Z", cx, cy + transferActivity.dp(8), this.titlePaint);
                    }
                    float textY = bottom - transferActivity.dp(28);
                    String text = this.label;
                    float maxWidth = ((float) getWidth()) - transferActivity.dp(38);
                    this.subtitlePaint.setTextSize(transferActivity.dp(16));
                    this.subtitlePaint.setTextSize(transferActivity.dp(this.subtitlePaint.measureText(text) > maxWidth ? 15 : 16));
                    canvas.drawText(text, cx, textY, this.subtitlePaint);
                    if (this.animating && this.progress < 100) {
                        postInvalidateDelayed(16);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final boolean performClick() {
        switch (this.mode) {
            case 0:
                super.performClick();
                break;
            default:
                super.performClick();
                break;
        }
        return true;
    }
}
