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

    public final Paint shadowPaint = new Paint(1);

    public final Paint wavePaint = new Paint(1);

    public final Paint strokePaint = new Paint(1);
    public final Paint circlePaint = new Paint(1);
    public final Paint iconPaint = new Paint(3);
    public final Paint subtitlePaint = new Paint(1);
    public final Paint titlePaint = new Paint(1);
    public final RectF iconBounds = new RectF();
    public final Path clipPath = new Path();
    public final Path wavePath = new Path();
    // 0 = MFS screen, 1 = transfer screen
    public final int mode;

    public final ActivityHost evaluator;

    public boolean animating;
    public final Bitmap icon;
    public String label;
    public int progress;

    public HoldToConfirmView2(MfsActivity mfsActivity, MfsActivity context) {
        super(context);
        this.mode = 0;
        this.evaluator = mfsActivity;
        int i = MfsActivity.DEFAULT_MODE;
        this.label = "Tap and hold to confirm " + mfsActivity.providerName;
        setClickable(true);
        setFocusable(true);
        setLayerType(1, null);
        this.shadowPaint.setShadowLayer((float) mfsActivity.dp(12), 0.0f, (float) mfsActivity.dp(5), Color.parseColor("#55000000"));
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth((float) mfsActivity.dp(1));
        this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        this.titlePaint.setColor(-1);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize((float) mfsActivity.dp(21));
        Typeface typeface = Typeface.DEFAULT;
        this.titlePaint.setTypeface(Typeface.create(typeface, 1));
        this.subtitlePaint.setColor(-1);
        this.subtitlePaint.setTextSize((float) mfsActivity.dp(16));
        this.subtitlePaint.setTypeface(Typeface.create(typeface, 1));
        this.subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public HoldToConfirmView2(TransferActivity transferActivity, Context context) {
        super(context);
        this.mode = 1;
        this.evaluator = transferActivity;
        int i = TransferActivity.DEFAULT_MODE;
        this.label = "Tap and hold to confirm transfer";
        setClickable(true);
        setFocusable(true);
        setLayerType(1, null);
        this.shadowPaint.setShadowLayer((float) transferActivity.dp(12), 0.0f, (float) transferActivity.dp(5), Color.parseColor("#55000000"));
        this.icon = BitmapFactory.decodeResource(getResources(), R.drawable.zpay_icon);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth((float) transferActivity.dp(1));
        this.strokePaint.setColor(Color.parseColor("#99FFFFFF"));
        this.titlePaint.setColor(-1);
        this.titlePaint.setTextAlign(Paint.Align.CENTER);
        this.titlePaint.setTextSize((float) transferActivity.dp(21));
        Typeface typeface = Typeface.DEFAULT;
        this.titlePaint.setTypeface(Typeface.create(typeface, 1));
        this.subtitlePaint.setColor(-1);
        this.subtitlePaint.setTextSize((float) transferActivity.dp(16));
        this.subtitlePaint.setTypeface(Typeface.create(typeface, 1));
        this.subtitlePaint.setTextAlign(Paint.Align.CENTER);
    }

    public final void setLabel(String str) {
        String str2;
        switch (this.mode) {
            case 0:
                if (str.trim().isEmpty()) {
                    StringBuilder sb = new StringBuilder("Tap and hold to confirm ");
                    int i = MfsActivity.DEFAULT_MODE;
                    sb.append(((MfsActivity) this.evaluator).providerName);
                    str2 = sb.toString();
                } else {
                    str2 = str.trim();
                }
                this.label = str2;
                invalidate();
                return;
            default:
                if (str.trim().isEmpty()) {
                    int i2 = TransferActivity.DEFAULT_MODE;
                    str2 = "Tap and hold to confirm transfer";
                } else {
                    str2 = str.trim();
                }
                this.label = str2;
                invalidate();
                return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int i = this.mode;
        ActivityHost obj2 = this.evaluator;
        Paint paint2 = this.shadowPaint;
        Paint paint3 = this.circlePaint;
        Paint paint4 = this.strokePaint;
        switch (i) {
            case 0: {
                MfsActivity mfsActivity = (MfsActivity) obj2;
                super.onDraw(canvas);
                float width = (float) getWidth();
                float height = (float) getHeight();
                if (width > 0.0f && height > 0.0f) {
                    int i2 = MfsActivity.DEFAULT_MODE;
                    float dp = (float) mfsActivity.dp(4);
                    float dp2 = height - ((float) mfsActivity.dp(3));
                    float dp3 = (float) mfsActivity.dp(28);
                    float dp4 = dp + ((float) mfsActivity.dp(39));
                    // card outline: curved top edge, rounded bottom corners
                    Path path2 = this.clipPath;
                    path2.reset();
                    path2.moveTo(0.0f, dp4);
                    path2.cubicTo(0.2f * width, dp + ((float) mfsActivity.dp(2)), width * 0.8f, dp + ((float) mfsActivity.dp(2)), width, dp4);
                    path2.lineTo(width, dp2 - dp3);
                    path2.quadTo(width, dp2, width - dp3, dp2);
                    path2.lineTo(dp3, dp2);
                    path2.quadTo(0.0f, dp2, 0.0f, dp2 - dp3);
                    path2.close();
                    paint2.setShader(new LinearGradient(0.0f, dp, width, dp2, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
                    canvas.drawPath(path2, paint2);
                    paint3.setShader(null);
                    paint3.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.clipPath(path2);
                    paint3.setColor(Color.parseColor("#20FFFFFF"));
                    canvas.drawCircle(0.84f * width, dp + ((float) mfsActivity.dp(50)), (float) mfsActivity.dp(41), paint3);
                    paint3.setColor(Color.parseColor("#1500E6A5"));
                    canvas.drawCircle(0.37f * width, dp + ((float) mfsActivity.dp(43)), (float) mfsActivity.dp(58), paint3);
                    paint3.setColor(Color.parseColor("#11000000"));
                    canvas.drawCircle(0.16f * width, dp2 - ((float) mfsActivity.dp(18)), (float) mfsActivity.dp(48), paint3);
                    canvas.restore();
                    if (this.progress > 0) {
                        // animated wave edge that follows the hold progress
                        float max = Math.max((float) mfsActivity.dp(24), (((float) this.progress) * width) / 100.0f);
                        float currentTimeMillis = (((float) (System.currentTimeMillis() % 1400)) / 1400.0f) * 120.0f;
                        LinearGradient linearGradient = new LinearGradient(0.0f, dp, width, dp2, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP);
                        Paint paint = this.wavePaint;
                        paint.setShader(linearGradient);
                        Path path = this.wavePath;
                        path.reset();
                        path.moveTo(0.0f, dp);
                        path.lineTo(max, dp);
                        float dp5 = (float) mfsActivity.dp(8);
                        for (float f9 = dp; f9 <= dp2 + dp5; f9 += dp5) {
                            path.lineTo(Math.min(width, Math.max(0.0f, max + (((float) Math.sin((double) ((f9 + currentTimeMillis) * 0.065f))) * ((float) mfsActivity.dp(7))))), Math.min(f9, dp2));
                        }
                        path.lineTo(0.0f, dp2);
                        path.close();
                        canvas.save();
                        canvas.clipPath(path2);
                        canvas.drawPath(path, paint);
                        canvas.restore();
                    }
                    canvas.drawPath(path2, paint4);
                    float f10 = width / 2.0f;
                    float dp6 = dp + ((float) mfsActivity.dp(42));
                    int i3 = MfsActivity.DEFAULT_MODE;
                    float dp7 = (float) mfsActivity.dp(22);
                    paint3.setShader(null);
                    paint3.setStyle(Paint.Style.FILL);
                    paint3.setColor(Color.parseColor("#22FFFFFF"));
                    canvas.drawCircle(f10, dp6, dp7, paint3);
                    paint4.setColor(-1);
                    canvas.drawCircle(f10, dp6, dp7, paint4);
                    paint4.setColor(Color.parseColor("#99FFFFFF"));
                    float dp8 = ((float) mfsActivity.dp(28)) / 2.0f;
                    RectF rectF2 = this.iconBounds;
                    rectF2.set(f10 - dp8, dp6 - dp8, f10 + dp8, dp6 + dp8);
                    if (this.icon != null) {
                        canvas.drawBitmap(this.icon, null, rectF2, this.iconPaint);
                    } else {
                        canvas.drawText("Z", f10, dp6 + ((float) mfsActivity.dp(8)), this.titlePaint);
                    }
                    float f11 = dp2 - ((float) mfsActivity.dp(28));
                    String str2 = this.label;
                    float width2 = ((float) getWidth()) - ((float) mfsActivity.dp(38));
                    Paint paint5 = this.subtitlePaint;
                    paint5.setTextSize((float) mfsActivity.dp(16));
                    paint5.setTextSize((float) mfsActivity.dp(paint5.measureText(str2) > width2 ? 15 : 16));
                    canvas.drawText(str2, f10, f11, paint5);
                    if (this.animating && this.progress < 100) {
                        postInvalidateDelayed(16);
                    }
                }
                break;
            }
            default: {
                TransferActivity transferActivity = (TransferActivity) obj2;
                super.onDraw(canvas);
                float width3 = (float) getWidth();
                float height2 = (float) getHeight();
                if (width3 > 0.0f && height2 > 0.0f) {
                    int i4 = TransferActivity.DEFAULT_MODE;
                    float dp9 = (float) transferActivity.dp(4);
                    float dp10 = height2 - ((float) transferActivity.dp(3));
                    float dp11 = (float) transferActivity.dp(28);
                    float dp12 = dp9 + ((float) transferActivity.dp(39));
                    // card outline: curved top edge, rounded bottom corners
                    Path path3 = this.clipPath;
                    path3.reset();
                    path3.moveTo(0.0f, dp12);
                    path3.cubicTo(0.2f * width3, dp9 + ((float) transferActivity.dp(2)), width3 * 0.8f, dp9 + ((float) transferActivity.dp(2)), width3, dp12);
                    path3.lineTo(width3, dp10 - dp11);
                    path3.quadTo(width3, dp10, width3 - dp11, dp10);
                    path3.lineTo(dp11, dp10);
                    path3.quadTo(0.0f, dp10, 0.0f, dp10 - dp11);
                    path3.close();
                    paint2.setShader(new LinearGradient(0.0f, dp9, width3, dp10, new int[]{Color.parseColor("#0A315F"), Color.parseColor("#047E73"), Color.parseColor("#0CBF8D")}, new float[]{0.0f, 0.58f, 1.0f}, Shader.TileMode.CLAMP));
                    canvas.drawPath(path3, paint2);
                    paint3.setShader(null);
                    paint3.setStyle(Paint.Style.FILL);
                    canvas.save();
                    canvas.clipPath(path3);
                    paint3.setColor(Color.parseColor("#20FFFFFF"));
                    canvas.drawCircle(0.84f * width3, dp9 + ((float) transferActivity.dp(50)), (float) transferActivity.dp(41), paint3);
                    paint3.setColor(Color.parseColor("#1500E6A5"));
                    canvas.drawCircle(0.37f * width3, dp9 + ((float) transferActivity.dp(43)), (float) transferActivity.dp(58), paint3);
                    paint3.setColor(Color.parseColor("#11000000"));
                    canvas.drawCircle(0.16f * width3, dp10 - ((float) transferActivity.dp(18)), (float) transferActivity.dp(48), paint3);
                    canvas.restore();
                    if (this.progress > 0) {
                        // animated wave edge that follows the hold progress
                        float max2 = Math.max((float) transferActivity.dp(24), (((float) this.progress) * width3) / 100.0f);
                        float currentTimeMillis2 = (((float) (System.currentTimeMillis() % 1400)) / 1400.0f) * 120.0f;
                        LinearGradient linearGradient = new LinearGradient(0.0f, dp9, width3, dp10, Color.parseColor("#2FE88B"), Color.parseColor("#00C6A7"), Shader.TileMode.CLAMP);
                        Paint paint6 = this.wavePaint;
                        paint6.setShader(linearGradient);
                        Path path4 = this.wavePath;
                        path4.reset();
                        path4.moveTo(0.0f, dp9);
                        path4.lineTo(max2, dp9);
                        float dp13 = (float) transferActivity.dp(8);
                        for (float f13 = dp9; f13 <= dp10 + dp13; f13 += dp13) {
                            path4.lineTo(Math.min(width3, Math.max(0.0f, max2 + (((float) Math.sin((double) ((f13 + currentTimeMillis2) * 0.065f))) * ((float) transferActivity.dp(7))))), Math.min(f13, dp10));
                        }
                        path4.lineTo(0.0f, dp10);
                        path4.close();
                        canvas.save();
                        canvas.clipPath(path3);
                        canvas.drawPath(path4, paint6);
                        canvas.restore();
                    }
                    canvas.drawPath(path3, paint4);
                    float f14 = width3 / 2.0f;
                    float dp14 = dp9 + ((float) transferActivity.dp(42));
                    int i6 = TransferActivity.DEFAULT_MODE;
                    float dp15 = (float) transferActivity.dp(22);
                    paint3.setShader(null);
                    paint3.setStyle(Paint.Style.FILL);
                    paint3.setColor(Color.parseColor("#22FFFFFF"));
                    canvas.drawCircle(f14, dp14, dp15, paint3);
                    paint4.setColor(-1);
                    canvas.drawCircle(f14, dp14, dp15, paint4);
                    paint4.setColor(Color.parseColor("#99FFFFFF"));
                    float dp16 = ((float) transferActivity.dp(28)) / 2.0f;
                    this.iconBounds.set(f14 - dp16, dp14 - dp16, f14 + dp16, dp14 + dp16);
                    if (this.icon != null) {
                        canvas.drawBitmap(this.icon, null, this.iconBounds, this.iconPaint);
                    } else {
                        canvas.drawText("Z", f14, dp14 + ((float) transferActivity.dp(8)), this.titlePaint);
                    }
                    float f16 = dp10 - ((float) transferActivity.dp(28));
                    String str3 = this.label;
                    float width4 = ((float) getWidth()) - ((float) transferActivity.dp(38));
                    Paint paint7 = this.subtitlePaint;
                    paint7.setTextSize((float) transferActivity.dp(16));
                    paint7.setTextSize((float) transferActivity.dp(paint7.measureText(str3) > width4 ? 15 : 16));
                    canvas.drawText(str3, f14, f16, paint7);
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
