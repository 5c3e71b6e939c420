/*
 * Performs one blocking login step chosen by mode, then hands the outcome to a task posted with
 * runOnUiThread. Mode 0 sends cred as the password to auth/verify_password.php. Mode 1 sends it as
 * the PIN to auth/pin_login.php, together with phone, device and app details. Any other mode
 * passes cred to localStore.fetch.
 */
package app.callbacks;

import app.api.ApiResponse;
import app.session.SessionManager;
import com.solriro.app.LoginActivity;

import org.json.JSONObject;

/**
 * Runs login-related API requests in the background and posts the results to the UI thread.
 */
public final class LoginRequestTask implements Runnable {
    public final LoginActivity activity;
    public final String cred;
    public final int mode;

    public LoginRequestTask(LoginActivity activity, String cred, int mode) {
        this.activity = activity;
        this.cred = cred;
        this.mode = mode;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                try {
                    // buildLoginBody supplies the other fields; the password is put last, so it
                    // replaces any "password" key already in the body.
                    JSONObject body = activity.buildLoginBody();
                    body.put("password", cred);
                    ApiResponse res = activity.localStore.postJson("auth/verify_password.php", body, 60000);
                    activity.runOnUiThread(new LoginResultTask(activity, res, 0));
                } catch (Exception e) {
                    // Any failure here is reported through LoginErrorTask mode 0.
                    activity.runOnUiThread(new LoginErrorTask(activity, e, 0));
                }
                return;
            }
            case 1: {
                try {
                    JSONObject body = new JSONObject();
                    body.put("phone", activity.sessionStore.getSecure("user_phone"));
                    // The country and the dial code are both derived from the stored phone, which
                    // is read again for each field.
                    body.put("phone_country",  LoginActivity.detectCountry(activity.sessionStore.getSecure("user_phone")));
body.put("country_code", LoginActivity.dialCodeFor(LoginActivity.detectCountry(activity.sessionStore.getSecure("user_phone"))));
                    body.put("pin", cred);
                    body.put("device_id", activity.sessionStore.getDeviceId());
                    body.put("device_name", SessionManager.deviceModel());
                    // The version values are fixed in the request rather than read from the
                    // package.
                    body.put("app_version", "1.20");
                    body.put("app_version_code", 21);
                    ApiResponse res = activity.localStore.postJson("auth/pin_login.php", body, 60000);
                    // The PIN goes to the UI task along with the response, under mode value 25.
                    activity.runOnUiThread(new androidx.emoji2.text.UiThreadTask(activity, res, cred, 25));
                } catch (Exception e) {
                    activity.runOnUiThread(new LoginErrorTask(activity, e, 1));
                }
                return;
            }
            default: {
                ApiResponse res = null;
                // Unlike the other modes, a failure here is not routed to LoginErrorTask: the UI
                // task receives either a response with a null error, or a null response with the
                // exception.
                Exception error;
                try {
                    res = activity.localStore.fetch(cred);
                    error = null;
                } catch (Exception failure) {
                    error = failure;
                }
                activity.runOnUiThread(new androidx.emoji2.text.UiThreadTask(activity, res, error, 24));
                return;
            }
        }
    }
}
