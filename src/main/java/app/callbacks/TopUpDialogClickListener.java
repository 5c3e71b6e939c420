/*
 * Handles buttons in the top-up result dialogs. Mode 0 closes the dialog and resets the flow with
 * resetToStart(true), and any value other than 0 or 1 closes it and reloads. Mode 1 opens a dialog
 * to save the current recipient as a favorite. Its name is editable, while number, country and
 * operator are shown read-only from the activity's current selection.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.TopUpActivity;

public final class TopUpDialogClickListener implements View.OnClickListener {

    public final int mode;
    public final TopUpActivity activity;
    public final Dialog dialog;

    public TopUpDialogClickListener(TopUpActivity activity, Dialog dialog, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.dialog   = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                dialog.dismiss();
                activity.resetToStart(true);
                return;
            }
            case 1: {
                // This mode leaves the current dialog open and hands it to the save listener below
                // along with the new one.
                Dialog addDialog = new Dialog(activity);
                addDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                addDialog.setCancelable(true);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18));
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView title = activity.createTextView(18, Color.WHITE, "Add Favorite Number", true);
                title.setGravity(Gravity.CENTER);
                card.addView(title, TopUpActivity.marginParams(activity.dp(12)));
                final EditText nameInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
                String fn = activity.accountName;
                // A null account name is treated as empty. A non-blank name is prefilled with the
                // cursor placed at its end.
                String tn = (fn == null ? "" : fn).trim();
                if (!tn.isEmpty()) { nameInput.setText(tn); nameInput.setSelection(nameInput.getText().length()); }
                card.addView(nameInput, TopUpActivity.marginParams(activity.dp(10)));
                card.addView(activity.createDetailRow("Number", activity.phoneNumber), TopUpActivity.marginParams(activity.dp(8)));
                card.addView(activity.createDetailRow("Country", (String) activity.selectedCountry.name), TopUpActivity.marginParams(activity.dp(8)));
                Operator op = activity.selectedOperator;
                // With no operator selected, the row shows an empty value.
                card.addView(activity.createDetailRow("Operator", op != null ? op.label : ""), TopUpActivity.marginParams(activity.dp(14)));
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                View cancel = activity.createSecondaryButton("Cancel");
                cancel.setOnClickListener(new DismissClickListener(addDialog, 24));
                row.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
                View save = activity.createPrimaryButton("Save");
                // The save handler gets the name field and both dialogs, and reads the name when
                // Save is pressed.
                save.setOnClickListener(new ClickDispatcher(activity, nameInput, addDialog, dialog, 4));
                LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
                sl.setMarginStart(activity.dp(8));
                row.addView(save, sl);
                card.addView(row, TopUpActivity.marginParams(0));
                addDialog.setContentView(card);
                activity.showStyledDialog(addDialog);
                return;
            }
            default: {
                dialog.dismiss();
                activity.reload();
                return;
            }
        }
    }
}
