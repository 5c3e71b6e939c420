/*
 * Stand-in for ML Kit barcode scanning (com.google.mlkit.vision.barcode.BarcodeScanning), whose
 * native model can't run here (MlKitContext is never initialised off a device): getClient hands
 * back a BarcodeScanner that decodes QR codes for real with ZXing (com.google.zxing:core), from a
 * bitmap (gallery image), a camera frame's luminance plane or an NV21/YV12 buffer. Enable it in a
 * test with @Config(shadows = ShadowBarcodeScanning.class).
 */
package stubs.mlkit;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.Image;

import com.google.android.gms.common.Feature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.odml.image.MlImage;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BarcodeScanning.class)
public class ShadowBarcodeScanning {

    @Implementation
    protected static BarcodeScanner getClient() {
        return new ZxingScanner();
    }

    @Implementation
    protected static BarcodeScanner getClient(BarcodeScannerOptions options) {
        // The options are ignored in this stub, unlike ML Kit, which scans only for the formats
        // they name; this client looks for QR codes whatever was asked.
        return new ZxingScanner();
    }

    /** QR codes only (the app asks for FORMAT_QR_CODE); no code found is an empty list, as in ML Kit. */
    public static final class ZxingScanner implements BarcodeScanner {
        @Override
        public Task<List<Barcode>> process(InputImage image) {
            try {
                return Tasks.forResult(decode(luminance(image)));
            } catch (Exception e) {
                return Tasks.forException(e);
            }
        }

        @Override
        public Task<List<Barcode>> process(MlImage image) {
            // MlImage input fails the task in this stub, while ML Kit's scanner accepts it.
            return Tasks.forException(new UnsupportedOperationException("MlImage input is not supported here"));
        }

        @Override
        public Task<List<Barcode>> process(Bitmap bitmap, int rotation) {
            return process(InputImage.fromBitmap(bitmap, rotation));
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotation) {
            return process(InputImage.fromMediaImage(image, rotation));
        }

        @Override
        public Task<List<Barcode>> process(Image image, int rotation, Matrix matrix) {
            return process(InputImage.fromMediaImage(image, rotation, matrix));
        }

        @Override
        public Task<List<Barcode>> process(ByteBuffer buffer, int width, int height, int rotation, int format) {
            return process(InputImage.fromByteBuffer(buffer, width, height, rotation, format));
        }

        @Override
        public int getDetectorType() {
            return TYPE_BARCODE_SCANNING;
        }

        @Override
        public Feature[] getOptionalFeatures() {
            return new Feature[0];
        }

        @Override
        public void close() {
        }
    }

    static LuminanceSource luminance(InputImage image) {
        // The image's rotation is not applied here, whereas ML Kit turns the image by its rotation
        // degrees before detecting.
        Bitmap bitmap = image.getBitmapInternal();
        if (bitmap != null) {
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            return new RGBLuminanceSource(width, height, pixels);
        }
        int width = image.getWidth(), height = image.getHeight();
        byte[] y = new byte[width * height];
        Image media = image.getMediaImage();
        if (media != null) {
            // The first plane of YUV_420_888 is the luminance, row by row with its stride.
            Image.Plane plane = media.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer().duplicate();
            for (int row = 0; row < height; row++) {
                buffer.position(row * plane.getRowStride());
                buffer.get(y, row * width, width);
            }
        } else {
            // NV21 and YV12 buffers start with the width x height luminance bytes.
            image.getByteBuffer().duplicate().get(y);
        }
        return new PlanarYUVLuminanceSource(y, width, height, 0, 0, width, height, false);
    }


    static List<Barcode> decode(LuminanceSource source) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
            List<Barcode> found = new ArrayList<>();
            // At most one code comes back per image in this stub, while ML Kit reports every
            // barcode it finds in the image.
            found.add(new Barcode(new Source(result)));
            return found;
        } catch (ReaderException notFound) {
            return Collections.emptyList();
        }
    }

    /** One decoded QR code as ML Kit's Barcode reads it: format, text value, raw bytes and corners. */
    static final class Source implements BarcodeSource {
        final Result result;

        Source(Result result) { this.result = result; }

        @Override public int getFormat() { return Barcode.FORMAT_QR_CODE; }
        /**
         * Every code reads as TYPE_TEXT here, and the structured getters below give null; ML Kit
         * parses URL, Wi-Fi, contact and other payloads into their own value types.
         */
        @Override public int getValueType() { return Barcode.TYPE_TEXT; }
        @Override public String getRawValue() { return result.getText(); }
        @Override public String getDisplayValue() { return result.getText(); }
        @Override public byte[] getRawBytes() {
            return result.getRawBytes() != null ? result.getRawBytes() : result.getText().getBytes(StandardCharsets.UTF_8);
        }
        @Override public Point[] getCornerPoints() {
            ResultPoint[] points = result.getResultPoints();
            Point[] corners = new Point[points == null ? 0 : points.length];
            for (int i = 0; i < corners.length; i++) corners[i] = new Point((int) points[i].getX(), (int) points[i].getY());
            return corners;
        }
        @Override public Rect getBoundingBox() {
            Point[] corners = getCornerPoints();
            if (corners.length == 0) return null;
            Rect box = new Rect(corners[0].x, corners[0].y, corners[0].x, corners[0].y);
            for (Point p : corners) box.union(p.x, p.y);
            return box;
        }
        @Override public Barcode.CalendarEvent getCalendarEvent() { return null; }
        @Override public Barcode.ContactInfo getContactInfo() { return null; }
        @Override public Barcode.DriverLicense getDriverLicense() { return null; }
        @Override public Barcode.Email getEmail() { return null; }
        @Override public Barcode.GeoPoint getGeoPoint() { return null; }
        @Override public Barcode.Phone getPhone() { return null; }
        @Override public Barcode.Sms getSms() { return null; }
        @Override public Barcode.UrlBookmark getUrl() { return null; }
        @Override public Barcode.WiFi getWifi() { return null; }
    }
}
