/*
 * Tests the login screen and provides helpers that other test classes use: openLogin, signIn,
 * dialogText, collect and clickButton. signIn walks the phone, password and PIN steps, then
 * OtpVerifyActivity with the server's last code, and stops once MainActivity is started. A version
 * check runs when the screen opens; tests change the server's app announcement with setApp, and
 * @After puts back one with required false. The update tests add shadows for reading and checking
 * the package file.
 */
package com.solriro.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.session.SessionManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.FingerprintSensor;
import stubs.pm.ShadowMemoryMappedFileDataSource;
import stubs.pm.ShadowSigningInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    @After
    public void restoreApp() throws Exception {
        // setApp changes server state that every later test sees, so the non-required announcement
        // is restored after each test.
        TestBackend.setApp(new JSONObject("{\"latest_version_code\":21,\"latest_version_name\":\"1.20\",\"required\":false}"));
    }

    static LoginActivity openLogin() throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The form can be used only after the version check ends.
        TestBackend.waitUntil(() -> !login.checkingVersion);
        return login;
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        StringBuilder out = new StringBuilder();
        // Only a dialog that is still showing counts; otherwise the result is an empty string.
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    static void collect(View view, StringBuilder out) {
        // Buttons are TextViews too, so their labels are included, in depth-first order with one
        // line each.
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void phoneStepOpensAfterVersionCheck() throws Exception {
        LoginActivity login = openLogin();
        assertTrue(login.formEnabled);
        assertEquals(View.VISIBLE, login.stepPhone.getVisibility());
        assertTrue(login.phoneContinueButton.isEnabled());
    }

    /** A required update announced as version code and name; the stub names its own https download. */
    static LoginActivity requiredUpdate(ActivityController<LoginActivity> screen, int code, String name) throws Exception {
        TestBackend.setApp(new JSONObject().put("latest_version_code", code).put("latest_version_name", name).put("required", true));
        LoginActivity login = screen.setup().get();
        TestBackend.waitUntil(() -> !login.checkingVersion);
        // A required update blocks the form, so the phone Continue button stays disabled.
        assertTrue(dialogText().contains("Update Required"));
        assertFalse(login.phoneContinueButton.isEnabled());
        clickButton(TestBackend.dialogView(), "Update Now");
        TestBackend.waitUntil(() -> !login.downloading);
        return login;
    }

    @Test
    @Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowSigningInfo.class})
    public void updateNowDownloadsVerifiesAndHandsThePackageToTheInstaller() throws Exception {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class);
        // Announcing 21 and 1.20 lets the downloaded package pass the check, while the refused
        // case announces 22.
        LoginActivity login = requiredUpdate(screen, 21, "1.20");
        // Downloaded and verified; unknown sources are off, so the app asks for them first.
        assertEquals(login.getString(R.string.app_update_permission_title), login.progressDialog.titleView.getText().toString());
        clickButton(TestBackend.dialogView(), login.getString(R.string.app_update_permission_action));
        Intent settings = shadowOf(login).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());

        // The user allows this app on the settings screen and comes back.
        shadowOf(login.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming mimics the return from settings; on resume the screen starts the
        // install intent.
        screen.pause().resume();
        Intent install = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.solriro.app.fileprovider", install.getData().getAuthority());
        assertEquals(login.getString(R.string.app_update_finish_title), login.progressDialog.titleView.getText().toString());
    }

    @Test
    @Config(shadows = {ShadowMemoryMappedFileDataSource.class, ShadowSigningInfo.class})
    public void updateOlderThanAnnouncedIsRefused() throws Exception {
        LoginActivity login = requiredUpdate(Robolectric.buildActivity(LoginActivity.class), 22, "1.21");
        assertEquals("The server APK does not match the required app version.", login.progressDialog.messageView.getText().toString());
        // Every started intent is drained to show that none of them asks to install.
        for (Intent next; (next = shadowOf(login).getNextStartedActivity()) != null; ) {
            assertNotEquals(Intent.ACTION_INSTALL_PACKAGE, next.getAction());
        }
    }

    static void clickButton(View view, String text) {
        // The match ignores case, and the walk goes on after a match, so every matching button in
        // the tree is clicked.
        if (view instanceof android.widget.Button && ((TextView) view).getText().toString().equalsIgnoreCase(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickButton(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    /** Phone, password and PIN on the login screen, then the one-time code on its own screen. */
    static void signIn(String phone, String password, String pin) throws Exception {
        LoginActivity login = openLogin();
        login.phoneInput.setText(phone);
        login.phoneContinueButton.performClick();
        TestBackend.waitUntil(() -> login.step == 2);
        login.passwordInput.setText(password);
        login.passwordContinueButton.performClick();
        TestBackend.waitUntil(() -> login.step == 3 && !login.loading);
        login.pinInput.setText(pin);
        login.pinContinueButton.performClick();
        // TestBackend.started returns the intent the screen started for that activity, which is
        // used to build it.
        Intent otpIntent = TestBackend.started(login, OtpVerifyActivity.class);

        OtpVerifyActivity otp = Robolectric.buildActivity(OtpVerifyActivity.class, otpIntent).setup().get();
        otp.otpInput.setText(TestBackend.server.lastOtp(phone));
        otp.verifyButton.performClick();
        // Sign-in counts as done once the code screen starts MainActivity.
        TestBackend.started(otp, MainActivity.class);
    }

    @Test
    public void signInThenPinOnlyOnTheNextStart() throws Exception {
        signIn("01712345678", "secret123", "1234");
        Context context = ApplicationProvider.getApplicationContext();
        SessionManager session = new SessionManager(context);
        assertTrue(session.hasSession());
        assertEquals("Rahim Uddin", session.getSecure("user_name"));

        // The saved session and PIN skip straight to the PIN-only step; this device is trusted now.
        LoginActivity again = openLogin();
        // Step 0 is the PIN-only path, used when a session is saved.
        assertEquals(0, again.step);
        assertEquals(View.VISIBLE, again.stepPinOnly.getVisibility());
        again.pinOnlyInput.setText("1234");
        again.pinOnlyButton.performClick();
        TestBackend.started(again, MainActivity.class);
    }

    @Test
    public void unknownPhoneAndWrongPinShowTheirMessages() throws Exception {
        LoginActivity login = openLogin();
        // Not registered in either country: after the retry with the other country it is not found.
        login.phoneInput.setText("01999999999");
        login.phoneContinueButton.performClick();
        // The first wait needs the retry with the other country to have happened and no request to
        // be running.
        TestBackend.waitUntil(() -> !login.loading && login.countryRetried);
        TestBackend.waitUntil(() -> !login.loading);
        assertTrue(dialogText().contains(login.getString(R.string.auth_error_account_not_found)));

        login.phoneInput.setText("01712345678");
        login.phoneContinueButton.performClick();
        TestBackend.waitUntil(() -> login.step == 2);
        login.passwordInput.setText("secret123");
        login.passwordContinueButton.performClick();
        TestBackend.waitUntil(() -> login.step == 3 && !login.loading);
        login.pinInput.setText("9999");
        login.pinContinueButton.performClick();
        TestBackend.waitUntil(() -> dialogText().contains(login.getString(R.string.auth_error_wrong_pin)));
    }

    @Test
    @Config(shadows = FingerprintSensor.class)
    public void fingerprintSignsInOnATrustedDevice() throws Exception {
        signIn("0123456789", "secret123", "4321");
        Context context = ApplicationProvider.getApplicationContext();
        // Fingerprint sign-in is switched on in the profile; the device has an enrolled finger.
        new SessionManager(context).prefs.edit().putBoolean("biometric_enabled", true).commit();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(android.hardware.biometrics.BiometricManager.class))).setCanAuthenticate(true);

        LoginActivity again = openLogin();
        // The FingerprintSensor shadow reports when a prompt is listening; touch gives a matching
        // finger and returns true.
        TestBackend.waitUntil(FingerprintSensor::isPrompting);
        assertTrue(FingerprintSensor.touch());
        TestBackend.started(again, MainActivity.class);
        // The stored user name now belongs to the account that signed in by fingerprint.
        assertEquals("Aisyah Rahman", new SessionManager(context).getSecure("user_name"));
    }
}
