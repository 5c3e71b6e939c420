/*
 * Drives biometric sign-in for the login screen in two steps chosen by mode. Mode 0 shows a
 * strong-biometric prompt when the activity's flags allow it, and LoginFingerprintCallback
 * receives the outcome. Any other mode builds a JSON body, posts it to the biometric login
 * endpoint, and hands the response or exception back to the activity through runOnUiThread. The
 * boolean decides where the phone details come from, and it is passed on unchanged to both the
 * callback and the result task.
 */
package app.callbacks;

import com.solriro.app.LoginActivity;

import app.api.ApiResponse;
import app.core.PermissionUtils2;
import app.messaging.ActivityTask;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import app.session.SessionManager;

import org.json.JSONObject;

public final class BiometricLoginTask implements Runnable {
    /**
     * Chooses the branch in run: 0 shows the prompt, and every other value sends the login
     * request.
     */
    public final int mode;
    public final LoginActivity activity;
    /**
     * When true, the phone is read from stored secure data. When false, the activity's pre-auth
     * token, phone and country code are sent.
     */
    public final boolean fromPreAuthFlow;

    public BiometricLoginTask(LoginActivity loginActivity, boolean z, int i) {
        this.mode = i;
        this.activity = loginActivity;
        this.fromPreAuthFlow = z;
    }

    @Override
    public final void run() {
        int i = this.mode;
        boolean z = this.fromPreAuthFlow;
        LoginActivity loginActivity = this.activity;
        switch (i) {
            case 0:
                // The prompt opens only when the form is enabled, no version check or forced
                // update is pending, no prompt is already shown, nothing is loading, and
                // canUseBiometric accepts the flag. Otherwise the task does nothing.
                if (loginActivity.formEnabled && !loginActivity.checkingVersion && !loginActivity.updateRequired && !loginActivity.biometricShown && !loginActivity.loading && loginActivity.canUseBiometric(z)) {
                    BiometricPrompt.PromptInfo.Builder fingerprintPromptInfo = new BiometricPrompt.PromptInfo.Builder();
                    fingerprintPromptInfo.setTitle("Verify fingerprint");
                    fingerprintPromptInfo.setSubtitle("Use fingerprint or enter your Acme Wallet PIN.");
                    fingerprintPromptInfo.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
                    fingerprintPromptInfo.setNegativeButtonText("Use PIN");
                    BiometricPrompt.PromptInfo promptInfo = fingerprintPromptInfo.build();
                    // The flag is set before authenticate so the gate above rejects a second
                    // prompt. If authenticate throws IllegalStateException, the flag is cleared
                    // again so a later attempt can still open one.
                    loginActivity.biometricShown = true;
                    BiometricPrompt biometricPrompt = new BiometricPrompt(loginActivity, PermissionUtils2.mainExecutor(loginActivity), new LoginFingerprintCallback(loginActivity, z));
                    try {
                        biometricPrompt.authenticate(promptInfo);
                        return;
                    } catch (IllegalStateException e) {
                        loginActivity.biometricShown = false;
                        return;
                    }
                } else {
                    return;
                }
            default:
                try {
                    JSONObject jSONObject = new JSONObject();
                    jSONObject.put("biometric_verified", true);
                    jSONObject.put("verification_method", "BIOMETRIC");
                    SessionManager sessionManager = loginActivity.sessionStore;
                    // The stored trusted-device cookie is sent only while the
                    // manual_logout_requires_otp preference is false. When it is true, an empty
                    // string goes in its place.
                    String secure = sessionManager.prefs.getBoolean("manual_logout_requires_otp", false) ? "" : sessionManager.getSecure("trusted_device_cookie");
                    jSONObject.put("trusted_device_cookie", secure);
                    jSONObject.put("device_id", loginActivity.sessionStore.getDeviceId());
                    jSONObject.put("device_name", SessionManager.deviceModel());
                    jSONObject.put("app_version", "1.20");
                    jSONObject.put("app_version_code", 21);
                    if (z) {
                        String secure2 = loginActivity.sessionStore.getSecure("user_phone");
                        // The country is derived from the stored phone and then mapped to its dial
                        // code, so all three phone fields follow the same number.
                        String detectCountry = LoginActivity.detectCountry(secure2);
                        jSONObject.put("phone", secure2);
                        jSONObject.put("phone_country", detectCountry);
                        jSONObject.put("country_code", LoginActivity.dialCodeFor(detectCountry));
                    } else {
                        jSONObject.put("pre_auth_token", loginActivity.otpToken);
                        jSONObject.put("phone", loginActivity.phone);
                        jSONObject.put("phone_country", loginActivity.countryCode);
                        jSONObject.put("country_code", LoginActivity.dialCodeFor(loginActivity.countryCode));
                    }
                    // post returns the response directly, so this branch waits for it; the
                    // response and the flag then go to ActivityTask mode 4 on the UI thread.
                    ApiResponse response = loginActivity.localStore.post("auth/biometric_login.php", jSONObject, 60000);
                    loginActivity.runOnUiThread(new ActivityTask(loginActivity, response, z, 4));
                    return;
                } catch (Exception e) {
                    // Any exception while building the body or posting goes to LoginErrorTask mode
                    // 2 on the UI thread instead.
                    loginActivity.runOnUiThread(new LoginErrorTask(loginActivity, e, 2));
                    return;
                }
        }
    }
}
