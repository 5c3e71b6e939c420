/*
 * Turns camera planes and bitmaps into NV21 bytes: w*h luma values followed by interleaved V,U
 * pairs at half resolution. imageToNv21Buffer picks a path by format. YUV_420_888 planes go to
 * planesToNv21, which bulk-copies chroma that is already interleaved or otherwise falls back to
 * copyPlane. Bitmaps are converted pixel by pixel.
 */
package app.core;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public abstract class ImageConverter {

    /**
     * For 4x2 input the array holds 8 luma bytes plus 4 chroma bytes, 12 in all.
     */
    public static ByteBuffer planesToNv21(Image.Plane[] planes, int w, int h) {
        int ySize = w * h;
        int uvSize = ySize / 4;
        byte[] nv21 = new byte[uvSize + uvSize + ySize];

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int savedVPos = vBuffer.position();
        int savedUPos = uBuffer.limit();

        // Check whether the V plane is the U plane shifted by one byte (already interleaved).
        ((Buffer) vBuffer).position(savedVPos + 1);
        ((Buffer) uBuffer).limit(savedUPos - 1);

        // Shifting V's position and U's limit by one compares V from its second byte with U minus
        // its last byte. A match at the expected length means both planes view one VU-interleaved
        // buffer. Both are restored afterwards because the bulk gets below read from the current
        // position.
        boolean uvInterleaved = vBuffer.remaining() == (ySize + ySize) / 4 - 2
            && vBuffer.compareTo(uBuffer) == 0;

        ((Buffer) vBuffer).position(savedVPos);
        ((Buffer) uBuffer).limit(savedUPos);

        // In the interleaved case one V byte is copied first, then the rest of the chroma block
        // comes from U, which starts a byte later. Otherwise V fills the even offsets and U the
        // odd offsets after the luma.
        if (uvInterleaved) {
            planes[0].getBuffer().get(nv21, 0, ySize);
            ByteBuffer uBufferRewind = planes[1].getBuffer();
            planes[2].getBuffer().get(nv21, ySize, 1);
            uBufferRewind.get(nv21, ySize + 1, (ySize + ySize) / 4 - 1);
        } else {
            copyPlane(planes[0], w, h, nv21, 0, 1);
            copyPlane(planes[1], w, h, nv21, ySize + 1, 2);
            copyPlane(planes[2], w, h, nv21, ySize, 2);
        }

        return ByteBuffer.wrap(nv21);
    }

    public static final void copyPlane(Image.Plane plane, int w, int h, byte[] nv21Buffer, int nv21Index, int pixelStride) {
        ByteBuffer buffer = plane.getBuffer();

        ((Buffer) buffer).rewind();

        int limit = buffer.limit();
        // Rows are the limit divided by the row stride, rounded up, since the last row may be
        // short; h / rowCount gives the vertical step. A 4x4 chroma plane with stride 4, pixel
        // stride 2 and limit 7 has 2 rows and a step of 2, and reads offsets 0, 2, 4 and 6. An
        // empty buffer gives 0 rows and returns before the division.
        int rowCount = (plane.getRowStride() + limit - 1) / plane.getRowStride();

        if (rowCount == 0) {
            return;
        }

        int maxDepth = h / rowCount;
        int counter = 0;

        for (int row = 0; row < rowCount; row++) {
            for (int pos = counter, col = 0; col < w / maxDepth; pos += plane.getPixelStride(), col++) {
                nv21Buffer[nv21Index] = buffer.get(pos);
                nv21Index += pixelStride;
            }
            counter += plane.getRowStride();
        }
    }

    /**
     * Format -1 marks bitmap input. Other unlisted formats raise u7.a_2 with code 13, and every
     * throwable is rethrown unchanged.
     */
    public static ByteBuffer imageToNv21Buffer(f8.a_2 image) {
        try {
            int format = image.f_2;
            if (format != -1) {
                if (format == ImageFormat.NV21) {
                    u4.t_2.f(null);
                    throw null;
                }
                if (format != ImageFormat.YUV_420_888) {
                    if (format != ImageFormat.YV12) {
                        throw new u7.a_2(13, "Unsupported image format");
                    }
                    u4.t_2.f(null);
                    throw null;
                }
                Image.Plane[] planes = image.b();
                u4.t_2.f(planes);
                return planesToNv21(planes, image.c, image.d);
            }

            // Bitmap input: convert ARGB pixels to NV21.
            Bitmap bitmap = image.a;
            u4.t_2.f(bitmap);
            Bitmap working = bitmap;
            // getPixels cannot read hardware bitmaps, so those are first copied to ARGB_8888.
            if (working.getConfig() == Bitmap.Config.HARDWARE) {
                working = working.copy(Bitmap.Config.ARGB_8888, working.isMutable());
            }

            int width = working.getWidth();
            int height = working.getHeight();
            int size = width * height;
            int[] pixels = new int[size];
            working.getPixels(pixels, 0, width, 0, 0, width, height);

            int chunkWidth = (int) Math.ceil(width / 2.0);
            // There is one V,U pair per 2x2 block, rounded up, so a 3x3 bitmap needs 9 + 8 = 17
            // bytes.
            int singleBufferSize = size + chunkWidth * 2 * ((int) Math.ceil(height / 2.0));

            ByteBuffer result = ByteBuffer.allocateDirect(singleBufferSize);
            int nvPos = 0;
            int uvPos = size;
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int pix = pixels[nvPos];
                    int b0 = pix & 0xFF;
                    int b1 = (pix >> 8) & 0xFF;
                    int b2 = (pix >> 16) & 0xFF;

                    // b2, b1 and b0 are red, green and blue. White gives ((220*255 + 128) >> 8) +
                    // 16 = 235. Values are clamped only from above.
                    result.put(nvPos, (byte) Math.min(255, ((66 * b2 + 129 * b1 + 25 * b0 + 128) >> 8) + 16));
                    int nextPos = nvPos + 1;

                    if (row % 2 == 0 && nvPos % 2 == 0) {
                        result.put(uvPos, (byte) Math.min(255, ((112 * b2 - 94 * b1 - 18 * b0 + 128) >> 8) + 128));
                        uvPos++;
                        result.put(uvPos, (byte) Math.min(255, ((-38 * b2 - 74 * b1 + 112 * b0 + 128) >> 8) + 128));
                        uvPos++;
                    }

                    nvPos = nextPos;
                }
            }

            return result;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int rotation, int width, int height) {
        if (rotation == 0) {
            return Bitmap.createBitmap(bitmap, 0, 0, width, height);
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
