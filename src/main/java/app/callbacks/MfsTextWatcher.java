/*
 * Reacts to edits in one of two MfsActivity text fields, chosen by kind: kind 0 handles the amount
 * field and every other kind the reference field. Only afterTextChanged does any work; the other
 * two callbacks do nothing.
 */
package app.callbacks;

import android.text.Editable;
import android.text.TextWatcher;

import com.solriro.app.MfsActivity;

public final class MfsTextWatcher implements TextWatcher {
    public final int kind;
    public final MfsActivity activity;

    public MfsTextWatcher(MfsActivity mfsActivity, int i) {
        this.kind = i;
        this.activity = mfsActivity;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        switch (this.kind) {
            case 0:
                MfsActivity mfsActivity = this.activity;
                // The pending flag is raised around syncAmountFromInput, so any text change made
                // while syncing comes back here and returns at once instead of recursing.
                if (mfsActivity.pending) {
                    return;
                }
                // A changed amount drops the earlier preview and its token.
                mfsActivity.preview = null;
                mfsActivity.previewToken = "";
                MfsActivity.parseAmount(editable == null ? "" : editable.toString());
                mfsActivity.pending = true;
                mfsActivity.amountText = editable == null ? "" : editable.toString();
                mfsActivity.amountMyrText = "";
                mfsActivity.syncAmountFromInput();
                mfsActivity.pending = false;
                mfsActivity.highlightAmountInput();
                return;
            default:
                MfsActivity mfsActivity2 = this.activity;
                // Null text is treated as empty before being passed through truncateReference.
                mfsActivity2.reference = MfsActivity.truncateReference(editable == null ? "" : editable.toString());
                return;
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        switch (this.kind) {
        }
    }
}
