/*
 * Stand-in for the fingerprint sensor, which the JVM doesn't have: a Robolectric shadow of
 * androidx's BiometricPrompt (enable it with @Config(shadows = FingerprintSensor.class)). The app
 * builds and shows its prompt as usual; touch() is an enrolled finger on the sensor, handing the
 * app's own callback the result on the app's executor, with the crypto object it asked for;
 * refuse() is a finger it doesn't know.
 */
package stubs.device;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.FragmentActivity;

import java.lang.reflect.Constructor;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class FingerprintSensor {
    private static Executor executor;
    private static BiometricPrompt.AuthenticationCallback callback;
    private static BiometricPrompt.CryptoObject crypto;
    private static boolean prompting;

    @Implementation
    protected void __constructor__(FragmentActivity activity, Executor executor,
                                   BiometricPrompt.AuthenticationCallback callback) {
        FingerprintSensor.executor = executor;
        FingerprintSensor.callback = callback;
    }

    @Implementation
    protected void authenticate(BiometricPrompt.PromptInfo info) {
        authenticate(info, null);
    }

    @Implementation
    protected void authenticate(BiometricPrompt.PromptInfo info, BiometricPrompt.CryptoObject cryptoObject) {
        crypto = cryptoObject;
        prompting = true;
    }

    public static boolean isPrompting() {
        return prompting;
    }

    /**
     * A finger the sensor refuses, tried until it locks out: the try fails, then the prompt ends
     * with ERROR_LOCKOUT as BiometricPrompt's does; false when no prompt is showing.
     */
    public static boolean refuse() {
        if (!prompting) {
            return false;
        }
        prompting = false;
        BiometricPrompt.AuthenticationCallback target = callback;
        executor.execute(() -> {
            target.onAuthenticationFailed();
            target.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "Too many attempts. Try again later.");
        });
        return true;
    }

    /** The finger is accepted; false when no prompt is showing. */
    public static boolean touch() throws Exception {
        if (!prompting) {
            return false;
        }
        prompting = false;
        Constructor<BiometricPrompt.AuthenticationResult> constructor = BiometricPrompt.AuthenticationResult.class
                .getDeclaredConstructor(BiometricPrompt.CryptoObject.class, int.class);
        constructor.setAccessible(true);
        BiometricPrompt.AuthenticationResult result = constructor.newInstance(crypto,
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC);
        BiometricPrompt.AuthenticationCallback target = callback;
        executor.execute(() -> target.onAuthenticationSucceeded(result));
        return true;
    }
}
