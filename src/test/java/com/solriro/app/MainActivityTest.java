/*
 * Robolectric tests for the dashboard activity: each test signs a seeded user in through the login
 * helpers, builds the activity and waits for its dashboard flag, then drives views found by label
 * with the find and tap helpers, moving the paused main looper forward with pass. The backend is
 * started before every test. call posts straight to it with the saved session token, so assertions
 * compare the screen against what the backend holds at that moment rather than fixed amounts.
 * Screens the dashboard launches are checked through TestBackend.started.
 */
package com.solriro.app;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import app.session.SessionManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so the sign-in and the direct calls below always have a backend to
     * reach.
     */
    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Signs Rahim in through the login screens and opens the dashboard as OtpVerifyActivity does. */
    static MainActivity openMain() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        // setup() takes the activity through create, start and resume; the dashboard load finishes
        // asynchronously, so the next line waits for it instead of assuming it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.waitUntil(() -> main.dashboardLoaded);
        return main;
    }

    /** The first view whose text or content description is the label. */
    static View find(View view, String label) {
        // Depth-first and pre-order, so a parent whose content description matches wins over a
        // child with the same text. String.valueOf turns a missing description into the text
        // "null", so only a label of exactly that word could match such a view.
        if (label.equals(String.valueOf(view.getContentDescription()))
                || (view instanceof TextView && label.contentEquals(((TextView) view).getText()))) {
            return view;
        }
        // Children are searched in index order and the first non-null result returns at once; a
        // view that is not a ViewGroup ends its branch.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        // Null means no match anywhere below; tap and the other callers do not check it, so a
        // missing label ends the test with a NullPointerException.
        return null;
    }

    /** Clicks the view, or its nearest clickable parent, as a finger on it would. */
    static void tap(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Reached after climbing getParent until some view has a click listener; if no ancestor
        // has one, the loop runs off the top of the hierarchy and the test errors instead of
        // clicking.
        view.performClick();
    }

    static void pass(long ms) {
        // idleFor moves the main looper's clock by ms and runs each task that falls due in that
        // span, which is how delayed UI work, such as the drawer opening, gets to finish here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The stub's answer to a POST made with the given session token. */
    static JSONObject call(String token, String path) throws Exception {
        // A fresh connection per call, outside the app's own client, so the answer reflects the
        // backend's state and not anything kept on the device.
        HttpURLConnection http = (HttpURLConnection) new URL(TestBackend.server.baseUrl() + path).openConnection();
        http.setRequestMethod("POST");
        http.setRequestProperty("Authorization", "Bearer " + token);
        // getInputStream throws for 4xx and 5xx codes, so error answers are read from the error
        // stream; both are parsed alike, which lets a rejected token's code be asserted.
        InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream();
        // The whole body is read as UTF-8 and must be a single JSON object, or JSONObject throws.
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }

    @Test
    public void dashboardShowsTheSignedInWallet() throws Exception {
        MainActivity main = openMain();
        // The banner is drawn when the dashboard lands, so until then there is none to find.
        TestBackend.waitUntil(() -> {
            View banner = find(main.rootView, "Invite a friend");
            // isShown also needs every ancestor visible, so a banner that exists but is still
            // hidden keeps the wait going.
            return banner != null && banner.isShown();
        });
        // Balance, hold and unread count as the stub holds them now (other tests move Rahim's money).
        JSONObject wallet = call(main.session.getSecure("session_token"), "user/dashboard.php").getJSONObject("data");
        assertEquals("Rahim Uddin", main.nameText.getText().toString());
        // formatAmount from the activity builds the expected text, so this checks the shown
        // balance follows the backend's number without restating the format here.
        assertEquals(MainActivity.formatAmount(wallet.getJSONObject("wallet").getDouble("balance"), "BDT"), main.balanceText.getText().toString());
        assertEquals("Hold Balance: " + MainActivity.formatAmount(wallet.getJSONObject("wallet").getDouble("hold_balance"), "BDT"),
                main.holdBalanceText.getText().toString());
        assertEquals("USER", main.infoValueText.getText().toString());
        assertEquals("Transfers to bKash and Nagad are free this week.", main.tickerText.getText().toString());
        // The unread badge is found by its number as text; any other view showing the same number
        // earlier in the tree would be matched instead.
        assertTrue(find(main.rootView, String.valueOf(wallet.getInt("notification_count"))).isShown());
    }

    @Test
    public void tilesAndBottomBarOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        // Each row pairs a label on the dashboard with the activity that tapping it must start.
        Object[][] targets = {
                {"Transfer", TransferActivity.class}, {"Scan QR", QrTransferActivity.class}, {"Top-up", TopUpActivity.class},
                {"Nagad", NagadSendMoneyActivity.class}, {"Tools", ToolsActivity.class}, {"Info", InfoActivity.class},
                {"History", HistoryActivity.class}, {"Refer", ReferralActivity.class}, {"Notifications", NotificationCenterActivity.class},
        };
        for (Object[] target : targets) {
            tap(find(main.rootView, (String) target[0]));
            // Checked straight after each tap, so each label is matched to its own launch.
            TestBackend.started(main, (Class<?>) target[1]);
            // Lets delayed work from the tap run before the next label is looked up.
            pass(700);
        }
    }

    @Test
    public void drawerBackAndLogoutEndTheSessionAndTheNextStartAsksOnlyForThePin() throws Exception {
        MainActivity main = openMain();
        // Kept before logout so the ended token can be tried against the backend afterwards.
        String token = main.session.getSecure("session_token");
        tap(find(main.rootView, "Open menu"));
        pass(300);
        assertTrue(main.drawerOpen);
        // Back closes the drawer first; a drawer item closes it and then opens its screen.
        main.getOnBackPressedDispatcher().onBackPressed();
        pass(300);
        // Both must hold: back closed the drawer, and it did not finish the activity.
        assertFalse(main.drawerOpen || main.isFinishing());
        tap(find(main.rootView, "More"));
        pass(300);
        // Searched only inside drawerPanel, so a view with the same text on the dashboard cannot
        // match.
        tap(find(main.drawerPanel, "Support Requests"));
        pass(300);
        // The extra must be present and true; a missing extra reads as false and fails the check.
        assertTrue(TestBackend.started(main, ContactUsActivity.class).getBooleanExtra("com.solriro.app.extra.OPEN_SUPPORT_REQUESTS", false));
        tap(find(main.rootView, "Open menu"));
        pass(300);
        tap(find(main.drawerPanel, "Logout"));
        pass(300);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ViewGroup actions = (ViewGroup) find(dialog, "Cancel").getParent();
        // The confirming button is taken as the second child of the row that holds Cancel, so this
        // depends on button order, not on its label.
        actions.getChildAt(1).performClick();
        TestBackend.started(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        // The backend now rejects the old token, so logout ended the session on the server and not
        // only on the device.
        assertEquals("SESSION_EXPIRED", call(token, "auth/session.php").getString("code"));

        LoginActivity again = LoginActivityTest.openLogin();
        assertEquals(0, again.step);
        // The new login screen opens at step 0 with the PIN-only panel showing, because the device
        // stays known after logout.
        assertEquals(View.VISIBLE, again.stepPinOnly.getVisibility());
    }

    @Test
    public void aSessionEndedElsewhereGoesBackToLogin() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        SessionManager session = new SessionManager(ApplicationProvider.getApplicationContext());
        // Ends the session at the backend directly, while the device still holds the token.
        assertEquals("LOGGED_OUT", call(session.getSecure("session_token"), "auth/logout.php").getString("code"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.started(main, LoginActivity.class);
        // A new SessionManager reads the same stored state the app uses, so false here means the
        // app dropped its saved session.
        assertFalse(session.hasSession());
        // The rejected load never filled the dashboard.
        assertFalse(main.dashboardLoaded);
    }
}
