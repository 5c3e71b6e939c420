/*
 * Sends one lookup request through the activity's biometricHelper with a 15000 timeout and passes
 * the outcome to the activity with runOnUiThread. Mode 0 checks a recipient phone number; any
 * other mode resolves a scanned QR payload. A response goes to a result task, while an exception
 * goes to a TransferTask with a failure code.
 */
package app.callbacks;

import com.solriro.app.TransferActivity;

import app.api.ApiResponse;

import org.json.JSONObject;

public final class RecipientLookupTask implements Runnable {
    public final int mode;
    public final TransferActivity activity;
    public final String value;

    public RecipientLookupTask(TransferActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public final void run() {
        int i = mode;
        String str = this.value;
        TransferActivity transferActivity = this.activity;
        switch (i) {
            case 0:
                // Check a recipient by phone number
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("recipient_phone", str);
                    // The phone string is sent as given, with no trimming or validation here.
                    ApiResponse response = transferActivity.biometricHelper.postJson("transfer/check_recipient.php", jsonObject, 15000);
                    // The response is passed on even when it reports failure; only an exception
                    // takes the catch path.
                    transferActivity.runOnUiThread(new TransferResponseTask(transferActivity, response, 3));
                    return;
                } catch (Exception e) {
                    // Any exception, from building the JSON or from the request, posts
                    // TransferTask 12; the QR path uses 15.
                    transferActivity.runOnUiThread(new TransferTask(transferActivity, 12));
                    return;
                }
            default:
                // Resolve a scanned QR payload
                try {
                    JSONObject jsonObject2 = new JSONObject();
                    jsonObject2.put("qr_payload", str);
                    ApiResponse response2 = transferActivity.biometricHelper.postJson("transfer/qr_resolve.php", jsonObject2, 15000);
                    // TaskRunnable gets the raw payload together with the response.
                    transferActivity.runOnUiThread(new TaskRunnable(transferActivity, str, response2, 11));
                    return;
                } catch (Exception e2) {
                    transferActivity.runOnUiThread(new TransferTask(transferActivity, 15));
                    return;
                }
        }
    }
}
