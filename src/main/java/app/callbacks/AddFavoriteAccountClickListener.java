/*
 * Handles a click on a TransferActivity screen in one of two ways chosen by the mode field. With
 * mode 0 it normalizes and checks the activity's receiver phone, then builds and shows a modal
 * dialog with a prefilled name field, account and provider rows, and Cancel and Save buttons. The
 * Save button and the name field's editor-action listener share one DialogClickListener, which
 * also receives the dialog passed to this listener. Any other mode dismisses that passed dialog
 * and then either finishes the activity or resets its form, depending on the activity's
 * finishOnDone flag.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.TransferActivity;

public final class AddFavoriteAccountClickListener implements View.OnClickListener {
    public final int mode;
    public final TransferActivity activity;
    public final Dialog dialog;

    public AddFavoriteAccountClickListener(TransferActivity activity, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Any non-zero mode takes this closing path; mode 0 is the only value that builds the
        // favorite dialog.
        if (mode != 0) {
            this.dialog.dismiss();
            if (this.activity.finishOnDone) {
                this.activity.finish();
            } else {
                // With finishOnDone false the activity stays open and resetForm(true) clears it
                // for another transfer.
                this.activity.resetForm(true);
            }
            return;
        }
        TransferActivity activity = this.activity;
        // The phone is normalized before the check, and this normalized value is what the dialog
        // displays and what the save listener receives.
        String phone = TransferActivity.normalizePhone(activity.receiverPhone);
        // Without a valid phone no dialog is created; the user sees the error and the click does
        // nothing else.
        if (!TransferActivity.isValidPhone(phone)) {
            activity.showError("Please enter a valid receiver account first.");
            return;
        }
        Dialog favoriteDialog = new Dialog(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
        linearLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
        TextView title = activity.createTextView(20, -1, "Add Favorite Account", true);
        title.setGravity(Gravity.CENTER);
        linearLayout.addView(title, TransferActivity.createTopMarginParams(0));
        linearLayout.addView(activity.createLabel("Name"));
        EditText nameInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
        String senderName = activity.senderName;
        String lastError = activity.lastError;
        // The name starts as the first non-blank of senderName and lastError, as
        // TransferActivity.firstNonBlank picks it.
        nameInput.setText(TransferActivity.firstNonBlank(senderName, lastError));
        // The cursor goes to the end of the prefilled text, so typing appends to it rather than
        // inserting at the start.
        nameInput.setSelection(nameInput.getText().length());
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        linearLayout.addView(nameInput, TransferActivity.createTopMarginParams(activity.dp(8)));
        linearLayout.addView(activity.createDetailRow("Account", phone), TransferActivity.createTopMarginParams(activity.dp(10)));
        linearLayout.addView(activity.createDetailRow("Provider", "Northwind"), TransferActivity.createTopMarginParams(activity.dp(8)));
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        linearLayout.addView(buttonRow, TransferActivity.createTopMarginParams(activity.dp(16)));
        View cancelButton = activity.createCompactButton("Cancel", false);
        // Cancel closes only the new favorite dialog; id 26 falls to DismissClickListener's
        // default branch, which dismisses it, and the dialog held by this listener stays open.
        cancelButton.setOnClickListener(new DismissClickListener(favoriteDialog, 26));
        // Zero width with weight 1 on both buttons makes Cancel and Save split the row equally.
        buttonRow.addView(cancelButton, new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f));
        Button saveButton = activity.createCompactButton("Save", true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f);
        layoutParams.setMarginStart(activity.dp(10));
        buttonRow.addView(saveButton, layoutParams);
        // The save listener gets the name field, the normalized phone, the new favorite dialog and
        // this listener's own dialog, with mode 4.
        DialogClickListener dialogClickListener = new DialogClickListener(activity, nameInput, phone, favoriteDialog, this.dialog, 4);
        saveButton.setOnClickListener(dialogClickListener);
        nameInput.setOnEditorActionListener(new ImeDoneClickListener(dialogClickListener, saveButton, 1));
        favoriteDialog.setContentView(linearLayout);
        favoriteDialog.show();
        Window window = favoriteDialog.getWindow();
        // getWindow() can return null, and then the dialog keeps its default background and size.
        if (window != null) {
            // A transparent window background leaves the layout's card drawable as the only
            // visible background.
            window.setBackgroundDrawable(new ColorDrawable(0));
            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
            // Copying the current attributes first means only width and height change below.
            windowParams.copyFrom(window.getAttributes());
            // Width is min(90% of the screen, 420dp). For example, a 720px screen at density 2
            // gives min(648, 840) = 648px.
            windowParams.width = Math.min((int) (((float) activity.getResources().getDisplayMetrics().widthPixels) * 0.9f), activity.dp(420));
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
        }
        activity.focusInput(nameInput);
    }
}
