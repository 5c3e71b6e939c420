/*
 * Robolectric tests that sign a test user in against TestBackend, open the add-money screen, pick
 * a listed account by its position, fill the form and submit. Each test checks two things: the
 * text of the dialog the screen shows, and the request TestBackend last recorded for that user.
 * The helpers keep the needed order: the backend starts before each test, open waits for the
 * account list, and submit waits for loading to end before reading the dialog.
 */
package com.solriro.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Native graphics: the picked receipt is decoded and re-encoded as JPEG for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddMoneyActivityTest {

    @Before
    public void startBackend() throws Exception {
        // Runs before every test, so the sign-in inside open has a backend to answer it.
        TestBackend.start();
    }

    /** Signs in and opens the screen as the home tile does; it waits with the country's accounts listed. */
    static AddMoneyActivity open(String phone, String pin) throws Exception {
        LoginActivityTest.signIn(phone, "secret123", pin);
        AddMoneyActivity addMoney = Robolectric.buildActivity(AddMoneyActivity.class).setup().get();
        // Waits for the accounts as well as for loading to end, so the child positions clicked by
        // the tests exist.
        TestBackend.waitUntil(() -> !addMoney.loading && !addMoney.accounts.isEmpty());
        return addMoney;
    }

    static String submit(AddMoneyActivity addMoney) throws Exception {
        addMoney.submitButton.performClick();
        // The same dialog carries both refusals and successes, so callers tell them apart by its
        // text.
        TestBackend.waitUntil(() -> !addMoney.loading);
        return LoginActivityTest.dialogText();
    }

    @Test
    public void bangladeshSubmitIsAcceptedAndShownAndAnEmptyAmountIsRefused() throws Exception {
        AddMoneyActivity addMoney = open("01712345678", "1234");
        // For this user the first listed account is the BKASH one.
        addMoney.accountsContainer.getChildAt(0).performClick();
        assertEquals("BKASH", addMoney.selectedAccount.method);
        addMoney.transactionIdInput.setText("TRX7788");
        addMoney.senderNumberInput.setText("01711112222");
        // The amount is still empty here, so the submit is refused and the dialog shows the amount
        // message.
        assertTrue(submit(addMoney).contains("Please enter a valid amount."));

        addMoney.amountInput.setText("1500");
        assertTrue(submit(addMoney).contains("Add money request submitted successfully."));
        JSONObject request = TestBackend.server.lastRequest("U1001");
        assertEquals("ADD_MONEY", request.getString("type"));
        assertEquals("PENDING", request.getString("status"));
        // The typed "1500" is read back as a number, compared with a small tolerance.
        assertEquals(1500, request.getDouble("amount"), 0.001);
        assertEquals("TRX7788", request.getString("provider_reference"));
    }

    @Test
    public void anAccountWithoutACountryTakesTheCountryOfItsCurrency() throws Exception {
        AddMoneyActivity addMoney = open("01712345678", "1234");
        // The third account is a BANK account; the test expects it to get the Bangladesh
        // transaction fields.
        addMoney.accountsContainer.getChildAt(2).performClick();
        assertEquals("BANK", addMoney.selectedAccount.method);
        // The transaction fields that a BD submit asks for are shown.
        assertEquals(View.VISIBLE, addMoney.bdFieldsContainer.getVisibility());
        addMoney.amountInput.setText("700");
        addMoney.transactionIdInput.setText("CITY42");
        addMoney.senderNumberInput.setText("01711112222");
        assertTrue(submit(addMoney).contains("Add money request submitted successfully."));
        assertEquals("CITY42", TestBackend.server.lastRequest("U1001").getString("provider_reference"));
    }

    @Test
    public void malaysiaSubmitUploadsThePickedReceipt() throws Exception {
        AddMoneyActivity addMoney = open("0123456789", "4321");
        // This user's first account belongs to MY, so the submit goes the receipt-upload way.
        addMoney.accountsContainer.getChildAt(0).performClick();
        assertEquals("MY", addMoney.selectedAccount.country);
        addMoney.amountInput.setText("120");

        // The document picker answers with a content Uri of a small PNG, as a file manager would.
        File folder = new File(addMoney.getCacheDir(), "captures");
        folder.mkdirs();
        File image = new File(folder, "bank-receipt.png");
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A content Uri from the app's FileProvider authority, like the one a document picker
        // hands back.
        Uri uri = FileProvider.getUriForFile(addMoney, "com.solriro.app.fileprovider", image);
        addMoney.receiptButton.performClick();
        // The receipt button must open the system document picker for a result; receiveResult then
        // returns the Uri as if the user had chosen the file.
        ShadowActivity.IntentForResult picker = shadowOf(addMoney).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        shadowOf(addMoney).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The preview shows the picked image itself (64 x 48), not the placeholder icon.
        TestBackend.waitUntil(() -> addMoney.receiptPreview.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) addMoney.receiptPreview.getDrawable()).getBitmap().getHeight() == 48);
        // The MIME type is taken from the picked PNG itself.
        assertEquals("image/png", addMoney.receiptMimeType);

        String shown = submit(addMoney);
        assertTrue(shown, shown.contains("Add money request submitted successfully."));
        JSONObject request = TestBackend.server.lastRequest("U1002");
        // Checked first so that a missing request fails here with a clear message, not on a null
        // below.
        assertNotNull(request);
        assertEquals("ADD_MONEY", request.getString("type"));
        // The receipt was picked as a PNG but reached the server as JPEG, and a positive size
        // shows that its bytes arrived.
        assertEquals("image/jpeg", request.getString("upload_type"));
        assertTrue(request.getInt("upload_size") > 0);
    }
}
