package image;

import android.graphics.Bitmap;
import android.widget.ImageView;

import app.core.BitmapDecoder;

import com.solriro.app.AddMoneyActivity;

/**
 * Loads a payment account's logo off the main thread; the fallback icon already shown stays when
 * the logo can't be had.
 */
public final class ImageCallback implements Runnable {
    public final AddMoneyActivity activity;
    public final String url;
    public final ImageView target;
    public final int fallbackIcon;

    public ImageCallback(AddMoneyActivity activity, String url, ImageView target, int fallbackIcon) {
        this.activity = activity;
        this.url = url;
        this.target = target;
        this.fallbackIcon = fallbackIcon;
    }

    @Override
    public final void run() {
        Bitmap logo;
        try {
            byte[] bytes = activity.authStore.downloadBytes(15000, 2 * 1024 * 1024, url);
            logo = BitmapDecoder.decode(2 * 1024 * 1024, 256, 256, bytes);
        } catch (Exception e) {
            logo = null;
        }
        if (logo == null) {
            return;
        }
        final Bitmap loaded = logo;
        activity.runOnUiThread(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                target.setImageBitmap(loaded);
            }
        });
    }
}
