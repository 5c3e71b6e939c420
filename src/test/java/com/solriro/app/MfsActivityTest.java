/*
 * Robolectric tests for the mobile money send screens, which share the MfsActivity base.
 * openAndEnter signs in, fills the receiver and amount steps and waits for the balance check;
 * confirmWithPin then passes the PIN step and holds the confirm control until the result dialog
 * shows. Wallet balances are read from the backend before and after, so each test checks the exact
 * amount taken.
 */
package com.solriro.app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MfsActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    static void tapContinue(MfsActivity mfs) {
        // Steps move on only through this Continue button in the content container, so each step's
        // input is set before the tap.
        ForgotActivityTest.find(mfs.contentContainer, "Continue").performClick();
    }

    /** Signs in, opens the screen as the home tile does (no extras), and goes through receiver, amount and the amount check. */
    static MfsActivity openAndEnter(Class<? extends MfsActivity> screen, String[] user, String amount) throws Exception {
        LoginActivityTest.signIn(user[0], user[1], user[2]);
        MfsActivity mfs = Robolectric.buildActivity(screen).setup().get();
        mfs.receiverInput.setText("01798765432");
        tapContinue(mfs);
        // Step 2 takes the amount; loadingOptions must clear as well before the amount is entered.
        TestBackend.waitUntil(() -> mfs.currentStep == 2 && !mfs.loadingOptions);
        mfs.amountInput.setText(amount);
        tapContinue(mfs);
        // Returns whatever the amount check decided, so callers check currentStep or the dialog
        // themselves; an amount below the minimum or above the balance leaves the screen on step
        // 2.
        TestBackend.waitUntil(() -> !mfs.checkingBalance);
        return mfs;
    }

    /** PIN, then the hold-to-confirm control held past its 2.3 s; returns the result dialog's text. */
    static String confirmWithPin(MfsActivity mfs, String pin) throws Exception {
        assertEquals(3, mfs.currentStep);
        mfs.pinInput.setText(pin);
        tapContinue(mfs);
        TestBackend.waitUntil(() -> mfs.currentStep == 4);
        // The down event's times come from the same uptime clock that the hold is measured on.
        long now = SystemClock.uptimeMillis();
        // Only a DOWN is sent, never an UP, so the control sees a finger still pressing while 2400
        // ms of looper time pass, 100 ms beyond the 2.3 s it needs.
        mfs.holdConfirmView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        // The submit request ends asynchronously, so the dialog is polled for rather than read
        // straight after idling.
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Request Submitted"));
        return LoginActivityTest.dialogText();
    }

    @Test
    public void bkashSendDebitsTheWalletAndShowsTheResult() throws Exception {
        // Read from the backend rather than assumed, since other tests move this account's money
        // too.
        double before = TestBackend.server.balance("U1001");
        MfsActivity mfs = openAndEnter(BkashSendMoneyActivity.class, new String[]{"01712345678", "secret123", "1234"}, "1000");
        String result = confirmWithPin(mfs, "1234");
        assertTrue(result, result.contains("bKash Request Submitted"));
        assertTrue(result, result.contains("Number: 01798765432"));
        // 1000 BDT plus the 1.5 % fee.
        assertEquals(before - 1015, TestBackend.server.balance("U1001"), 0.001);
    }

    @Test
    public void nagadSendFromARinggitWalletUsesItsProvider() throws Exception {
        double before = TestBackend.server.balance("U1002");
        MfsActivity mfs = openAndEnter(NagadSendMoneyActivity.class, new String[]{"0123456789", "secret123", "4321"}, "1100");
        // Read after the amount check, by which point the screen has priced the amount in the
        // wallet's currency.
        assertEquals(27.5, mfs.exchangeRate, 0.001);
        String result = confirmWithPin(mfs, "4321");
        assertTrue(result, result.contains("Nagad Request Submitted"));
        assertTrue(result, result.contains("Provider: Nagad"));
        // The server priced and took a Nagad request.
        assertEquals("NAGAD", mfs.preview.optString("provider"));
        // 1100 BDT at 27.5 is RM 40, plus the first tier's RM 3 fee.
        assertEquals(before - 43, TestBackend.server.balance("U1002"), 0.001);
    }

    @Test
    public void amountUnderTheMinimumOrOverTheBalanceShowsItsMessage() throws Exception {
        MfsActivity mfs = openAndEnter(BkashSendMoneyActivity.class, new String[]{"01712345678", "secret123", "1234"}, "400");
        // 400 is under the 500 minimum, so the screen stays put and the same activity is reused
        // for the next amount.
        assertTrue(LoginActivityTest.dialogText().contains("Minimum amount is 500 BDT."));
        mfs.amountInput.setText("90000");
        tapContinue(mfs);
        TestBackend.waitUntil(() -> !mfs.checkingBalance);
        String message = LoginActivityTest.dialogText();
        assertTrue(message, message.contains("Insufficient BDT balance."));
        // 90000 is more than the wallet holds, so the check stops on step 2 instead of moving to
        // the PIN.
        assertEquals(2, mfs.currentStep);
    }
}
