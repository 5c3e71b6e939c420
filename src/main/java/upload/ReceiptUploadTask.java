package upload;

import android.net.Uri;

import app.api.ApiResponse;
import app.callbacks.AddMoneyResultTask;
import app.callbacks.AddMoneyTask;
import app.callbacks.PendingFinancialRecovery;
import app.callbacks.TempFile;
import app.core.ReceiptFiles;

import com.solriro.app.AddMoneyActivity;

import org.json.JSONObject;

/**
 * The Malaysian add-money submit: the receipt is prepared (copied, size-checked, images shrunk),
 * queued for recovery, then sent as multipart with the request fields.
 */
public final class ReceiptUploadTask implements Runnable {
    public final AddMoneyActivity activity;
    public final Uri receiptUri;
    public final String fileName;
    public final String mimeType;
    public final String amount;

    public ReceiptUploadTask(AddMoneyActivity activity, Uri receiptUri, String fileName, String mimeType, String amount) {
        this.activity = activity;
        this.receiptUri = receiptUri;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.amount = amount;
    }

    @Override
    public final void run() {
        try (TempFile receipt = ReceiptFiles.prepareReceipt(activity, receiptUri, mimeType, fileName)) {
            JSONObject payload = activity.buildRequestBody(amount);
            // Queued before the post, so an uncertain answer can be finished by the recovery work.
            activity.pendingRequestId = PendingFinancialRecovery.queueReceiptUpload(activity, payload, receipt.uri,
                    receipt.mimeType, receipt.displayName);
            ApiResponse response = activity.authStore.postWithAttachment("add_money/submit.php", payload,
                    "receipt_upload", receipt.uri, receipt.mimeType, receipt.displayName, 60000);
            activity.runOnUiThread(new AddMoneyResultTask(activity, response, 0));
        } catch (Exception e) {
            activity.runOnUiThread(new AddMoneyTask(activity, 3));
        }
    }
}
