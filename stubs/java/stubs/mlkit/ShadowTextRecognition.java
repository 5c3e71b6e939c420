/*
 * Stand-in for ML Kit text recognition's recogniser, which can't run on the JVM: ML Kit's Java
 * side loads (once MlKitContext is initialised), but the bundled recogniser is a native Android
 * library, so the real client's worker dies with UnsatisfiedLinkError and its task never ends.
 * A Robolectric shadow of TextRecognition, enabled in a test with
 * @Config(shadows = ShadowTextRecognition.class, instrumentedPackages = "com.google.mlkit.vision.text"):
 * getClient gives a recogniser that recognises nothing, answering every image with an empty Text,
 * so the app's own "document not read" path runs.
 */
package stubs.mlkit;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.interfaces.Detector;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TextRecognition.class, isInAndroidSdk = false)
public class ShadowTextRecognition {

    /** Every process(...) call is a finished task with no text; close() and the rest do nothing. */
    @Implementation
    protected static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return (TextRecognizer) Proxy.newProxyInstance(TextRecognizer.class.getClassLoader(),
                new Class<?>[]{TextRecognizer.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "process":
                            return Tasks.forResult(new Text("", Collections.emptyList()));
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
}
