/*
 * Turns a receipt chosen by content Uri into an upload-ready temp file under the app's cache.
 * prepareReceipt copies the Uri into a source file through copyUriToFile with a 5 MB cap. It keeps
 * the file as a PDF when the mime type, name or leading bytes say so; otherwise compressImage
 * decodes it at a bounded sample size, turns it upright through applyExifRotation, flattens any
 * alpha onto white and re-encodes it as JPEG under the same cap. Temp files are deleted when a
 * step fails, and decoded bitmaps are recycled before compressImage returns.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import app.callbacks.TempFile;

public abstract class ReceiptFiles {
    /**
     * Cap shared by the raw copy and the re-encoded JPEG: 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final long MAX_FILE_BYTES = 5L * 1024L * 1024L;
    /**
     * Images whose width × height exceeds this are rejected before any pixels are decoded.
     */
    private static final long MAX_PIXEL_COUNT = 100_000_000L;
    /**
     * The sample size grows until the decoded image fits this pixel budget and MAX_EDGE_PIXELS on
     * its longer side.
     */
    private static final long MAX_DECODED_PIXEL_COUNT = 4_000_000L;
    private static final int MAX_EDGE_PIXELS = 8_192;

    public static void copyUriToFile(Context context, Uri uri, File target) throws IOException {
        long total = 0;
        try (InputStream input = context.getContentResolver().openInputStream(uri);
             FileOutputStream output = new FileOutputStream(target)) {
            // openInputStream can return null; try-with-resources still closes the target stream
            // when this throws.
            if (input == null) {
                throw new IOException("Receipt could not be opened");
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Written as read > limit - total, checked before writing; e.g. with 5,242,000
                // bytes copied only 880 remain, so a full 8,192-byte read fails and the file never
                // passes the cap.
                if (read > MAX_FILE_BYTES - total) {
                    throw new IOException("Receipt exceeds the 5 MB limit");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            // A zero-byte copy is an error rather than an empty upload.
            if (total == 0) {
                throw new IOException("Receipt is empty");
            }
        }
    }

    public static TempFile prepareReceipt(Context context, Uri uri, String requestedMimeType,
            String requestedFileName) throws IOException {
        if (uri == null) {
            throw new IOException("Receipt is unavailable");
        }
        // Both the copied source and any re-encoded JPEG live in this cache subdirectory, made on
        // first use.
        File cacheDirectory = new File(context.getCacheDir(), "receipt_uploads");
        if (!cacheDirectory.isDirectory() && !cacheDirectory.mkdirs()) {
            throw new IOException("Receipt cache is unavailable");
        }
        File source = File.createTempFile("receipt-source-", ".upload", cacheDirectory);
        TempFile image;
        try {
            copyUriToFile(context, uri, source);
            // Null hints become empty strings so the checks below need no null tests; Locale.ROOT
            // lowercasing lets ".PDF" match too.
            String mimeType = requestedMimeType == null ? "" : requestedMimeType.trim();
            String fileName = requestedFileName == null ? "" : requestedFileName.trim().toLowerCase(Locale.ROOT);
            boolean pdf = "application/pdf".equalsIgnoreCase(mimeType)
                    || fileName.endsWith(".pdf");
            // The bytes are read only when neither hint says PDF; a file shorter than five bytes
            // gets -1 from read and fails.
            if (!pdf) {
                // PDF documents start with the "%PDF-" signature.
                try (FileInputStream input = new FileInputStream(source)) {
                    pdf = input.read() == '%'
                            && input.read() == 'P'
                            && input.read() == 'D'
                            && input.read() == 'F'
                            && input.read() == '-';
                }
            }
            if (pdf) {
                // A PDF is returned as the copied source itself, which is why the delete below
                // sits after the try and is skipped here.
                return new TempFile(source, "receipt.pdf", "application/pdf");
            }
            image = compressImage(source, cacheDirectory);
        } catch (Throwable error) {
            //noinspection ResultOfMethodCallIgnored
            source.delete();
            // Any failure, unchecked ones included, removes the partial source before the original
            // error is rethrown.
            throw error;
        }
        // The image was re-encoded into its own file, so the copied source is no longer needed.
        //noinspection ResultOfMethodCallIgnored
        source.delete();
        return image;
    }

    public static TempFile compressImage(File source, File cacheDirectory) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
        // pixels, so limits are checked cheaply.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
        // A file BitmapFactory cannot read leaves outMimeType null, so it fails this check too.
        boolean supportedMime = "image/jpeg".equals(bounds.outMimeType)
                || "image/png".equals(bounds.outMimeType)
                || "image/webp".equals(bounds.outMimeType);
        // Width and height are multiplied as longs so large dimensions cannot overflow int.
        if (!supportedMime || bounds.outWidth <= 0 || bounds.outHeight <= 0
                || (long) bounds.outWidth * (long) bounds.outHeight > MAX_PIXEL_COUNT) {
            throw new IOException("Receipt image is invalid or unsupported");
        }

        // E.g. 6000×4000: sample 1 gives 24,000,000 pixels, 2 gives 6,000,000, 4 gives 1500×1000 =
        // 1,500,000, which passes.
        int sampleSize = 1;
        while (true) {
            // Ceiling division rounds the estimate up, e.g. a width of 6001 at sample 2 counts as
            // 3001.
            long decodedWidth = (bounds.outWidth + sampleSize - 1L) / sampleSize;
            long decodedHeight = (bounds.outHeight + sampleSize - 1L) / sampleSize;
            long decodedPixels = decodedWidth * decodedHeight;
            // The edge test uses integer division, so a 20,000×100 image needs sample 4 to bring
            // 20,000 down to 5,000 even though its pixel count already fits.
            if (decodedPixels <= MAX_DECODED_PIXEL_COUNT
                    && Math.max(bounds.outWidth, bounds.outHeight) / sampleSize <= MAX_EDGE_PIXELS) {
                break;
            }
            // Doubling keeps the sample size a power of two, the kind of value inSampleSize
            // honors.
            sampleSize *= 2;
        }

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = sampleSize;
        decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Each stage has its own variable so finally can recycle each distinct bitmap once and
        // delete an output file not handed off.
        Bitmap bitmap = null;
        Bitmap oriented = null;
        Bitmap prepared = null;
        File output = null;
        try {
            bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), decodeOptions);
            if (bitmap == null) {
                throw new IOException("Receipt image could not be decoded");
            }
            // The result may be the same object as bitmap, which is why finally compares
            // references before recycling.
            oriented = applyExifRotation(source, bitmap);
            prepared = oriented;
            if (oriented.hasAlpha()) {
                // JPEG has no alpha channel; flatten it onto white before compression.
                prepared = Bitmap.createBitmap(oriented.getWidth(), oriented.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(prepared);
                canvas.drawColor(0xFFFFFFFF);
                canvas.drawBitmap(oriented, 0, 0, null);
                // The opaque copy is what gets encoded; oriented is left unchanged and recycled in
                // finally.
                prepared.setHasAlpha(false);
            }

            output = File.createTempFile("receipt-image-", ".jpg", cacheDirectory);
            // Lower qualities are tried in turn, keeping the first result between 1 byte and
            // MAX_FILE_BYTES; each pass overwrites the same file because append is false.
            int[] qualities = {95, 90, 85};
            for (int quality : qualities) {
                try (FileOutputStream outputStream = new FileOutputStream(output, false)) {
                    if (!prepared.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)) {
                        throw new IOException("Receipt image could not be encoded");
                    }
                }
                if (output.length() > 0 && output.length() <= MAX_FILE_BYTES) {
                    TempFile result = new TempFile(output, "receipt.jpg", "image/jpeg");
                    // Clearing output hands the file to the returned TempFile, so finally does not
                    // delete it.
                    output = null;
                    return result;
                }
            }
            // Reached when quality 85 still gives an empty file or one over the cap.
            throw new IOException("Prepared receipt exceeds the 5 MB limit");
        } catch (OutOfMemoryError error) {
            // Out of memory while decoding or encoding becomes an IOException with the error as
            // cause, and finally still frees what was allocated.
            throw new IOException("Receipt image is too large to prepare safely", error);
        } finally {
            // Recycled from the last stage back, skipping a stage that is the same object as the
            // one before it so no bitmap is recycled twice.
            if (prepared != null && prepared != oriented) {
                prepared.recycle();
            }
            if (oriented != null && oriented != bitmap) {
                oriented.recycle();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (output != null) {
                //noinspection ResultOfMethodCallIgnored
                output.delete();
            }
        }
    }

    public static Bitmap applyExifRotation(File source, Bitmap bitmap) {
        ExifInterface exif;
        // An unreadable EXIF block leaves the bitmap as decoded.
        try {
            exif = new ExifInterface(source);
        } catch (IOException error) {
            return bitmap;
        }
        // EXIF orientation codes; 1 (the fallback) means the image is stored upright.
        int degrees = switch (exif.getAttributeInt("Orientation", 1)) {
            case 6, 7 -> 90;
            case 3, 4 -> 180;
            case 5, 8 -> 270;
            default -> 0;
        };
        int orientation = exif.getAttributeInt("Orientation", 1);
        // Codes 2, 4, 5 and 7 are the mirrored EXIF orientations; e.g. 7 gives a horizontal flip
        // plus a 90-degree turn.
        boolean mirrored = orientation == 2
                || orientation == 7
                || orientation == 4
                || orientation == 5;
        // Upright input returns the given bitmap itself, not a new one.
        if (degrees == 0 && !mirrored) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        if (mirrored) {
            // The flip goes in before the rotation; for 90 and 270 degrees the two orders give
            // different results.
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(degrees);
        // A new, filtered bitmap is made; compressImage then recycles it and the original
        // separately.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
