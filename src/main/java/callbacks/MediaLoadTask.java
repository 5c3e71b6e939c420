package callbacks;

import android.graphics.Bitmap;
import android.view.View;

import app.core.BitmapDecoder;

import com.solriro.app.znews.ZNewsCreatePostActivity;

/**
 * Background loads by kind. Kind 27: the current image of a ZNews post being edited, fetched from
 * the authenticated media endpoint (znews/media/content.php) into the preview.
 */
public final class MediaLoadTask implements Runnable {
    /** Post images are at most a few MiB; the client caps downloads at 15 MiB anyway. */
    private static final int MAX_MEDIA_BYTES = 10 * 1024 * 1024;

    public final int kind;
    public final Object target;
    public final String url;

    public MediaLoadTask(int kind, Object target, String url) {
        this.kind = kind;
        this.target = target;
        this.url = url;
    }

    @Override
    public final void run() {
        if (kind != 27) {
            return;
        }
        ZNewsCreatePostActivity activity = (ZNewsCreatePostActivity) target;
        Bitmap bitmap;
        try {
            byte[] bytes = activity.apiClient.downloadBytes(30000, MAX_MEDIA_BYTES, url);
            bitmap = BitmapDecoder.decode(MAX_MEDIA_BYTES, 1600, 1600, bytes);
        } catch (Exception e) {
            bitmap = null;
        }
        if (Thread.currentThread().isInterrupted()) {
            // The screen closed (shutdownNow) while loading.
            return;
        }
        final Bitmap loaded = bitmap;
        activity.runOnUiThread(() -> {
            // A newly picked image or a removal wins over the old image arriving late.
            if (activity.isFinishing() || activity.isDestroyed()
                    || activity.imageUri != null || activity.removeImageCheckBox.isChecked()) {
                return;
            }
            if (loaded != null) {
                activity.imageView.setImageBitmap(loaded);
            } else {
                activity.imageView.setVisibility(View.GONE);
                activity.statusText.setText(
                        "The current image could not be loaded. It stays on the post unless you replace or remove it."
                );
            }
        });
    }
}
