package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes downloaded images no larger than the screen needs: the sample size doubles until the
 * image fits the bounds, so a large photo never fills memory.
 */
public final class BitmapDecoder {

    /** Null for no bytes, too many bytes, or bytes that are not an image. */
    public static Bitmap decode(int maxBytes, int maxWidth, int maxHeight, byte[] bytes) {
        if (bytes == null || bytes.length == 0 || bytes.length > maxBytes) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (bounds.outWidth / sample > maxWidth || bounds.outHeight / sample > maxHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public static Bitmap decode(InputStream input, int maxWidth, int maxHeight) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while ((count = input.read(chunk)) != -1) {
            buffer.write(chunk, 0, count);
        }
        return decode(Integer.MAX_VALUE, maxWidth, maxHeight, buffer.toByteArray());
    }
}
