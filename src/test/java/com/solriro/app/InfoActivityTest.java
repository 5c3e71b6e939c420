/*
 * Tests InfoActivity. Policy links come from the server's support config and open as ACTION_VIEW
 * intents. A section header toggles the visibility of its details and its own content description.
 * sanitizeUrl keeps only plain web addresses.
 */
package com.solriro.app;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solriro.app.MainActivityTest.find;
import static com.solriro.app.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    @Test
    public void policyLinksComeFromTheSupportConfigAndOpenOutside() throws Exception {
        MainActivity main = MainActivityTest.openMain();
        tap(find(main.rootView, "Info"));
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, TestBackend.started(main, InfoActivity.class)).setup().get();
        // The links are known only after the config load finishes.
        TestBackend.waitUntil(() -> !info.loading);
        View page = info.contentContainer;
        tap(find(page, "Privacy Policy"));
        Intent privacy = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://payments.example/privacy", privacy.getDataString());
        tap(find(page, "Terms & Conditions"));
        assertEquals("https://payments.example/terms", shadowOf(info).getNextStartedActivity().getDataString());
    }

    @Test
    public void aSectionExpandsAndCollapses() throws Exception {
        // No sign-in is needed here, because the sections are present without loaded data.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
        View header = find(info.contentContainer, "Hold balance, tap to show details");
        View details = find(info.contentContainer, "Money from requests that are still being processed is shown as hold balance. "
                + "It returns to your wallet balance if a request fails or is cancelled.");
        // isShown is false because a parent of the text is hidden.
        assertFalse(details.isShown());
        tap(header);
        // Visibility is switched on the parent of the details text, not on the text itself.
        assertEquals(View.VISIBLE, ((View) details.getParent()).getVisibility());
        // The header's content description changes its wording from show to hide.
        assertEquals("Hold balance, tap to hide details", header.getContentDescription());
        tap(header);
        assertEquals(View.GONE, ((View) details.getParent()).getVisibility());
    }

    @Test
    public void onlyPlainWebLinksAreKept() {
        // Surrounding spaces are trimmed. A script scheme, credentials in the address, a file
        // scheme or a line break all give an empty string.
        assertEquals("https://payments.example/terms", InfoActivity.sanitizeUrl(" https://payments.example/terms "));
        assertEquals("", InfoActivity.sanitizeUrl("javascript:alert(1)"));
        assertEquals("", InfoActivity.sanitizeUrl("https://user:pw@payments.example/"));
        assertEquals("", InfoActivity.sanitizeUrl("file:///data/data/com.solriro.app/"));
        assertEquals("", InfoActivity.sanitizeUrl("https://payments.example/a\nb"));
    }
}
