/*
 * Handles a click on an MfsActivity screen in one of two ways chosen by the mode field. With mode
 * 0 it normalizes the activity's receiver number, requires it to match an 11-digit pattern
 * starting with 01, then builds and shows a modal dialog with a name field, number and provider
 * rows, and Cancel and Save buttons. The Save button and the name field's editor-action listener
 * share one DialogClickListener that also receives the dialog passed to this listener. Any other
 * mode dismisses that passed dialog and returns the activity to its receiver step.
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

import com.solriro.app.MfsActivity;
import com.solriro.app.R;

public final class AddFavoriteNumberClickListener implements View.OnClickListener {
    public final int mode;
    public final MfsActivity activity;
    public final Dialog dialog;

    public AddFavoriteNumberClickListener(MfsActivity activity, Dialog dialog, int mode) {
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
            this.activity.showReceiverStep(true);
            return;
        }
        MfsActivity activity = this.activity;
        // normalizeNumber may return null, which the check below treats the same as a malformed
        // number.
        String number = MfsActivity.normalizeNumber(activity.receiverNumber);
        // The pattern needs exactly 11 digits beginning with 01; for example 01712345678 passes,
        // while 0171234567 (10 digits) or 02712345678 fails.
        if (number == null || !number.matches("^01\\d{9}$")) {
            activity.showToast("Please enter a valid receiver number first.");
            return;
        }
        Dialog favoriteDialog = new Dialog(activity);
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
        linearLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
        TextView title = activity.makeLabel(20, -1, "Add Favorite Number", true);
        title.setGravity(Gravity.CENTER);
        linearLayout.addView(title, MfsActivity.paramsWithTopMargin(0));
        linearLayout.addView(activity.makeCaption("Name"));
        EditText nameInput = activity.makeInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
        String note = activity.pendingNote;
        // Only a non-blank pendingNote prefills the name; null, empty or whitespace-only notes
        // leave the field empty.
        if (!(note == null || note.trim().isEmpty())) {
            nameInput.setText(activity.pendingNote.trim());
            // The cursor moves to the end of the trimmed text so typing appends to it.
            nameInput.setSelection(nameInput.getText().length());
        }
        // The Done key reaches the ImeDoneClickListener attached below.
        nameInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        linearLayout.addView(nameInput, MfsActivity.paramsWithTopMargin(activity.dp(8)));
        linearLayout.addView(activity.makeDetailRow("Number", number), MfsActivity.paramsWithTopMargin(activity.dp(10)));
        // The provider row shows the activity's providerName.
        linearLayout.addView(activity.makeDetailRow("Provider", activity.providerName), MfsActivity.paramsWithTopMargin(activity.dp(8)));
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.CENTER);
        linearLayout.addView(buttonRow, MfsActivity.paramsWithTopMargin(activity.dp(16)));
        View cancelButton = activity.makeButton("Cancel", false);
        // Cancel closes only the new favorite dialog through DismissClickListener id 12; the
        // dialog held by this listener stays open.
        cancelButton.setOnClickListener(new DismissClickListener(favoriteDialog, 12));
        // Zero width with weight 1 on both buttons makes Cancel and Save split the row equally.
        buttonRow.addView(cancelButton, new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f));
        Button saveButton = activity.makeButton("Save", true);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f);
        layoutParams.setMarginStart(activity.dp(10));
        buttonRow.addView(saveButton, layoutParams);
        MfsActivity mfsActivity = activity;
        // The save listener gets the name field, the validated number, the new favorite dialog and
        // this listener's own dialog, with mode 0.
        DialogClickListener dialogClickListener = new DialogClickListener(mfsActivity, nameInput, number, favoriteDialog, this.dialog, 0);
        saveButton.setOnClickListener(dialogClickListener);
        nameInput.setOnEditorActionListener(new ImeDoneClickListener(dialogClickListener, saveButton, 0));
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
            // Width is 90% of the screen capped at 420dp. For example, a 1080px screen at density
            // 3 gives min(972, 1260) = 972px.
            windowParams.width = Math.min((int) (((float) mfsActivity.getResources().getDisplayMetrics().widthPixels) * 0.9f), mfsActivity.dp(420));
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(windowParams);
        }
        mfsActivity.focusInput(nameInput);
    }
}
