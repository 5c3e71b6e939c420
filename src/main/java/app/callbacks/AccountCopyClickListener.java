/*
 * Handles taps on a payment-account row in the add-money screen, in one of two modes fixed at
 * construction. Mode 0 makes the tapped account the selected one, resets the receipt and
 * idempotency state held on the activity, and then asks the activity to redraw; any other mode
 * copies the account number to the clipboard.
 */
package app.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.R;

import wallet.PaymentAccount;


public final class AccountCopyClickListener implements View.OnClickListener {

    public final int mode;
    public final AddMoneyActivity activity;
    public final PaymentAccount item;

    private static final int MODE_ACCOUNT_SELECTION = 0;

    public AccountCopyClickListener(AddMoneyActivity activity, PaymentAccount item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case MODE_ACCOUNT_SELECTION:
            // Switching accounts drops the previous idempotency key and any picked receipt, so
            // neither carries over to a submission for the newly selected account.
            activity.selectedAccount = item;
            activity.idempotencyKey = "";
            activity.receiptUri = null;
            activity.receiptFileName = "";
            activity.receiptMimeType = "";
            activity.receiptPreview.setImageResource(R.drawable.ic_add_money_receipt);
            activity.receiptText.setText("No receipt selected. JPG, PNG, WEBP or PDF, max 5 MB.");
            activity.updateHeader(item.instruction);
            activity.renderAccounts();
            activity.updateBdFields();
            // Submission stays off while a load is in progress or while the account is
            // unavailable.
            activity.submitButton.setEnabled(activity.accountAvailable && !activity.loading);
            break;
        default: {
            final String value = item.accountNumber;
            ClipboardManager clipboard =
                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The toast appears only when the clipboard service was obtained; otherwise the tap
            // does nothing.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("Brightleaf account", value));
                Toast.makeText(activity, "Account number copied.", Toast.LENGTH_SHORT).show();
            }
            break;
        }
        }
    }
}
