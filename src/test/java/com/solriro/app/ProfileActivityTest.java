/*
 * Robolectric tests for the profile screen: each signs a seeded user in, opens the screen, waits
 * for its load, and then drives its dialogs by label with TestBackend's withText and field
 * helpers. Tests that change data on the backend put it back in a finally block through ApiClient,
 * so later tests meet the seeded name and PIN.
 */
package com.solriro.app;

import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.api.ApiClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solriro.app.TestBackend.field;
import static com.solriro.app.TestBackend.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    static ProfileActivity openProfile() throws InterruptedException {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The profile loads asynchronously, and its rows exist only once loadInProgress clears.
        TestBackend.waitUntil(() -> !profile.loadInProgress);
        return profile;
    }

    /** Taps the row whose label is the given text. */
    static void tapRow(ProfileActivity profile, String label) {
        ((View) withText(profile.bodyScroll, label).getParent()).performClick();
    }

    @Test
    public void editedNameShowsAfterReload() throws Exception {
        LoginActivityTest.signIn("01122334455", "secret123", "2468");
        ProfileActivity profile = openProfile();
        assertNotNull(withText(profile.bodyScroll, "Siti Aminah"));
        withText(profile.bodyScroll, "Edit Profile").performClick();
        // dialogView gives the open dialog's views, and field finds an input there by its label.
        View dialog = TestBackend.dialogView();
        field(dialog, "Full Name").setText("Siti Aminah Binti Ali");
        withText(dialog, "Save Changes").performClick();
        // Waits for the save flag and the success message together.
        TestBackend.waitUntil(() -> !profile.emailSaving && LoginActivityTest.dialogText().contains("Profile updated"));
        try {
            ProfileActivity reopened = openProfile();
            assertNotNull(withText(reopened.bodyScroll, "Siti Aminah Binti Ali"));
        } finally {
            // Restores the seeded name and e-mail even when an assertion fails, because the
            // backend keeps the change for later tests.
            new ApiClient(ApplicationProvider.getApplicationContext()).post("user/profile_update.php",
                    new JSONObject().put("name", "Siti Aminah").put("email", "siti@example.com"), 15000);
        }
    }

    @Test
    public void monthlyReportDialogLoadsTheAccountsReportState() throws Exception {
        LoginActivityTest.signIn("01122334455", "secret123", "2468");
        ProfileActivity profile = openProfile();
        tapRow(profile, "Monthly e-mail reports");
        // The row's dialog fills asynchronously; pendingResource holds both the dialog and its
        // loaded state.
        TestBackend.waitUntil(() -> profile.pendingResource.state != null);
        View dialog = profile.pendingResource.dialog.getWindow().getDecorView();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.monthlyReportAccount).getVisibility());
        // The account's e-mail is shown masked.
        assertNotNull(withText(dialog, "s****@example.com"));
    }

    @Test
    public void changedPinServesTheNextPinOnlySignIn() throws Exception {
        LoginActivityTest.signIn("01122334455", "secret123", "2468");
        ProfileActivity profile = openProfile();
        tapRow(profile, "Transaction PIN");
        View dialog = TestBackend.dialogView();
        field(dialog, "Current PIN").setText("2468");
        field(dialog, "New PIN").setText("1357");
        field(dialog, "Confirm New PIN").setText("1357");
        withText(dialog, "Update PIN").performClick();
        // pinSaving clears when the change request ends, whether or not it worked, so the message
        // is checked after it.
        TestBackend.waitUntil(() -> !profile.pinSaving);
        try {
            assertTrue(LoginActivityTest.dialogText().contains("PIN updated successfully."));
            // A fresh login screen opens on the PIN-only step, so the new PIN alone must reach the
            // dashboard.
            LoginActivity again = LoginActivityTest.openLogin();
            assertEquals(0, again.step);
            again.pinOnlyInput.setText("1357");
            again.pinOnlyButton.performClick();
            TestBackend.started(again, MainActivity.class);
        } finally {
            // Changes the PIN back, so other tests that sign in with the seeded PIN still succeed.
            new ApiClient(ApplicationProvider.getApplicationContext()).post("user/change_pin.php", new JSONObject()
                    .put("current_pin", "1357").put("new_pin", "2468").put("confirm_pin", "2468").put("continue_session", true), 15000);
        }
    }

    @Test
    public void tooShortPasswordShowsItsMessage() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        ProfileActivity profile = openProfile();
        tapRow(profile, "Password");
        View dialog = TestBackend.dialogView();
        field(dialog, "Current Password").setText("secret123");
        field(dialog, "New Password").setText("abc12");
        field(dialog, "Confirm New Password").setText("abc12");
        withText(dialog, "Update Password").performClick();
        // "abc12" is five characters, one under the minimum of six, and the message shows in the
        // dialog straight after the tap, with no wait.
        assertNotNull(withText(dialog, "Password must be 6 to 32 characters."));
        // Still false, so no save request was started.
        assertEquals(false, profile.passwordSaving);
    }
}
