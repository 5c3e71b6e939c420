/*
 * Paints five translucent circles as a decorative background, each placed at a fixed fraction of
 * the drawable's width and of a reference height, with its radius taken from the activity's dp
 * helper. One shared Paint is recoloured before each circle, so the draw order and colours are set
 * only in draw. The alpha and colour filter that callers pass in are forwarded to that same Paint.
 */
package app.callbacks;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.solriro.app.ContactUsActivity;

public final class BackgroundCirclesDrawable extends Drawable {

    public final ContactUsActivity activity;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BackgroundCirclesDrawable(ContactUsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void draw(Canvas canvas) {
        int w = getBounds().width();
        int h = getBounds().height();
        // The taller of the bounds and the display is the vertical reference. For example, with
        // 300 px bounds on a 2000 px display, the circles sit at y = 200, 560, 1040, 1520 and
        // 1840, so only the first falls inside the bounds.
        int screenH = Math.max(h, activity.getResources().getDisplayMetrics().heightPixels);
        // Zero or negative sizes, such as before layout, draw nothing rather than placing every
        // circle at the origin.
        if (w <= 0 || screenH <= 0) {
            return;
        }

        paint.setColor(Color.parseColor("#1239E98E"));
        canvas.drawCircle(w * 0.88f, screenH * 0.10f, activity.dp(58), paint);

        paint.setColor(Color.parseColor("#102BDA79"));
        canvas.drawCircle(w * 0.10f, screenH * 0.28f, activity.dp(42), paint);

        paint.setColor(Color.parseColor("#0E2FA7B0"));
        canvas.drawCircle(w * 0.72f, screenH * 0.52f, activity.dp(68), paint);

        paint.setColor(Color.parseColor("#0C39E98E"));
        canvas.drawCircle(w * 0.18f, screenH * 0.76f, activity.dp(64), paint);

        paint.setColor(Color.parseColor("#0E2BDA79"));
        canvas.drawCircle(w * 0.86f, screenH * 0.92f, activity.dp(46), paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent because the circles are partly transparent and the rest of the bounds is
        // left unpainted.
        return PixelFormat.TRANSLUCENT;
    }
}
