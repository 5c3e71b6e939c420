/*
 * Robolectric tests that drive BundleActivity through its numbered screenState steps against
 * TestBackend: operator list, offers (2), number (3), PIN (4) and the hold-to-confirm button (5).
 * openBundle signs in and waits for the favourites load, and openNumberStep builds on it to reach
 * step 3. Each test then works the activity's exposed fields and checks the server's balance, the
 * body text or the latest dialog. The click, find and dialogRoot helpers come from
 * TopUpActivityTest, while collect and dialogText come from LoginActivityTest.
 */
package com.solriro.app;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.solriro.app.TopUpActivityTest.click;
import static com.solriro.app.TopUpActivityTest.dialogRoot;
import static com.solriro.app.TopUpActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BundleActivityTest {

    /**
     * Every helper and test talks to the server, so it must be running before anything else.
     */
    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Signs in and opens the screen at its operator step. */
    static BundleActivity openBundle() throws Exception {
        // Signing in comes first so that the screen is built only once a session exists.
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        BundleActivity bundle = Robolectric.buildActivity(BundleActivity.class).setup().get();
        // Returns only after the favourites load has finished, so callers start from a settled
        // operator step.
        TestBackend.waitUntil(() -> !bundle.loadingFavorites);
        return bundle;
    }

    /** Opens the screen, picks Grameenphone and its first offer: the number step. */
    static BundleActivity openNumberStep() throws Exception {
        BundleActivity bundle = openBundle();
        click(bundle.bodyContainer, "Grameenphone");
        // Offers arrive asynchronously, so the test waits for step 2 with no load running before
        // it taps an offer by its price label.
        TestBackend.waitUntil(() -> bundle.screenState == 2 && !bundle.loading);
        click(bundle.bodyContainer, "BDT 199");
        // Picking an offer moves to step 3 with no wait, so the state is asserted straight after
        // the click.
        assertEquals(3, bundle.screenState);
        return bundle;
    }

    /**
     * Joins the text of every TextView under the body, one per line, so tests can check with
     * contains.
     */
    static String bodyText(BundleActivity bundle) {
        StringBuilder out = new StringBuilder();
        LoginActivityTest.collect(bundle.bodyContainer, out);
        return out.toString();
    }

    @Test
    public void bundleDebitsWalletAndShowsSuccess() throws Exception {
        // The balance is read first so the debit is measured as a difference, because
        // TestBackend.server keeps balances across tests.
        double before = TestBackend.server.balance("U1001");
        BundleActivity bundle = openNumberStep();
        bundle.numberInput.setText("01711111111");
        click(bundle.bodyContainer, "Continue");
        // Continue runs a check of the number, so the test waits for step 4 and for validating to
        // clear.
        TestBackend.waitUntil(() -> bundle.screenState == 4 && !bundle.validating);
        bundle.pinInput.setText("1234");
        click(bundle.bodyContainer, "Verify PIN");
        // The hold button exists only once step 5 is built, so the test waits until it is
        // non-null.
        TestBackend.waitUntil(() -> bundle.screenState == 5 && bundle.holdButton != null);

        // A single ACTION_DOWN with no ACTION_UP keeps the press held. Idling the main looper for
        // 1300 ms then lets any delayed hold callback fire.
        long now = SystemClock.uptimeMillis();
        bundle.holdButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Status: Successful"));
        assertTrue(LoginActivityTest.dialogText().contains("Bundle: GP 5GB 7 days"));
        // Price 199 less the user's commission of 4.
        assertEquals(before - 195, TestBackend.server.balance("U1001"), 0.001);
    }

    @Test
    public void lostOffersAnswerShowsTheErrorStateUnderTheOperators() throws Exception {
        BundleActivity bundle = openBundle();
        // Replies to the offers endpoint are dropped. The finally block turns this back off,
        // because the server is shared by later tests.
        TestBackend.server.loseReplies("bundle/offers.php", true);
        try {
            click(bundle.bodyContainer, "Grameenphone");
            TestBackend.waitUntil(() -> bodyText(bundle).contains("Unable to load bundle offers"));
            // After the failed load the spinner state is cleared and the operator heading stays on
            // screen above the error.
            assertFalse(bundle.loading);
            assertTrue(bodyText(bundle).contains("Choose Operator"));
        } finally {
            TestBackend.server.loseReplies("bundle/offers.php", false);
        }
    }

    @Test
    public void invalidNumberShowsItsMessage() throws Exception {
        BundleActivity bundle = openNumberStep();
        // A typed number that is no Bangladesh mobile, or not the operator's, keeps Continue off.
        bundle.numberInput.setText("0171234");
        assertFalse(bundle.continueButton.isEnabled());
        // Add Favorite stays clickable while Continue is off, and it reports why the number is
        // refused.
        click(bundle.bodyContainer, "Add Favorite Number");
        assertTrue(LoginActivityTest.dialogText().contains("Please enter a valid Bangladesh mobile number first."));
        // This number has a valid form but belongs to another operator, so Continue stays off for
        // a second reason.
        bundle.numberInput.setText("01811111111");
        assertFalse(bundle.continueButton.isEnabled());
        click(bundle.bodyContainer, "Add Favorite Number");
        assertTrue(LoginActivityTest.dialogText().contains("This number does not match the selected operator."));
        bundle.numberInput.setText("01711111111");
        assertTrue(bundle.continueButton.isEnabled());
    }

    @Test
    public void savedThenRenamedFavoriteShowsInTheList() throws Exception {
        BundleActivity bundle = openNumberStep();
        bundle.numberInput.setText("01733333333");
        click(bundle.bodyContainer, "Add Favorite Number");
        ((EditText) find(dialogRoot(), "")).setText("Office");
        click(dialogRoot(), "Save");
        TestBackend.waitUntil(() -> bodyText(bundle).contains("Office"));

        // The long click goes to the label's parent, the view that holds the row's long-click
        // handling.
        View row = find(bundle.favoritesContainer, "Office");
        ((View) row.getParent()).performLongClick();
        click(dialogRoot(), "Edit");
        // The edit dialog's field starts filled with the current name, so it is found by that
        // text.
        EditText name = (EditText) find(dialogRoot(), "Office");
        name.setText("Office Desk");
        click(dialogRoot(), "Save");
        TestBackend.waitUntil(() -> bodyText(bundle).contains("Office Desk"));
        assertTrue(((TextView) find(bundle.favoritesContainer, "Office Desk")) != null);
    }
}
