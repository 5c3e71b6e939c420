/*
 * Tests the password and PIN reset in ForgotActivity, whose currentStep moves from the phone
 * number to identity (2), the device check (3), the one-time code (4) and the new password (5),
 * then the new PIN and a preview. The helpers chain: openAtIdentity reaches step 2, verifyIdentity
 * submits a document number, and passDeviceCheck answers the biometric prompt to reach step 4.
 * Each wait also checks busy, so the next action is taken only once no request is running. The
 * local find matches Buttons only, by exact text.
 */
package com.solriro.app;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ForgotActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
        // The phone has a fingerprint or screen lock; Robolectric's BiometricPrompt waits for the test to answer.
        Context context = ApplicationProvider.getApplicationContext();
        // The setup runs after TestBackend.start, so every test in this class finds biometrics
        // available.
        ShadowBiometricManager biometrics = Shadow.extract(context.getSystemService(BiometricManager.class));
        biometrics.setCanAuthenticate(true);
    }

    /** Login's Forgot button, then the phone number: the screen waits at the identity step. */
    static ForgotActivity openAtIdentity(String phone) throws Exception {
        LoginActivity login = LoginActivityTest.openLogin();
        login.forgotButton.performClick();
        // The intent that the login screen started for ForgotActivity is reused to build it, so it
        // gets the same extras.
        ForgotActivity forgot = Robolectric.buildActivity(ForgotActivity.class,
                TestBackend.started(login, ForgotActivity.class)).setup().get();
        forgot.phoneInput.setText(phone);
        forgot.numberContinueButton.performClick();
        TestBackend.waitUntil(() -> forgot.currentStep == 2 && !forgot.busy);
        return forgot;
    }

    static void verifyIdentity(ForgotActivity forgot, String number) throws Exception {
        forgot.identityInput.setText(number);
        forgot.identityContinueButton.performClick();
        // Only busy is awaited, because a failed check stays on step 2; callers assert the step
        // themselves.
        TestBackend.waitUntil(() -> !forgot.busy);
    }

    /** The device check passes, which sends the code. */
    static void passDeviceCheck(ForgotActivity forgot) throws Exception {
        forgot.biometricContinueButton.performClick();
        // The prompt appears asynchronously. Passing it makes the server send the code, and then
        // the screen moves to step 4.
        TestBackend.waitUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        TestBackend.waitUntil(() -> forgot.currentStep == 4 && !forgot.busy);
    }

    static Button dialogButton(String text) {
        // Searches the window of the most recent dialog, so a button in an earlier dialog is not
        // found.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    static Button find(View view, String text) {
        // contentEquals compares the label exactly and is case-sensitive, unlike
        // LoginActivityTest.clickButton.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void resetLetsTheUserSignInWithTheNewPasswordAndPin() throws Exception {
        ForgotActivity forgot = openAtIdentity("01122334455");
        // The account's document is a passport: the server's answer picks it in the spinner.
        assertEquals("PASSPORT", forgot.documentType);
        verifyIdentity(forgot, "B87654321");
        assertEquals(3, forgot.currentStep);
        passDeviceCheck(forgot);

        // The code the server last issued for this phone is typed in, as if read from the SMS.
        forgot.otpInput.setText(TestBackend.server.lastOtp("01122334455"));
        forgot.otpVerifyButton.performClick();
        TestBackend.waitUntil(() -> forgot.currentStep == 5 && !forgot.busy);
        forgot.newPasswordInput.setText("fresh2024");
        forgot.confirmPasswordInput.setText("fresh2024");
        // The password and PIN steps are clicked one after the other with no wait, so the test
        // expects them to advance locally.
        forgot.passwordContinueButton.performClick();
        forgot.newPinInput.setText("9753");
        forgot.confirmPinInput.setText("9753");
        forgot.pinContinueButton.performClick();
        // The preview masks the document number and keeps its last four characters: B87654321 is
        // shown as ******4321.
        assertEquals("Passport No: ******4321", forgot.previewDocumentNumberText.getText().toString());
        forgot.previewResetButton.performClick();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Password / PIN Reset Successful"));
        dialogButton("OK").performClick();
        // Confirming the success dialog returns to LoginActivity.
        TestBackend.started(forgot, LoginActivity.class);

        LoginActivityTest.signIn("01122334455", "fresh2024", "9753");
        // Back to the seeded secrets: the stub server is shared by the whole run.
        TestBackend.server.resetSecrets("01122334455", "secret123", "2468");
    }

    @Test
    public void wrongDocumentNumberAndWrongCodeShowTheirMessages() throws Exception {
        // A second account is used, whose document check fails first with A00000000 and then
        // passes with A12345678.
        ForgotActivity forgot = openAtIdentity("0123456789");
        verifyIdentity(forgot, "A00000000");
        assertTrue(LoginActivityTest.dialogText().contains("Identity information does not match."));
        assertEquals(2, forgot.currentStep);

        verifyIdentity(forgot, "A12345678");
        passDeviceCheck(forgot);
        String code = TestBackend.server.lastOtp("0123456789");
        // Chooses a code that is sure to differ from the issued one: 111111 if the real code is
        // 000000, otherwise 000000.
        forgot.otpInput.setText(code.equals("000000") ? "111111" : "000000");
        forgot.otpVerifyButton.performClick();
        TestBackend.waitUntil(() -> !forgot.busy);
        assertTrue(LoginActivityTest.dialogText().contains(forgot.getString(R.string.auth_error_otp_invalid)));
        // A rejected code leaves the screen on step 4, so the user can retry.
        assertEquals(4, forgot.currentStep);
    }
}
