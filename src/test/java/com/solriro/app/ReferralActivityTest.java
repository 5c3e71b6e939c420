/*
 * Robolectric test of referral claims by several users on one device. openAs drops only the saved
 * session, signs another seeded user in and waits for the referral screen's loads; claim enters a
 * code and waits for the request and its refresh to end. The three sign-ins run in order, because
 * the second claim is refused for this phone after the first and the referrer's history is read
 * last.
 */
package com.solriro.app;

import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.session.SessionManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    /** Signs in on this phone as another user: the saved session is dropped first, the device stays. */
    static ReferralActivity openAs(String phone, String pin) throws Exception {
        new SessionManager(ApplicationProvider.getApplicationContext()).clearSession();
        LoginActivityTest.signIn(phone, "secret123", pin);
        ReferralActivity referral = Robolectric.buildActivity(ReferralActivity.class).setup().get();
        // Both the first fetch and any further page must finish before panels or history are read.
        TestBackend.waitUntil(() -> !referral.isFetching && !referral.isLoadingMore);
        return referral;
    }

    static void claim(ReferralActivity referral, String code) throws InterruptedException {
        referral.codeInput.setText(code);
        referral.claimButton.performClick();
        // isDisabled clears when the claim request ends, and isFetching covers the refresh after
        // it.
        TestBackend.waitUntil(() -> !referral.isDisabled && !referral.isFetching);
    }

    @Test
    public void claimOnceThenTheReferrerSeesItAndThisPhoneCannotClaimAgain() throws Exception {
        // Karim Telecom Store (BD) is the referrer; Aisyah claims his code on this phone.
        ReferralActivity aisyah = openAs("0123456789", "4321");
        assertEquals(View.VISIBLE, aisyah.claimPanel.getVisibility());
        claim(aisyah, "karim-1003");
        assertTrue(LoginActivityTest.dialogText().contains("Referral active"));
        TestBackend.waitUntil(() -> !aisyah.isFetching);
        assertEquals(View.GONE, aisyah.claimPanel.getVisibility());
        assertTrue(aisyah.statusText.getText().toString().startsWith("Referral verified"));

        // Siti on the same phone is refused.
        ReferralActivity siti = openAs("01122334455", "2468");
        // The same code written another way; the expected answer is the already used message, not
        // an unknown code.
        claim(siti, "KARIM1003");
        assertTrue(LoginActivityTest.dialogText().contains("already used"));
        assertEquals(View.VISIBLE, siti.claimPanel.getVisibility());

        // Karim's reward history gains Aisyah's claim.
        ReferralActivity karim = openAs("01812345678", "5678");
        // The newest history entry comes first, and the name arrives masked from the backend.
        assertEquals("A***** R*****", karim.historyList.get(0).optString("referred_name_masked"));
        // One rewarded referral, from the single claim that succeeded.
        assertEquals("1", karim.rewardedCountText.getText().toString());
    }
}
