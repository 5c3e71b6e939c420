/*
 * Loads one image for ContactUsActivity off the UI thread and hands the result to an
 * ImageUpdateTask posted to the UI thread. It tries the activity's disk cache first, then
 * downloads and decodes the image, storing it in the memory LruCache and writing a JPEG copy for
 * next time. The generation number and URL travel with the result, so the UI side can drop images
 * for stale requests or recycled views.
 */
package app.callbacks;

import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.solriro.app.ContactUsActivity;


import java.io.File;
import java.io.FileOutputStream;

public final class ImageLoadTask2 implements Runnable {
    public final ContactUsActivity activity;
    public final String cacheKey;
    public final int generation;
    public final String url;
    public final ImageView imageView;
    public final int targetSize;

    public ImageLoadTask2(ContactUsActivity activity, String cacheKey, int generation, String url, ImageView imageView, int targetSize) {
        this.activity = activity;
        this.cacheKey = cacheKey;
        this.generation = generation;
        this.url = url;
        this.imageView = imageView;
        this.targetSize = targetSize;
    }

    @Override
    public final void run() {
        String cacheKey = this.cacheKey;
        int generation = this.generation;
        String url = this.url;
        ImageView imageView = this.imageView;
        int targetSize = this.targetSize;
        ContactUsActivity activity = this.activity;
        LruCache<String, Bitmap> cache = activity.bitmapCache;
        try {
            // A disk hit is also put into the memory cache and posted in mode 0, which skips the
            // download.
            Bitmap cached = activity.readCachedBitmap(cacheKey);
            if (cached != null) {
                cache.put(cacheKey, cached);
                activity.runOnUiThread(new ImageUpdateTask(activity, generation, url, imageView, cached, 0));
                return;
            }
            byte[] bytes = activity.apiClient.downloadBytes(60000, 15728640, url);
            // The decode size never drops below 120; a targetSize of 80, for example, decodes at
            // 120, while 300 stays 300.
            Bitmap bitmap = ContactUsActivity.decodeScaledBitmap(Math.max(120, targetSize), bytes);
            if (bitmap != null) {
                cache.put(cacheKey, bitmap);
                // Writing the disk copy is best effort; the decoded bitmap is shown either way.
                try {
                    File file = activity.cacheImageFile(cacheKey);
                    File parentFile = file.getParentFile();
                    if (parentFile != null && !parentFile.exists()) {
                        // Missing cache folders are created before the file is opened.
                        parentFile.mkdirs();
                    }
                    try (FileOutputStream stream = new FileOutputStream(file)) {
                        // The disk copy is saved as JPEG at quality 82, whatever format the
                        // download had.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 82, stream);
                    }
                } catch (Exception ignored) {
                }
            }
            // Mode 1 is posted even when decoding gave null; that mode leaves the view unchanged
            // for a null bitmap.
            activity.runOnUiThread(new ImageUpdateTask(activity, generation, url, imageView, bitmap, 1));
        } catch (Exception ignored) {
            // Any failure in the read, download or decode posts a null bitmap, so the UI side
            // still gets a reply.
            activity.runOnUiThread(new ImageUpdateTask(activity, generation, url, imageView, null, 1));
        }
    }
}
