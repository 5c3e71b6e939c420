/*
 * Decides how a payment is confirmed: by a fingerprint prompt backed by a signing key in the
 * Android keystore, or by falling back through view.onSuccess. With a non-empty userId it loads
 * the signing key and builds a strong-biometric prompt. The prompt's result goes to
 * FingerprintAuthCallback, which also receives the API client, cookie and operator. A missing,
 * invalidated or unusable key clears the stored biometric key state and tells the user to enter
 * the PIN. Apart from a shown prompt or a finishing activity, every exit ends in one onSuccess
 * call carrying either a message or the amount.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.os.Build;
import android.security.keystore.KeyPermanentlyInvalidatedException;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import app.api.ApiClient;
import app.core.BiometricKeyHelper;
import app.core.PermissionUtils2;
import app.session.SessionManager;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

public final class BiometricAuthTask implements Runnable {
    public final ActivityHost activity;
    public final String userId;
    public final boolean useFingerprint;
    public final SessionManager sessionCallback;
    public final ResultCallback view;
    public final String amount;
    public final ApiClient tokenStore;
    public final String cookie;
    public final String mpin;
    public final String operator;

    public BiometricAuthTask(ActivityHost activity, String userId, boolean useFingerprint, SessionManager sessionCallback, ResultCallback view, String amount, ApiClient tokenStore, String cookie, String mpin, String operator) {
        this.activity = activity;
        this.userId = userId;
        this.useFingerprint = useFingerprint;
        this.sessionCallback = sessionCallback;
        this.view = view;
        this.amount = amount;
        this.tokenStore = tokenStore;
        this.cookie = cookie;
        this.mpin = mpin;
        this.operator = operator;
    }

    public final void run() {
        // The prompt needs a live activity; on a finishing or destroyed one the task does nothing,
        // not even the fallback callback.
        if (this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }

        BiometricPrompt.CryptoObject promptCallback;
        // An empty userId skips the fingerprint path entirely and goes straight to the fallback at
        // the end.
        if (!this.userId.isEmpty()) {
            Signature signature;
            try {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                // The AndroidKeyStore provider is loaded with null because it takes no stream or
                // password.
                keyStore.load(null);
                // A null key means nothing is stored under this alias, which is treated the same
                // as a broken key below.
                PrivateKey key = (PrivateKey) keyStore.getKey("zpay_txn_biometric_v1", null);
                if (key != null) {
                    signature = Signature.getInstance("SHA256withECDSA");
                    // initSign throws KeyPermanentlyInvalidatedException when the key can no
                    // longer be used; that case deletes the key through BiometricKeyHelper before
                    // falling back.
                    signature.initSign(key);
                } else {
                    signature = null;
                }
            } catch (KeyPermanentlyInvalidatedException e) {
                BiometricKeyHelper.deleteKey();
                signature = null;
            } catch (Exception e) {
                signature = null;
            }

            // Every way of failing to get a usable signature ends here. Local biometric state is
            // cleared, and the user is told to use the PIN once.
            if (signature == null) {
                this.sessionCallback.clearBiometricKey();
                this.view.onSuccess("Fingerprint changed on this phone. Enter your PIN once to enable it again.");
                return;
            }

            BiometricPrompt.PromptInfo.Builder credentialParams = new BiometricPrompt.PromptInfo.Builder();
            credentialParams.setTitle(this.mpin);
            credentialParams.setSubtitle("Use fingerprint to confirm.");
            // Only strong biometrics are allowed with this crypto-backed prompt; the negative
            // button offers the PIN route instead of a device credential.
            credentialParams.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            credentialParams.setNegativeButtonText("Use PIN");
            BiometricPrompt.PromptInfo promptInfo = credentialParams.build();

            BiometricPrompt biometricPrompt = new BiometricPrompt(
                    this.activity,
                    PermissionUtils2.mainExecutor(this.activity),
                    new FingerprintAuthCallback(this.view, this.userId, this.sessionCallback, this.activity, this.tokenStore, this.cookie, this.operator));

            try {
                promptCallback = new BiometricPrompt.CryptoObject(signature);
                // Checks the allowed authenticators before authenticating. A value of 0 is read as
                // 15. A value whose low byte is 255 throws, and so does a value with the 32768 bit
                // set below API 30. The catch below turns either exception into the PIN message.
                int allowedAuthenticators = promptInfo.getAllowedAuthenticators();
                if (allowedAuthenticators == 0) {
                    allowedAuthenticators = 15;
                }
                if ((allowedAuthenticators & 0xff) == 255) {
                    throw new IllegalArgumentException("Crypto-based authentication is not supported for Class 2 (Weak) biometrics.");
                }
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt < 30 && (allowedAuthenticators & 32768) != 0) {
                    throw new IllegalArgumentException("Crypto-based authentication is not supported for device credential prior to API 30.");
                } else {
                    biometricPrompt.authenticate(promptInfo, promptCallback);
                    return;
                }
            } catch (RuntimeException e) {
                this.view.onSuccess("Fingerprint is not available right now. Please use your PIN.");
                return;
            }
        }
        // Reached only with an empty userId; if useFingerprint is set, the stored biometric key is
        // cleared before the amount is passed on.
        if (this.useFingerprint) {
            this.sessionCallback.clearBiometricKey();
        }
        // Hands the amount to the callback as the result of the non-biometric path.
        this.view.onSuccess(this.amount);
    }
}
