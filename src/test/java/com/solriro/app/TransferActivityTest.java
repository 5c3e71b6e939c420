/*
 * Drives the transfer and QR-transfer screens against the local test backend: each test signs in,
 * then steps through receiver, amount, PIN and preview by typing into the screen's inputs and
 * clicking views found by their text. Every step waits on the activity's currentStep field before
 * the next input is touched, so the helpers build on one another: toPinStep, then toPreview, then
 * hold to confirm. Tests compare backend balances before and after a payment, and check the
 * receipt link, the error dialogs, QR reading from camera and gallery, fingerprint confirmation
 * after a PIN payment, and background recovery of a transfer whose reply was lost.
 */
package com.solriro.app;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.api.ApiClient;
import app.callbacks.ApiUrlValidator;
import app.callbacks.PendingFinancialRecovery;
import app.session.SessionManager;

import java.time.Duration;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

import stubs.camera.ShadowProcessCameraProvider;
import stubs.device.FingerprintSensor;
import stubs.media.ShadowImagesMedia;
import stubs.mlkit.ShadowBarcodeScanning;
import stubs.mlkit.ShadowInputImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stand-ins: ML Kit decodes with ZXing, the gallery reads real pixels, the camera shows a picture. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowBarcodeScanning.class, ShadowInputImage.class, ShadowImagesMedia.class,
        ShadowProcessCameraProvider.class, ShadowProcessCameraProvider.ShadowImageAnalysis.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransferActivityTest {

    // The backend starts before every test, and the camera provider's static instance, bound
    // analysis and hasCamera flag are cleared, since static state would otherwise carry from one
    // test into the next.
    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
        ShadowProcessCameraProvider.reset();
    }

    // The password is the same for every user, so only the phone and PIN vary; setup() takes the
    // screen through create, start and resume before it is returned, and the generic type lets
    // callers read QrTransferActivity fields without a cast.
    static <T extends TransferActivity> T open(Class<T> screen, String phone, String pin) throws Exception {
        LoginActivityTest.signIn(phone, "secret123", pin);
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Clicks the visible view of the current step that shows this text. */
    static void click(View root, String text) {
        // The first match in depth-first order is clicked, so two views with the same text resolve
        // to the one met earlier in the tree.
        View view = find(root, text);
        if (view == null) throw new AssertionError("No view shows " + text);
        view.performClick();
    }

    // A match is any TextView, buttons included, whose text equals the given text exactly;
    // contentEquals compares against the CharSequence, so styled text matches too. Children are
    // searched in index order, and null comes back when the whole subtree has no match.
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Receiver and amount, then the PIN step; the fingerprint prompt, when on, opens in its 300 ms. */
    static void toPinStep(TransferActivity transfer, String phone, String amount) throws Exception {
        // Each Continue only moves the step once the backend has answered, so the test waits on
        // currentStep before typing into the next step's input.
        transfer.phoneInput.setText(phone);
        click(transfer.contentContainer, "Continue");
        TestBackend.waitUntil(() -> transfer.currentStep == 2);
        transfer.amountInput.setText(amount);
        click(transfer.contentContainer, "Continue");
        TestBackend.waitUntil(() -> transfer.currentStep == 3);
        // Advances the main looper clock by 300 ms so that work posted with that delay on entering
        // the PIN step runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Receiver, amount and PIN, then the preview. */
    static void toPreview(TransferActivity transfer, String phone, String amount, String pin) throws Exception {
        toPinStep(transfer, phone, amount);
        transfer.pinInput.setText(pin);
        click(transfer.contentContainer, "Continue");
        // Reaching step 4 alone is not enough: progressDialog must also be null, which shows the
        // preview request has finished.
        TestBackend.waitUntil(() -> transfer.currentStep == 4 && transfer.progressDialog == null);
    }

    /** Holds the confirm control for its 2.3 s. */
    static void hold(TransferActivity transfer) {
        // Only ACTION_DOWN is sent and no ACTION_UP follows, so the press stays held; the 2400 ms
        // of looper time covers the 2.3 s hold with 100 ms to spare.
        long now = SystemClock.uptimeMillis();
        transfer.holdButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
    }

    @Test
    public void transferMovesMoneyAndShowsTheReceipt() throws Exception {
        // Balances are read first so the asserts check the change rather than fixed figures: with
        // 1000 and 500 to start, a transfer of 250 must leave 750 and 750.
        double sender = TestBackend.server.balance("U1001"), receiver = TestBackend.server.balance("U1003");
        TransferActivity transfer = open(TransferActivity.class, "01712345678", "1234");
        toPreview(transfer, "01812345678", "250", "1234");
        // The preview must show the name the backend resolved for the receiver's number.
        assertTrue(find(transfer.contentContainer, "Receiver: Karim Telecom Store") != null);
        transfer.memoInput.setText("Rent");
        hold(transfer);
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Transfer Successful"));
        assertTrue(LoginActivityTest.dialogText().contains("Reference: Rent"));
        // The 0.001 tolerance absorbs rounding in the double balances.
        assertEquals(sender - 250, TestBackend.server.balance("U1001"), 0.001);
        assertEquals(receiver + 250, TestBackend.server.balance("U1003"), 0.001);
        // Open shows the transaction's receipt page on the API host.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Open");
        // Open starts an ACTION_VIEW activity for the receipt link.
        Intent view = shadowOf(transfer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The id is taken from the link itself and then used to rebuild the whole expected URL, so
        // scheme, host and path are checked without knowing the id in advance; the same id must
        // also appear in the dialog text.
        String id = view.getData().getQueryParameter("id");
        assertEquals("https://127.0.0.1/api/receipt.php?id=" + id, view.getDataString());
        assertTrue(LoginActivityTest.dialogText().contains(id));
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Done");
        // Done returns the screen to the receiver step.
        assertEquals(1, transfer.currentStep);
    }

    @Test
    public void receiptLinksOnlyPassAsHttpsOnTheApiHost() {
        // resolveUrl with an empty path gives the API base, and its host is the only one
        // validateUrl lets through.
        String host = Uri.parse(ApiClient.resolveUrl("")).getHost();
        // Surrounding spaces are trimmed and an explicit port 443 is kept as written; plain http,
        // another host, port 8443 and a user name before the host each give an empty result.
        assertEquals("https://" + host + "/api/receipt.php?id=1", ApiUrlValidator.validateUrl(" https://" + host + "/api/receipt.php?id=1 "));
        assertEquals("https://" + host + ":443/r", ApiUrlValidator.validateUrl("https://" + host + ":443/r"));
        for (String refused : new String[] {"http://" + host + "/r", "https://other.example/r", "https://" + host + ":8443/r",
                "https://name@" + host + "/r"}) {
            // The refused URL is the assert message, so a failure names the input that got
            // through.
            assertEquals(refused, "", ApiUrlValidator.validateUrl(refused));
        }
    }

    @Test
    public void unknownReceiverAndAmountOverBalanceShowTheirMessages() throws Exception {
        TransferActivity transfer = open(TransferActivity.class, "01712345678", "1234");
        // An unknown number leaves the screen on step 1 with its message; afterwards an amount far
        // above the balance leaves it on step 2.
        transfer.phoneInput.setText("01700000000");
        click(transfer.contentContainer, "Continue");
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("This account is not available for transfer."));
        assertEquals(1, transfer.currentStep);

        transfer.phoneInput.setText("01812345678");
        click(transfer.contentContainer, "Continue");
        TestBackend.waitUntil(() -> transfer.currentStep == 2);
        transfer.amountInput.setText("999999");
        click(transfer.contentContainer, "Continue");
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Insufficient balance."));
        assertEquals(2, transfer.currentStep);
    }

    @Test
    public void qrImageOfAUserFromCameraOrGalleryResolvesToThatReceiver() throws Exception {
        // Karim shares his QR as a PNG from the QR screen's My QR tab.
        QrTransferActivity mine = open(QrTransferActivity.class, "01812345678", "5678");
        // The QR bitmap loads asynchronously after the tab is tapped, so Share is clicked only
        // once qrBitmap is set.
        mine.myQrTab.performClick();
        TestBackend.waitUntil(() -> mine.qrBitmap != null);
        click(mine.contentContainer, "Share");
        Intent chooser = shadowOf(mine).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and the PNG's URI sits in that inner
        // intent's EXTRA_STREAM.
        Uri png = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The first user's session is cleared before the second user signs in.
        new SessionManager(ApplicationProvider.getApplicationContext()).clearSession();

        // Rahim shows that picture to the camera on the QR screen...
        Application app = ApplicationProvider.getApplicationContext();
        // The camera permission is granted before the screen opens, because the wait that follows
        // expects the scanner step 6 with a bound camera.
        shadowOf(app).grantPermissions(TransferActivity.CAMERA_PERMISSION);
        Bitmap picture = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(png));
        QrTransferActivity scan = open(QrTransferActivity.class, "01712345678", "1234");
        TestBackend.waitUntil(() -> scan.currentStep == 6 && scan.boundCamera != null);
        // showToCamera returns false when no analyzer is set, so this assert also proves the
        // scanner registered one.
        assertTrue(ShadowProcessCameraProvider.showToCamera(picture));
        TestBackend.waitUntil(() -> scan.currentStep == 2);
        assertEquals("Karim Telecom Store", scan.senderName);

        // ...and, back at the scanner, picks it from the gallery instead.
        scan.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(6, scan.currentStep);
        click(scan.contentContainer, "Upload QR");
        ShadowActivity.IntentForResult pick = shadowOf(scan).getNextStartedActivityForResult();
        // Answers the picker with RESULT_OK and the same PNG URI as data, as a gallery pick would.
        shadowOf(scan).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(png));
        TestBackend.waitUntil(() -> scan.currentStep == 2);
        assertEquals("Karim Telecom Store", scan.senderName);
        assertTrue(scan.hasQrPayload());
    }

    /** Fingerprint on (as Profile's switch leaves it), a finger enrolled, then one transfer of 100 by PIN. */
    static TransferActivity payOnceByPinWithFingerprintOn() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        Context context = ApplicationProvider.getApplicationContext();
        SessionManager session = new SessionManager(context);
        // commit writes synchronously, so the flag is stored before the activity reads it;
        // setCanAuthenticate makes BiometricManager report a usable sensor.
        session.prefs.edit().putBoolean("biometric_enabled", true).commit();
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        // Built only after both flags are set, so the screen starts with fingerprint on.
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        toPreview(transfer, "01812345678", "100", "1234");
        hold(transfer);
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Transfer Successful"));
        // The accepted PIN registered the payment key; the stub's id is kept for the next payment.
        TestBackend.waitUntil(() -> session.prefs.getString("txn_biometric_key_id", "").startsWith("bk_"));
        assertTrue(session.isBiometricEnabled());
        // Done puts the screen back on step 1 for the caller's next transfer.
        click(TestBackend.dialogView(), "Done");
        return transfer;
    }

    @Test
    @Config(shadows = FingerprintSensor.class)
    public void afterOnePinPaymentTheNextTransferIsConfirmedByFingerprint() throws Exception {
        // Read before the first payment of 100, so the 40 paid by fingerprint makes a total drop
        // of 140.
        double sender = TestBackend.server.balance("U1001");
        TransferActivity transfer = payOnceByPinWithFingerprintOn();
        toPinStep(transfer, "01812345678", "40");
        TestBackend.waitUntil(FingerprintSensor::isPrompting);
        // No PIN is typed on this second transfer: the touch alone has to bring up the preview.
        assertTrue(FingerprintSensor.touch());
        TestBackend.waitUntil(() -> transfer.currentStep == 4 && transfer.progressDialog == null);
        hold(transfer);
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Transfer Successful"));
        assertEquals(sender - 140, TestBackend.server.balance("U1001"), 0.001);
    }

    @Test
    @Config(shadows = FingerprintSensor.class)
    public void refusedFingerMovesNoMoneyAndLeavesThePin() throws Exception {
        TransferActivity transfer = payOnceByPinWithFingerprintOn();
        // Read after the first payment, so only the refused 40 is measured.
        double sender = TestBackend.server.balance("U1001");
        toPinStep(transfer, "01812345678", "40");
        TestBackend.waitUntil(FingerprintSensor::isPrompting);
        assertTrue(FingerprintSensor.refuse());
        // After the refusal, focus moves to the PIN input, the screen stays on step 3 and the
        // balance is unchanged.
        TestBackend.waitUntil(() -> transfer.pinInput.hasFocus());
        assertEquals(3, transfer.currentStep);
        assertEquals(sender, TestBackend.server.balance("U1001"), 0.001);
    }

    /** Runs the queued recovery work now (network up, its 20 s delay over) and returns its end state. */
    static WorkInfo.State runRecovery(String operationId) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        // One unique work name per operation id; the first entry under that name is the one
        // driven.
        String name = "zpay_financial_recovery_" + operationId;
        UUID id = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get().get(0).getId();
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        // Both the constraints and the initial delay have to be marked met before the worker can
        // run; marking only one leaves it waiting.
        driver.setAllConstraintsMet(id);
        driver.setInitialDelayMet(id);
        return WorkManager.getInstance(app).getWorkInfoById(id).get().getState();
    }

    static String notificationTitle() {
        Application app = ApplicationProvider.getApplicationContext();
        // Reads the title extra of the first notification the manager lists; this throws if none
        // was posted.
        Notification last = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        return last.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void transferWithLostAnswerIsConfirmedInTheBackgroundOnce() throws Exception {
        // Granted so that the worker can post its notification for notificationTitle to read.
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        double sender = TestBackend.server.balance("U1001"), receiver = TestBackend.server.balance("U1003");
        TransferActivity transfer = open(TransferActivity.class, "01712345678", "1234");
        toPreview(transfer, "01812345678", "100", "1234");
        // Replies to create.php are dropped; the finally block turns them back on, so the recovery
        // worker later gets answers even if a wait fails.
        TestBackend.server.loseReplies("transfer/create.php", true);
        try {
            hold(transfer);
            // No answer: one re-check after 900 ms, then the queued copy is left to the worker.
            TestBackend.waitUntil(() -> transfer.hasPendingPayload);
            // One second of looper time covers the 900 ms re-check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Transfer status is being confirmed automatically"));
        } finally {
            TestBackend.server.loseReplies("transfer/create.php", false);
        }
        // savedFilePath carries the id of the queued operation, as passed to hasOperation and
        // runRecovery.
        String operation = transfer.savedFilePath;
        assertTrue(PendingFinancialRecovery.hasOperation(transfer, operation));

        // Success also removes the operation from the queue and posts the confirmed notice.
        assertEquals(WorkInfo.State.SUCCEEDED, runRecovery(operation));
        assertFalse(PendingFinancialRecovery.hasOperation(transfer, operation));
        assertEquals("Transfer request confirmed", notificationTitle());
        // Three sends of one preview: the money moved once.
        assertEquals(sender - 100, TestBackend.server.balance("U1001"), 0.001);
        assertEquals(receiver + 100, TestBackend.server.balance("U1003"), 0.001);
    }

    @Test
    public void refusedRecoveryEndsWithTheNeedsAttentionNotice() throws Exception {
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions("android.permission.POST_NOTIFICATIONS");
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        Application app = ApplicationProvider.getApplicationContext();
        // A queued transfer whose preview the server no longer knows, with the PIN stripped.
        String operation = PendingFinancialRecovery.queueOperation(app, "TRANSFER", "transfer/create.php",
                new JSONObject("{\"preview_token\":\"pv_gone\",\"auth_method\":\"PIN\",\"pin\":\"1234\"}"));
        // The worker ends FAILED instead of retrying, still removes the operation and posts the
        // attention notice.
        assertEquals(WorkInfo.State.FAILED, runRecovery(operation));
        assertFalse(PendingFinancialRecovery.hasOperation(app, operation));
        assertEquals("Transfer needs your attention", notificationTitle());
    }
}
