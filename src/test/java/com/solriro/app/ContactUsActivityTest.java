/*
 * Tests the support screen end to end: creating a ticket with its validation, replies and an agent
 * push in an open chat, and a push token upload through WorkManager. The local find walks the view
 * tree depth first for a text or content-description match. tap climbs from the match to the
 * nearest ancestor with a click listener. Tests sync with ContactUsActivity through its public
 * flags and screenState numbers. PushServer delivers messages and tokens to
 * SupportFirebaseMessagingService as the platform would.
 */
package com.solriro.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.api.ApiClient;
import app.core.SupportPush;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import stubs.push.PushServer;

@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    /**
     * Gathers all TextView text under view, one per line, through LoginActivityTest.collect.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        LoginActivityTest.collect(view, out);
        return out.toString();
    }

    /** The first view under root whose text or content description is label. */
    static View find(View root, String label) {
        if (root instanceof TextView && label.equals(((TextView) root).getText().toString())) return root;
        // String.valueOf turns a missing content description into text instead of throwing on it.
        if (label.equals(String.valueOf(root.getContentDescription()))) return root;
        // Children are searched in order and the first hit wins; the method returns null when
        // nothing under root matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view labelled label as a finger would: the nearest clickable view takes it. */
    static void tap(View root, String label) {
        View view = find(root, label);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    @Test
    public void newTicketNeedsAMessageThenShowsInTheList() throws Exception {
        LoginActivityTest.signIn("01122334455", "secret123", "2468");
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class).setup().get();
        // Both the support config and the ticket list must have loaded before the page text is
        // complete.
        TestBackend.waitUntil(() -> !contact.configLoading && !contact.loadingTickets);
        assertTrue(texts(contact.contentContainer).contains("Support replies every day, 9 am to 11 pm."));

        tap(contact.contentContainer, "Start chat");
        // Start chat moves to screenState 1, where a category is picked; picking one opens
        // createTicketDialog.
        assertEquals(1, contact.screenState);
        tap(contact.contentContainer, "Wallet transfer");
        View dialog = contact.createTicketDialog.getWindow().getDecorView();
        contact.subjectInput.setText("Transfer not received");
        // With a subject but no message, only a toast appears and submitInFlight stays false, so
        // no request was sent.
        tap(dialog, "Create Ticket");
        assertEquals("Please describe your issue.", ShadowToast.getTextOfLatestToast());
        assertFalse(contact.submitInFlight);

        contact.messageInput.setText("My transfer to Rahim has not arrived.");
        tap(dialog, "Create Ticket");
        // State 5 is the chat of the new ticket; its first message shows once the create call
        // returns.
        TestBackend.waitUntil(() -> contact.screenState == 5 && texts(contact.contentContainer).contains("My transfer to Rahim has not arrived."));
        String ticketId = contact.activeTicketId;

        // Going back leads to the ticket list (state 6), which refreshes; the new ticket shows by
        // subject and by '#' plus its id.
        contact.getOnBackPressedDispatcher().onBackPressed();
        TestBackend.waitUntil(() -> contact.screenState == 6 && !contact.refreshInFlight);
        String list = texts(contact.contentContainer);
        assertTrue(list.contains("Transfer not received"));
        assertTrue(list.contains("#" + ticketId));
    }

    @Test
    public void repliesAndATicketPushShowInTheOpenChat() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        Context app = ApplicationProvider.getApplicationContext();
        // System.nanoTime makes the idempotency key differ on each run, so the server treats this
        // as a new ticket.
        JSONObject request = new JSONObject().put("category_code", "TOPUP").put("subject", "Top-up failed")
                .put("message", "My top-up did not arrive.").put("idempotency_key", "push-test-" + System.nanoTime());
        // The ticket is created straight through ApiClient with the signed-in session, without
        // going through the screen.
        String ticketId = new ApiClient(app).postJson("support/create.php", request, 15000).data.getJSONObject("ticket").getString("ticket_id");

        // Opened as a support notification opens it.
        ContactUsActivity contact = Robolectric.buildActivity(ContactUsActivity.class, SupportPush.createTicketIntent(app, ticketId, "")).setup().get();
        TestBackend.waitUntil(() -> texts(contact.contentContainer).contains("My top-up did not arrive."));

        // Send waits for text (or a screenshot); a sent reply stays once the server lists it.
        View send = find(contact.replyBar, "Send reply");
        // Send stays disabled until the reply field has text.
        assertFalse(send.isEnabled());
        contact.replyInput.setText("Any news?");
        assertTrue(send.isEnabled());
        send.performClick();
        // The reply is held in pendingMessages until the server lists it, so the test waits for
        // that entry to go and for the request to finish.
        TestBackend.waitUntil(() -> !contact.replyInFlight && !ContactUsActivity.pendingMessages.containsKey(ticketId));
        assertTrue(texts(contact.contentContainer).contains("Any news?"));

        // The agent answers; the push makes the open chat show the answer.
        String messageId = TestBackend.server.supportReply(ticketId, "We refunded your top-up.");
        PushServer.send(SupportFirebaseMessagingService.class, Map.of("type", "SUPPORT_REPLY", "ticket_id", ticketId, "message_id", messageId));
        TestBackend.waitUntil(() -> texts(contact.contentContainer).contains("We refunded your top-up."));
    }

    @Test
    public void aNewPushTokenIsUploadedOnceOnline() throws Exception {
        LoginActivityTest.signIn("01812345678", "secret123", "5678");
        Context app = ApplicationProvider.getApplicationContext();
        PushServer.newToken(SupportFirebaseMessagingService.class, "fcm-token-karim");
        // A new token is first kept in the zpay_support_push preferences and queued as unique
        // work.
        assertEquals("fcm-token-karim", app.getSharedPreferences("zpay_support_push", 0).getString("pending_device_token", ""));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zpay_support_token_sync").get();
        assertEquals(1, work.size());

        // The device comes online and the delay passes: the worker registers the token and drops it.
        WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(work.get(0).getId());
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(app).getWorkInfoById(work.get(0).getId()).get().getState());
        // After a successful upload the stored pending token is cleared to an empty string.
        assertEquals("", app.getSharedPreferences("zpay_support_push", 0).getString("pending_device_token", ""));
    }
}
