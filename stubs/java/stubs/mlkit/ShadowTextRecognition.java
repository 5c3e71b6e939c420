/*
 * Stand-in for ML Kit text recognition's recogniser, which can't run on the JVM: ML Kit's Java
 * side loads (once MlKitContext is initialised), but the bundled recogniser is a native Android
 * library, so the real client's worker dies with UnsatisfiedLinkError and its task never ends.
 * A Robolectric shadow of TextRecognition, enabled in a test with
 * @Config(shadows = ShadowTextRecognition.class, instrumentedPackages = "com.google.mlkit.vision.text"):
 * getClient gives a recogniser that hands the picture on to Debian's tesseract (package
 * tesseract-ocr, English data): the image's bitmap is written to a temporary PNG, read with
 * `tesseract <file> stdout`, and the task answers a Text holding what was read (getText only,
 * the one member the app reads). A tesseract that fails or is missing fails the task, as the
 * real recogniser's error would.
 */
package stubs.mlkit;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.interfaces.Detector;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextRecognition.class, isInAndroidSdk = false)
public class ShadowTextRecognition {

    /** Every process(...) call is a finished task with tesseract's text; close() and the rest do nothing. */
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
                new Class<?>[]{TextRecognizer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "process":
                            try {
                                return Tasks.forResult(new Text(read(((InputImage) args[0]).getBitmapInternal()),
                                        Collections.emptyList()));
                            } catch (IOException | InterruptedException e) {
                                return Tasks.forException(e);
                            }
                        case "getDetectorType":
                            return Detector.TYPE_TEXT_RECOGNITION;
                        case "toString":
                            return "text recogniser stand-in";
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        default:
                            return null;
                    }
                });
    }

    /** tesseract's text for the picture; its closing page break is dropped. */
    static String read(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract exited with " + tesseract.exitValue());
            }
            return text.trim();
        } finally {
            png.delete();
        }
    }
}
