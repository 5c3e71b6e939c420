/*
 * Starts the work behind fingerprint payments on one shared background executor, after checking
 * that a usable biometric key exists. Both entry points first read the key id saved in the session
 * preferences and check that the Android Keystore still holds the fixed alias.
 * enableBiometricPayment hands the payment to a MultiTask when both are present; otherwise it
 * clears the saved key and asks for the PIN. prepareBiometricKey queues a TaskRunnable with the
 * PIN only when no such key is present yet.
 */
package app.callbacks;

import androidx.biometric.BiometricManager;
import app.analysis.MultiTask;
import app.api.ApiClient;
import com.solriro.app.base.ActivityHost;

import app.session.SessionManager;

import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BiometricTxnHelper {
    static final String PREF_KEY_ID = "txn_biometric_key_id";
    static final String KEY_ALIAS = "zpay_txn_biometric_v1";
    /**
     * A single thread runs every queued task one at a time, in the order it was submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void enableBiometricPayment(ActivityHost host, ApiClient apiClient, SessionManager sessionManager,
                                              String payload, String title, ResultCallback callback) {
        String storedKeyId = sessionManager.prefs.getString(PREF_KEY_ID, "");
        // A null preference is treated like an empty one, and surrounding spaces are dropped
        // before the emptiness check.
        String keyId = storedKeyId != null ? storedKeyId.trim() : "";
        // The saved id alone is not enough; the Keystore entry must also exist, since either can
        // go missing without the other.
        if (!keyId.isEmpty() && aliasExists()) {
            executor.execute(new MultiTask(
                    keyId, payload, apiClient, host,
                    sessionManager, callback, title, 5));
            return;
        }
        // When either half is missing, the saved key state is wiped and the callback reports
        // success with a prompt to enter the PIN.
        sessionManager.clearBiometricKey();
        callback.onSuccess("Enter your PIN once to enable fingerprint for payments.");
    }

    public static void prepareBiometricKey(ActivityHost host,
                                           ApiClient apiClient,
                                           SessionManager sessionManager,
                                           String pin) {
        // A null, empty or all-space PIN does nothing, as does a device without biometrics enabled
        // or without strong biometric authentication.
        if (pin == null || pin.trim().isEmpty()) {
            return;
        }
        if (!sessionManager.isBiometricEnabled()) {
            return;
        }
        BiometricManager checker = BiometricManager.from(host);
        if (checker.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) != BiometricManager.BIOMETRIC_SUCCESS) {
            return;
        }
        String storedKeyId = sessionManager.prefs.getString(PREF_KEY_ID, "");
        String keyId = storedKeyId != null ? storedKeyId.trim() : "";
        // A key that is already in place is not made again.
        if (!keyId.isEmpty() && aliasExists()) {
            return;
        }
        pin = pin.trim();
        executor.execute(new TaskRunnable(pin, apiClient, sessionManager));
    }

    private static boolean aliasExists() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // Opening or loading the Keystore can throw; any exception counts as the alias being
            // absent.
            return keyStore.containsAlias(KEY_ALIAS);
        } catch (Exception ignored) {
            return false;
        }
    }

}
