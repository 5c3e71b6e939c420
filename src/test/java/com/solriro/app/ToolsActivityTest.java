/*
 * Tests the tools screen's quote and statement tabs for seeded users against the stub backend.
 * Views are located through TestBackend.withText and field, which search a container depth-first
 * by exact visible text or by hint. The quote test checks the empty-amount message and the
 * converted figures. The statement test first posts an add-money request through the app's own
 * ApiClient, so the month has a transaction, then checks the PDF written to the cache.
 */
package com.solriro.app;

import android.content.Intent;
import android.widget.Spinner;

import androidx.test.core.app.ApplicationProvider;

import app.api.ApiClient;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.solriro.app.TestBackend.field;
import static com.solriro.app.TestBackend.withText;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    @Before
    public void startBackend() throws Exception {
        // Runs per test; the server is started only once, but per-application state is reset each
        // time.
        TestBackend.start();
    }

    @Test
    public void quoteShowsTheConvertedAmountAndAnEmptyAmountItsMessage() throws Exception {
        LoginActivityTest.signIn("0123456789", "secret123", "4321");
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        withText(tools.contentContainer, "Calculate").performClick();
        // Checked without waiting, so the empty amount is rejected during the click itself.
        assertNotNull(withText(tools.contentContainer, "Enter a valid amount."));

        field(tools.contentContainer, "Amount").setText("100");
        // The amount is in ringgit: the second currency.
        android.widget.LinearLayout card = (android.widget.LinearLayout) withText(tools.contentContainer, "Amount currency").getParent();
        // The currency spinner is the view right after the "Amount currency" label in the same
        // row; index 1 is its second entry.
        Spinner currency = (Spinner) card.getChildAt(card.indexOfChild(withText(card, "Amount currency")) + 1);
        currency.setSelection(1);
        withText(tools.contentContainer, "Calculate").performClick();
        // Waits for the backend reply to render; both figures come from the stub's data for an
        // amount of 100.
        TestBackend.waitUntil(() -> withText(tools.contentContainer, "2750 BDT") != null);
        assertNotNull(withText(tools.contentContainer, "RM 103.00"));
    }

    @Test
    public void statementOfAMonthWithTransactionsIsSavedAsPdf() throws Exception {
        LoginActivityTest.signIn("01122334455", "secret123", "2468");
        // A transaction this month: an add-money request through the app's client.
        new ApiClient(ApplicationProvider.getApplicationContext()).post("add_money/submit.php", new JSONObject()
                .put("amount", 50).put("payment_account_id", "MY-MAYBANK-1").put("transaction_id", "MB123456")
                .put("idempotency_key", "tools-statement-test"), 15000);

        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class).setup().get();
        withText(tools.tabRow, "Statement").performClick();
        withText(tools.contentContainer, "Download PDF").performClick();
        Intent[] chooser = new Intent[1];
        // Screens started during sign-in may still be queued before the chooser.
        TestBackend.waitUntil(() -> {
            // Drains started intents until one is a chooser, so screens queued during sign-in are
            // passed over.
            while ((chooser[0] = shadowOf(tools).getNextStartedActivity()) != null) {
                if (Intent.ACTION_CHOOSER.equals(chooser[0].getAction())) return true;
            }
            return false;
        });
        // The expected file is named after the first entry of statementMonths.
        File pdf = new File(tools.getCacheDir(), "statement_share/Nimbus-Statement-" + tools.statementMonths.get(0) + ".pdf");
        // ISO-8859-1 maps each byte to one character, so the binary PDF survives the string checks
        // for its header and the transaction type.
        String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
        assertTrue(text.startsWith("%PDF"));
        assertTrue(text.contains("ADD_MONEY"));
    }
}
