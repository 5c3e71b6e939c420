/*
 * Stand-in for ML Kit's usage logging in InputImage (com.google.mlkit:vision-common 17.3.0): each
 * factory (fromFilePath, fromBitmap, fromMediaImage, ...) reports the image to Google's telemetry
 * through MlKitContext, which is never initialised off a device. Here that report is skipped; the
 * factories themselves run unchanged (fromFilePath still reads and rotates the picked image).
 * Enable it with ShadowBarcodeScanning: @Config(shadows = {ShadowBarcodeScanning.class, ShadowInputImage.class}).
 */
package stubs.mlkit;

import com.google.mlkit.vision.common.InputImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InputImage.class)
public class ShadowInputImage {

    /** InputImage's private logging hook (obfuscated name of vision-common 17.3.0). */
    @Implementation
    protected static void zzc(int format, int sourceType, long startMs, int height, int width, int sizeBytes, int rotation) {
    }
}
