/*
 * Tests the mobile top-up flow against the stub backend. After sign-in the catalog loads; a
 * number, an operator, an amount and the PIN lead to a preview whose control is held to submit.
 * Helpers find views by exact text, climb to the ancestor that takes the click and read the step
 * label. toPreview builds on toAmountStep. Two tests switch the operator off on the server and
 * restore it in finally, because one server serves every test in the run.
 */
package com.solriro.app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TopUpActivityTest {

    @Before
    public void startBackend() throws Exception {
        // Runs per test; the shared server starts only once.
        TestBackend.start();
    }

    /** The first view under root showing exactly this text, or null. */
    static View find(View root, String text) {
        // Depth-first, exact match on the text as a string. An empty text matches the first
        // TextView with no text, which the favorite test uses to reach the dialog's name field.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the view showing this text, or the row around it that takes the click. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertTrue("no view showing " + text, view != null);
        // Rows often take the click rather than their label, so parents are climbed until one has
        // a listener, or up to the root.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static View dialogRoot() {
        // Read again on each call, since a click may open a new dialog.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static TopUpActivity openTopUp() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        TopUpActivity topUp = Robolectric.buildActivity(TopUpActivity.class).setup().get();
        // Steps rely on the catalog, so the screen is returned only after loading ends and config
        // is set.
        TestBackend.waitUntil(() -> !topUp.loadingCatalog && topUp.config != null);
        return topUp;
    }

    static String step(TopUpActivity topUp) {
        return topUp.stepLabel.getText().toString();
    }

    /** Step 1 number, Continue, then the operator row of step 2. */
    static void toAmountStep(TopUpActivity topUp, String number) throws Exception {
        topUp.phoneInput.setText(number);
        click(topUp.contentContainer, "Continue");
        // Number entry and operator choice advance without a backend wait, so the label is checked
        // at once.
        assertTrue(step(topUp).startsWith("Step 2"));
        click(topUp.contentContainer, "Grameenphone");
        assertTrue(step(topUp).startsWith("Step 3"));
    }

    /** A number of Grameenphone, the amount, Continue and the PIN: the preview with its hold control. */
    static void toPreview(TopUpActivity topUp, String amount) throws Exception {
        toAmountStep(topUp, "01711111111");
        click(topUp.contentContainer, amount);
        click(topUp.contentContainer, "Continue");
        // Continuing from the amount takes a backend round trip, hence the wait for step 4.
        TestBackend.waitUntil(() -> step(topUp).startsWith("Step 4"));
        topUp.pinInput.setText("1234");
        click(topUp.contentContainer, "Continue");
        // holdButton is only set once the preview is built.
        TestBackend.waitUntil(() -> topUp.holdButton != null);
    }

    /** Holding the preview's control for its full time submits the top-up. */
    static void holdToConfirm(TopUpActivity topUp) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. The main looper's clock then moves HOLD_MILLIS plus a 100 ms
        // margin, so callbacks due at the end of the hold run.
        topUp.holdButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TopUpActivity.HOLD_MILLIS + 100));
    }

    @Test
    public void topUpDebitsWalletShowsResultAndSavesFavorite() throws Exception {
        // The balance before the top-up: after a 100 BDT top-up it must be exactly 100 lower,
        // within 0.001 for doubles.
        double before = TestBackend.server.balance("U1001");
        TopUpActivity topUp = openTopUp();
        assertNull(find(topUp.contentContainer, "Top-up options could not be loaded."));
        toPreview(topUp, "100 BDT");
        holdToConfirm(topUp);
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Top-up request submitted successfully."));
        assertTrue(LoginActivityTest.dialogText().contains("Amount: 100 BDT"));
        assertEquals(before - 100, TestBackend.server.balance("U1001"), 0.001);

        // Add Favorite Number from the result, then the favorite skips step 2 and back returns to step 1.
        click(dialogRoot(), "Add Favorite Number");
        ((TextView) find(dialogRoot(), "")).setText("Home");
        click(dialogRoot(), "Save");
        click(dialogRoot(), "OK");
        // Pressing OK returns to step 1, and the favorites box is built afterwards, so both are
        // awaited.
        TestBackend.waitUntil(() -> step(topUp).startsWith("Step 1") && topUp.favoritesBox != null);
        click(topUp.favoritesBox, "Home");
        // A saved favorite carries its operator, so it skips step 2; back then returns to step 1.
        assertTrue(step(topUp).startsWith("Step 3"));
        topUp.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(step(topUp).startsWith("Step 1"));
    }

    @Test
    public void invalidNumberAndClosedOperatorShowTheirMessages() throws Exception {
        TopUpActivity topUp = openTopUp();
        // Ten digits, one short, so the number is rejected and the screen stays at step 1.
        topUp.phoneInput.setText("0121234567");
        click(topUp.contentContainer, "Continue");
        assertTrue(LoginActivityTest.dialogText().contains("Please enter a valid 11 digit Bangladesh mobile number."));
        assertTrue(step(topUp).startsWith("Step 1"));

        // An operator picked in step 2: back from step 3 returns to step 2.
        toAmountStep(topUp, "01711111111");
        topUp.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(step(topUp).startsWith("Step 2"));
        click(topUp.contentContainer, "Grameenphone");

        // Switched off on the server between choosing the operator and continuing; the check on
        // Continue then rejects it.
        TestBackend.server.setTopUpOperatorActive("BD", "GP", false);
        try {
            click(topUp.contentContainer, "50 BDT");
            click(topUp.contentContainer, "Continue");
            // Waits for the check to end before reading its message.
            TestBackend.waitUntil(() -> !topUp.verifying);
            assertTrue(LoginActivityTest.dialogText().contains("This operator is currently unavailable. Please choose another."));
            assertTrue(step(topUp).startsWith("Step 1"));
        } finally {
            // Restored even when an assertion fails, so later tests see the operator active.
            TestBackend.server.setTopUpOperatorActive("BD", "GP", true);
        }
    }

    @Test
    public void operatorClosedAfterThePreviewRestartsTheFlow() throws Exception {
        TopUpActivity topUp = openTopUp();
        toPreview(topUp, "50 BDT");
        // Switched off after the preview: the hold submits, the submission is refused and the flow
        // restarts at step 1.
        TestBackend.server.setTopUpOperatorActive("BD", "GP", false);
        try {
            holdToConfirm(topUp);
            TestBackend.waitUntil(() -> step(topUp).startsWith("Step 1"));
            assertTrue(LoginActivityTest.dialogText().contains("This operator is currently unavailable. Please choose another."));
        } finally {
            TestBackend.server.setTopUpOperatorActive("BD", "GP", true);
        }
    }
}
