/*
 * Sets a preset top-up amount on TopUpActivity when tapped. The preview token and data are cleared
 * so an older preview is not kept for the new amount, and the typed amount field is emptied before
 * refreshAmount runs.
 */
package app.callbacks;

import android.view.View;
import android.widget.TextView;

import com.solriro.app.TopUpActivity;

public final class TopUpAmountClickListener implements View.OnClickListener {
    public final TopUpActivity topUpScreen;
    public final double amount;

    public TopUpAmountClickListener(TopUpActivity c, double amount) { this.topUpScreen = c; this.amount = amount; }

    @Override
    public final void onClick(final View view) {
        topUpScreen.selectedAmount = this.amount;
        topUpScreen.previewToken = "";
        topUpScreen.previewData = null;
        if (topUpScreen.amountText != null) {
            topUpScreen.amountText.setText("");
        }
        topUpScreen.refreshAmount();
    }
}
