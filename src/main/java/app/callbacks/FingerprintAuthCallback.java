/*
 * Turns a biometric prompt result into either a signed server login or a fallback to the PIN
 * screen. On success it signs the challenge with the Signature held in the prompt's CryptoObject,
 * Base64-encodes the result and hands it, with the user and device ids, to DialogTask on
 * BiometricTxnHelper.executor. Failures report through pinScreen: onSuccess with a message, which
 * is empty for the negative button, routes to PIN entry, while other prompt errors call onCancel.
 */
package app.callbacks;

import android.util.Base64;

import androidx.biometric.BiometricPrompt;

import app.api.ApiClient;
import com.solriro.app.base.ActivityHost;
import app.session.SessionManager;


import java.nio.charset.StandardCharsets;
import java.security.Signature;

public final class FingerprintAuthCallback extends BiometricPrompt.AuthenticationCallback {
    public final ResultCallback pinScreen;
    public final String challenge;
    public final SessionManager errorSink;
    public final ActivityHost host;
    public final ApiClient apiClient;
    public final String userId;
    public final String deviceId;

    public FingerprintAuthCallback(
            ResultCallback pinScreen,
            String challenge,
            SessionManager errorSink,
            ActivityHost host,
            ApiClient apiClient,
            String userId,
            String deviceId) {
        this.pinScreen = pinScreen;
        this.challenge = challenge;
        this.errorSink = errorSink;
        this.host = host;
        this.apiClient = apiClient;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence message) {
        // 13: the user chose the negative button, so fall back to the PIN.
        if (errorCode == 13) {
            pinScreen.onSuccess("");
            return;
        }
        // Any other error code, such as a lockout or a system cancel, ends the flow through
        // onCancel rather than the PIN fallback.
        pinScreen.onCancel();
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        BiometricPrompt.CryptoObject cryptoObject = result.getCryptoObject();
        Signature signature = cryptoObject == null ? null : cryptoObject.getSignature();
        // A prompt that completed without a crypto-bound signature leaves nothing to send, so the
        // PIN is requested instead.
        if (signature == null) {
            pinScreen.onSuccess("Fingerprint could not be verified. Please use your PIN.");
            return;
        }
        String signatureValue;
        try {
            // The challenge is signed as UTF-8 bytes and encoded with NO_WRAP so the value
            // contains no line breaks.
            signature.update(challenge.getBytes(StandardCharsets.UTF_8));
            signatureValue = Base64.encodeToString(
                    signature.sign(),
                    Base64.NO_WRAP);
        } catch (Exception signException) {
            // A signing failure also clears the stored biometric key before falling back to the
            // PIN.
            errorSink.clearBiometricKey();
            pinScreen.onSuccess("Fingerprint could not be verified. Please use your PIN.");
            return;
        }
        BiometricTxnHelper.executor.execute(new DialogTask(
                deviceId,
                challenge,
                signatureValue,
                userId,
                apiClient,
                host,
                errorSink,
                pinScreen));
    }
}
