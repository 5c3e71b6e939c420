/*
 * Tests the history screen. Rows come from transfers made through ApiClient, the detail dialog
 * gives receipt and share intents, and notification extras open a record and a type filter narrows
 * the list. transfer() runs a preview and then a create, and returns the transfer id. Tests then
 * read rows from listContainer and text from the latest dialog. find and tap come from
 * MainActivityTest.
 */
package com.solriro.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import app.api.ApiClient;
import app.api.ApiResponse;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.solriro.app.MainActivityTest.find;
import static com.solriro.app.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HistoryActivityTest {

    @Before
    public void startBackend() throws Exception {
        TestBackend.start();
    }

    /** A wallet transfer made with the app's client and the signed-in session, as the transfer screen makes it. */
    static String transfer(String phone, String amount, String pin) throws Exception {
        // One-element arrays carry the result and any failure out of the lambda, which can only
        // capture effectively final locals.
        Exception[] failure = new Exception[1];
        String[] id = new String[1];
        // The requests run on their own thread, and join makes the helper wait until both have
        // finished.
        Thread thread = new Thread(() -> {
            try {
                ApiClient api = new ApiClient(ApplicationProvider.getApplicationContext());
                // The preview returns a preview_token that the create call redeems together with
                // the PIN.
                ApiResponse preview = api.post("transfer/preview.php",
                        new JSONObject().put("recipient_phone", phone).put("amount", amount), 15000);
                ApiResponse done = api.post("transfer/create.php", new JSONObject()
                        .put("preview_token", preview.data.getString("preview_token")).put("auth_method", "PIN").put("pin", pin), 15000);
                id[0] = done.data.getString("transfer_id");
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        thread.start();
        thread.join();
        // A failure on the worker thread is rethrown here, so the test fails with the real cause.
        if (failure[0] != null) throw failure[0];
        return id[0];
    }

    @Test
    public void aTransferIsListedWithItsDetailsAndItsReceiptIsOpenedAndShared() throws Exception {
        MainActivity main = MainActivityTest.openMain();
        String id = transfer("01812345678", "250", "1234");
        tap(find(main.rootView, "History"));
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class,
                TestBackend.started(main, HistoryActivity.class)).setup().get();
        // The list may open on the cached one; the fresh load brings the new transfer on top.
        TestBackend.waitUntil(() -> find(history.listContainer.getChildAt(0), "- 250 BDT") != null);
        View row = history.listContainer.getChildAt(0);
        assertNotNull(find(row, "Transfer Sent \u00B7 Karim Telecom Store"));

        tap(row);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String details = LoginActivityTest.dialogText();
        // collect puts each TextView on its own line, so a label and its value appear as label,
        // newline, value.
        assertTrue(details, details.contains("Amount\n250 BDT") && details.contains("Recipient\nKarim Telecom Store"));

        tap(find(dialog.getWindow().getDecorView(), "Receipt"));
        // Receipt opens an ACTION_VIEW intent whose address ends with the transfer id.
        Intent receipt = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        assertEquals("https://127.0.0.1/api/receipt.php?id=" + id, receipt.getDataString());

        tap(find(dialog.getWindow().getDecorView(), "Share"));
        // Share goes through a chooser, so the send intent is read from its EXTRA_INTENT. The
        // dialog text is the failure message if no intent started.
        Intent chooser = shadowOf(history).getNextStartedActivity();
        assertNotNull(LoginActivityTest.dialogText(), chooser);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/png", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.solriro.app.fileprovider", uri.getAuthority());
        // The shared image is a PNG written into the cache directory and handed out through the
        // app's FileProvider authority.
        File png = new File(history.getCacheDir(), "history_share/brightwave_history_share.png");
        assertTrue(png.length() > 0);
    }

    @Test
    public void aNotificationOpensItsRecordAndAFilterNarrowsTheList() throws Exception {
        LoginActivityTest.signIn("01712345678", "secret123", "1234");
        // More rows than one page, so the list of all records has a next page to scroll to.
        for (int i = 0; i < 20; i++) transfer("01812345678", "10", "1234");
        // Twenty small transfers plus this one give 21 records.
        String id = transfer("01812345678", "120", "1234");
        // As NotificationClickListener opens it for a transfer notification.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), HistoryActivity.class)
                .putExtra("notification_type", "TRANSFER_SENT").putExtra("entity_id", "").putExtra("transfer_id", id);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
        TestBackend.waitUntil(() -> LoginActivityTest.dialogText().contains("Amount\n120 BDT"));
        // The record's dialog is dismissed so that later dialog reads do not see it.
        ShadowDialog.getLatestDialog().dismiss();

        tap(find(history.getWindow().getDecorView(), "Top-up"));
        // A scroll to the bottom before the top-up list lands pages on through nothing.
        history.appendNextPage();
        // Straight after the filter tap and the page request, the list must already hold no
        // transfer rows.
        StringBuilder shown = new StringBuilder();
        LoginActivityTest.collect(history.listContainer, shown);
        assertFalse(shown.toString(), shown.toString().contains("Transfer"));
        // After the top-up rows load, the list is checked again for transfer rows.
        TestBackend.waitUntil(() -> find(history.listContainer, "Mobile Top-up") != null);
        StringBuilder rows = new StringBuilder();
        LoginActivityTest.collect(history.listContainer, rows);
        assertFalse(rows.toString().contains("Transfer"));
    }
}
