/*
 * Copies text edits from one of two transfer-screen fields into the activity, and only
 * afterTextChanged does any work. Mode 0 stores the trimmed amount, drops the stored preview
 * payload and id, and refreshes the amount border. Any other mode stores the memo after passing it
 * through TransferActivity.truncateMemo.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import com.solriro.app.TransferActivity;

/**
 * Stores the amount or memo typed on the transfer screen.
 */
public final class InputTextWatcher implements TextWatcher {
    public final TransferActivity activity;
    public final int mode;

    public InputTextWatcher(TransferActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void afterTextChanged(Editable value) {
        switch (mode) {
            case 0: {
                // A null Editable counts as empty text, so amountText becomes an empty string.
                String textValue = value == null ? "" : value.toString().trim();
                activity.amountText = textValue;
                activity.previewPayload = null;
                activity.previewId = "";
                activity.updateAmountBorder();
                break;
            }
            default: {
                // Unlike the amount, the memo is not trimmed before it is stored.
                String textValue = TransferActivity.truncateMemo(value == null ? "" : value.toString());
                activity.memo = textValue;
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence value, int start, int count, int after) {
        // Neither this hook nor onTextChanged does anything, in any mode.
        switch (mode) {
            case 0:
                break;
            default:
        }
    }

    @Override
    public void onTextChanged(CharSequence value, int start, int before, int count) {
        switch (mode) {
            case 0:
                break;
            default:
        }
    }
}
