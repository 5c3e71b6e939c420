package app.callbacks;

import android.content.Intent;
import android.net.Uri;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.UpdateDownloader;

import com.solriro.app.LoginActivity;

import org.json.JSONObject;

import java.io.File;

/**
 * The login screen's actions, chosen by kind: 0 install settings, 1 and 11 the account check (11
 * after switching country), 2 the PIN after the password, 3 install, 5 send the one-time code,
 * 7 start the update download, 8 retry the version check, 9 the download itself, 10 the browser
 * security check, 12 the first look after the form opens. The network kinds run on the screen's
 * executor and post their results back to the UI thread.
 */
public final class ActivityCallback implements Runnable {
    public final LoginActivity activity;
    public final int kind;

    public ActivityCallback(LoginActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        LoginActivity loginActivity = this.activity;
        switch (kind) {
            case 0:
                LoginActivity.openInstallSettings(loginActivity);
                return;
            case 1:
            case 11: {
                try {
                    ApiResponse response = loginActivity.localStore.post("auth/check_account.php", loginActivity.buildLoginBody(), 60000);
                    loginActivity.runOnUiThread(new LoginResultTask(loginActivity, response, 2));
                } catch (Exception e) {
                    loginActivity.runOnUiThread(new LoginErrorTask(loginActivity, e, 1));
                }
                return;
            }
            case 2: {
                try {
                    // The pre-auth token from the password step vouches for the phone and password.
                    JSONObject body = loginActivity.buildLoginBody();
                    body.put("pre_auth_token", loginActivity.otpToken);
                    body.put("pin", loginActivity.otpPin);
                    ApiResponse response = loginActivity.localStore.post("auth/verify_login_pin.php", body, 60000);
                    loginActivity.runOnUiThread(new LoginResultTask(loginActivity, response, 1));
                } catch (Exception e) {
                    loginActivity.runOnUiThread(new LoginErrorTask(loginActivity, e, 1));
                }
                return;
            }
            case 3:
                loginActivity.installDownloadedApk();
                return;
            case 5: {
                try {
                    JSONObject body = new JSONObject();
                    body.put("pre_auth_token", loginActivity.otpToken);
                    ApiResponse response = loginActivity.localStore.post("auth/login_send_otp.php", body, 60000);
                    loginActivity.runOnUiThread(new LoginResultTask(loginActivity, response, 3));
                } catch (Exception e) {
                    loginActivity.runOnUiThread(new LoginErrorTask(loginActivity, e, 3));
                }
                return;
            }
            case 7:
                loginActivity.startApkDownload();
                return;
            case 8:
                loginActivity.showStartupLoading();
                return;
            case 9: {
                try {
                    File file = UpdateDownloader.fetchApk(loginActivity, loginActivity.apkUrl, loginActivity.apkVersionCode,
                            loginActivity.apkVersionName, new CallbackDispatcher(9, loginActivity));
                    loginActivity.runOnUiThread(new UiTask(0, loginActivity, file));
                } catch (AppException e) {
                    loginActivity.runOnUiThread(new UiTask(1, loginActivity, e));
                }
                return;
            }
            case 10: {
                // The check is passed in the browser; the version check runs again on return.
                loginActivity.resumeFromStartup = true;
                try {
                    loginActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ApiClient.resolveUrl(""))));
                } catch (Exception e) {
                    loginActivity.resumeFromStartup = false;
                    loginActivity.showConnectionError();
                }
                return;
            }
            default: {
                // The form has just opened: start at the top, and offer the fingerprint where the
                // step allows it, as onResume does.
                loginActivity.scrollView.scrollTo(0, 0);
                if (loginActivity.step == 0) {
                    loginActivity.scheduleBiometricPrompt(true);
                } else if (loginActivity.step == 3) {
                    loginActivity.scheduleBiometricPrompt(false);
                }
            }
        }
    }
}
