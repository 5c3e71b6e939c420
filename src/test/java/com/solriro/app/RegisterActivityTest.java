/*
 * Drives sign-up from the login screen's register button to a created account and a first sign-in,
 * all against the shared stub backend. setUp prepares each test's application: it starts the
 * backend, sets up the ML Kit context, grants camera and location permissions, loads the capture
 * frame and enables GPS. reachReview walks the screen's steps in the order it advances them. It
 * feeds a drawn document image through the gallery and crop screens and hands over a selfie and a
 * simulated fix, so each test starts at the review with its submit button enabled. Buttons in
 * dialogs and on the crop screen are found by their label through find.
 */
package com.solriro.app;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.camera.ShadowImageCapture;
import stubs.camera.ShadowProcessCameraProvider;
import stubs.media.ShadowImagesMedia;
import stubs.mlkit.ShadowTextRecognition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-up from Login's Register button: the document comes from the gallery as a picture drawn
 * here, which the text recogniser (stand-in: Debian's tesseract) reads; the selfie from the
 * (stand-in) front camera, the location from the shadow GPS.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowProcessCameraProvider.class, ShadowImageCapture.class, ShadowTextRecognition.class,
        ShadowImagesMedia.class},
        instrumentedPackages = {"androidx.camera.lifecycle", "androidx.camera.core", "com.google.mlkit.vision.text"})
public class RegisterActivityTest {

    // Runs before every test. TestBackend.start resets per-application state each time: the test
    // WorkManager, the keystore and FileProvider's cache. It starts the server itself only on its
    // first call.
    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        Application app = ApplicationProvider.getApplicationContext();
        // Robolectric runs no manifest providers: this is what ML Kit's start-up provider does.
        MlKitContext.initializeIfNeeded(app);
        // Granted on the shadow application, so the app's permission checks for the camera and for
        // fine location pass.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        // Bytes read from stubs/data/notice.png, relative to the working directory. They are
        // assigned to the capture shadow before any camera screen is built.
        ShadowImageCapture.frame = Files.readAllBytes(Paths.get("stubs", "data", "notice.png"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location and the GPS provider are both switched on, because reachReview later delivers
        // its fix on GPS_PROVIDER.
        shadowOf(locations).setLocationEnabled(true);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    // Builds the registration screen from the intent the login screen really starts, so any extras
    // it adds reach the activity. TestBackend.started skips other queued intents and fails after
    // 15 seconds without one for RegisterActivity.
    static RegisterActivity openRegister() throws Exception {
        LoginActivity login = LoginActivityTest.openLogin();
        login.registerButton.performClick();
        Intent intent = TestBackend.started(login, RegisterActivity.class);
        return Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
    }

    // Searches only the latest dialog. It fails with the label in the message when no button
    // matches, rather than with a NullPointerException on the click.
    static void clickDialogButton(String label) {
        View button = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        assertTrue("no button " + label, button != null);
        button.performClick();
    }

    // Depth-first, in child order: it returns the first Button whose text equals label, or null.
    // contentEquals compares the characters, so styled text matches too. Views that are not groups
    // end the loop at its condition.
    static View find(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The crop screen the registration opened, with its frame accepted as it is. */
    static void crop(RegisterActivity register) {
        // The registration starts the crop screen for a result, so it is the next queued
        // started-for-result intent.
        Intent request = shadowOf(register).getNextStartedActivityForResult().intent;
        assertEquals(RegisterCropActivity.class.getName(), request.getComponent().getClassName());
        RegisterCropActivity crop = Robolectric.buildActivity(RegisterCropActivity.class, request).setup().get();
        find(crop.getWindow().getDecorView(), "Use Photo").performClick();
        // Hands the crop screen's result code and intent back under the original request, which
        // delivers them to the registration's result handling.
        shadowOf(register).receiveResult(request, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
    }

    /** A document photo: dark lines of text on a light ground in a large plain font; none for a blank one. */
    static File documentPicture(String... lines) throws IOException {
        // A 1216 by 800 pixel canvas painted light; with no lines the image is only this ground.
        Bitmap bitmap = Bitmap.createBitmap(1216, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(245, 245, 240));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(20, 20, 30));
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextSize(52);
        for (int i = 0; i < lines.length; i++) {
            // Each line sits at x 80, with baselines from y 240 in steps of 140. Three lines land
            // at 240, 380 and 520; a fifth lands at 800, the bottom edge; a sixth, at 940, falls
            // outside the bitmap.
            canvas.drawText(lines[i], 80, 240 + i * 140, paint);
        }
        File file = File.createTempFile("document", ".png");
        // The temporary PNG is removed when the JVM exits; the caller turns its path into a file
        // Uri.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Phone, name and email, identity, document photo, selfie, password, PIN and location. The
     * document photo shows documentLines; with none, it can't be read.
     */
    void reachReview(RegisterActivity register, String phone, String email, String document,
                     String... documentLines) throws Exception {
        register.phoneInput.setText(phone);
        register.phoneContinueButton.performClick();
        // Step values are the screen's own numbers, not the order of visits: phone leads to 3,
        // name and email to 5, details to 4, the document to 8, the selfie to 6, and password with
        // PIN to 9.
        TestBackend.waitUntil(() -> register.step == 3);
        register.nameInput.setText("Nadia Islam");
        register.emailInput.setText(email);
        register.emailContinueButton.performClick();
        TestBackend.waitUntil(() -> register.step == 5);
        register.documentNumberInput.setText(document);
        register.dobInput.setText("15041995");
        register.detailsContinueButton.performClick();
        TestBackend.waitUntil(() -> register.step == 4);

        // Typed at the earlier steps; emptied so that what the reading fills in shows.
        register.nameInput.setText("");
        register.documentNumberInput.setText("");
        register.dobInput.setText("");
        register.captureDocumentButton.performClick();
        // The gallery is picked in the source chooser, so the next started-for-result intent is
        // the picker. It is answered with the drawn file's Uri as the result data.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        Intent pick = shadowOf(register).getNextStartedActivityForResult().intent;
        Uri picture = Uri.fromFile(documentPicture(documentLines));
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        crop(register);
        // With no lines, the test expects the "Document Not Read" dialog and goes on with "Upload
        // Anyway" instead of "Continue".
        boolean readable = documentLines.length > 0;
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains(readable ? "Document Read" : "Document Not Read"));
        clickDialogButton(readable ? "Continue" : "Upload Anyway");
        TestBackend.waitUntil(() -> register.step == 8);

        register.captureSelfieButton.performClick();
        Intent camera = shadowOf(register).getNextStartedActivityForResult().intent;
        // The selfie screen is built from the registration's camera intent. Its capture button is
        // clicked only once enabled, and its result is handed back only after it finishes.
        SelfieCaptureActivity selfie = Robolectric.buildActivity(SelfieCaptureActivity.class, camera).setup().get();
        TestBackend.waitUntil(() -> selfie.captureButton.isEnabled());
        selfie.captureButton.performClick();
        TestBackend.waitUntil(selfie::isFinishing);
        shadowOf(register).receiveResult(camera, shadowOf(selfie).getResultCode(), shadowOf(selfie).getResultIntent());
        // The selfie passes through the same crop screen as the document.
        crop(register);
        register.submitButton.performClick();
        TestBackend.waitUntil(() -> register.step == 6);

        register.passwordInput.setText("secret456");
        register.confirmPasswordInput.setText("secret456");
        register.passwordContinueButton.performClick();
        register.pinInput.setText("2468");
        register.confirmPinInput.setText("2468");
        register.pinContinueButton.performClick();
        // Password and PIN move on without waiting, so the step is checked right after the clicks.
        assertEquals(9, register.step);

        // The fix is simulated only after the click, so whatever request the click makes is
        // already in place to receive it. It carries the current time and 12 metres of accuracy.
        register.verifyLocationButton.performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.81);
        fix.setLongitude(90.41);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) register.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(fix);
        // Returns once the final submit button is enabled, which marks the review as complete.
        TestBackend.waitUntil(() -> register.registerSubmitButton.isEnabled());
    }

    @Test
    public void registrationEndsInSuccessAndTheNewUserSignsIn() throws Exception {
        // The three fields were emptied in reachReview, so the values checked here come from
        // reading the drawn lines: the name in title case and the date as day/month/year.
        RegisterActivity register = openRegister();
        reachReview(register, "01798765432", "nadia@example.com", "1995123456789",
                "Name: NADIA ISLAM", "Date of Birth: 15 Apr 1995", "ID No: 1995123456789");
        assertEquals("Nadia Islam", register.nameInput.getText().toString());
        assertEquals("15/04/1995", register.dobInput.getText().toString());
        assertEquals("1995123456789", register.documentNumberInput.getText().toString());
        register.registerSubmitButton.performClick();
        TestBackend.waitUntil(() -> register.step == 2);
        // The code is the one the stub server last issued for this phone, so the real OTP is
        // entered.
        register.otpInput.setText(TestBackend.server.lastOtp("01798765432"));
        register.otpVerifyButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Congratulations!"));
        assertTrue(LoginActivityTest.dialogText().contains("account has been created successfully"));
        clickDialogButton("OK");
        // Pressing OK starts the login screen. The new account then signs in with the password and
        // PIN set in reachReview.
        TestBackend.started(register, LoginActivity.class);

        LoginActivityTest.signIn("01798765432", "secret456", "2468");
    }

    @Test
    public void takenEmailAndWrongCodeShowTheirMessages() throws Exception {
        RegisterActivity register = openRegister();
        register.phoneInput.setText("01798765433");
        register.phoneContinueButton.performClick();
        TestBackend.waitUntil(() -> register.step == 3);
        register.nameInput.setText("Nadia Islam");
        register.emailInput.setText("rahim@example.com");
        register.emailContinueButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("This email is already registered. Please login."));
        // A taken email keeps the screen at step 3.
        assertEquals(3, register.step);

        RegisterActivity again = openRegister();
        // A second screen with a new phone and email and no document lines, so the document is
        // uploaded unread.
        reachReview(again, "01798765434", "nadia2@example.com", "1995123456780");
        again.registerSubmitButton.performClick();
        TestBackend.waitUntil(() -> again.step == 2);
        String code = TestBackend.server.lastOtp("01798765434");
        // Always differs from the issued code: if it is 111111, 222222 is sent; otherwise 111111
        // is.
        again.otpInput.setText(code.equals("111111") ? "222222" : "111111");
        again.otpVerifyButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains(again.getString(R.string.auth_error_otp_invalid)));
        // Back from the code step drops the OTP session and returns to the review.
        again.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(9, again.step);
        // The back press clears the OTP session token to an empty string.
        assertEquals("", again.registerToken);
    }
}
