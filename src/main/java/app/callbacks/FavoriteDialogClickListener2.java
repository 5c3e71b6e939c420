/*
 * Handles a button in a favorite recipient's options dialog in BundleActivity: it closes that
 * dialog and opens either an edit form (mode 0) or a remove confirmation (any other mode). Each
 * form is built in code on the modal card background, with a hidden status line and a Cancel and
 * primary button row. The primary button's listener receives the form's views, the favorite and
 * the new dialog, so saving is done by FavoriteSaveClickListener and removal by
 * ActionClickListener.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.BundleActivity;
import com.solriro.app.R;

public final class FavoriteDialogClickListener2 implements View.OnClickListener
{
    public final int mode;
    public final BundleActivity activity;
    public final RecipientDetails favorite;
    public final Dialog dialog;

    public FavoriteDialogClickListener2(BundleActivity act, Dialog dlg, RecipientDetails fav, int m)
    {
        mode = m; activity = act; dialog = dlg; favorite = fav;
    }

    @Override
    public void onClick(View view)
    {
        switch (mode)
        {
            case 0 ->
            {
                    BundleActivity act = activity;
        Dialog dlg = dialog;
        RecipientDetails fav = favorite;
        
        // The options dialog is dismissed first, so only the new form is on screen.
        dlg.dismiss();
        Dialog editDialog = new Dialog(act); editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); editDialog.setCancelable(true);
            LinearLayout.LayoutParams editParams;
            LinearLayout form = new LinearLayout(act); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(act.dp(22), act.dp(22), act.dp(22), act.dp(18)); form.setGravity(Gravity.CENTER_HORIZONTAL); form.setBackgroundResource(R.drawable.bg_auth_modal_card);
            TextView editTitle = act.createTextView(18, Color.WHITE, "Edit Favorite", true); editTitle.setGravity(Gravity.CENTER); form.addView(editTitle, BundleActivity.bottomMarginParams(act.dp(12)));
            // The name field is filled with the current label and the cursor is placed at its end,
            // so typing appends to the existing name.
            final EditText editName = act.createEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name"); editName.setBackgroundResource(R.drawable.bg_input); editName.setPadding(act.dp(16), 0, act.dp(16), 0); editName.setMinHeight(act.dp(58)); editName.setGravity(Gravity.CENTER_VERTICAL); editName.setHighlightColor(Color.parseColor("#5532E686")); act.applyCursorStyle(editName); editName.setText(fav.label); editName.setSelection(editName.getText().length()); form.addView(editName, BundleActivity.bottomMarginParams(act.dp(10)));
            // Number, country and operator are shown as read-only tiles; only the name can be
            // edited.
            form.addView(act.createInfoTile("Number", fav.accountNumber), BundleActivity.bottomMarginParams(act.dp(8)));
            form.addView(act.createInfoTile("Country", "Bangladesh"), BundleActivity.bottomMarginParams(act.dp(8)));
            // The operator tile shows fav.phone, or operatorDisplayName of fav.currency when phone
            // is empty.
            form.addView(act.createInfoTile("Operator", fav.phone.isEmpty() ? act.operatorDisplayName(fav.currency) : fav.phone), BundleActivity.bottomMarginParams(act.dp(14)));
            // The status line starts GONE and takes no space until the save listener, which is
            // given it, makes use of it.
            final TextView editStatus = act.createTextView(12, Color.parseColor("#C8D6EC"), "", false); editStatus.setGravity(Gravity.CENTER); editStatus.setVisibility(View.GONE); form.addView(editStatus, BundleActivity.bottomMarginParams(act.dp(8)));
            // Both buttons use width 0 with weight 1, so they share the row equally; Cancel closes
            // the edit dialog through BundleDialogClickListener mode 2.
            LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL); Button no = act.createSecondaryButton("Cancel"); no.setOnClickListener(new BundleDialogClickListener(act, editDialog, 2)); row.addView(no, new LinearLayout.LayoutParams(0, act.dp(52), 1f));
            Button yes = act.createPrimaryButton("Save"); editParams = new LinearLayout.LayoutParams(0, act.dp(52), 1f); editParams.setMarginStart(act.dp(8)); row.addView(yes, editParams);
            // The save listener gets both buttons, the name field, the status line, the favorite
            // and the dialog to act on.
            yes.setOnClickListener(new FavoriteSaveClickListener(act, editName, yes, no, editStatus, fav, editDialog, 0)); form.addView(row, BundleActivity.bottomMarginParams(0));
            // Focus is requested through focusWithDelay after the dialog is shown.
            editDialog.setContentView(form); act.showStyledDialog(editDialog); act.focusWithDelay(editName);
                    }
            default ->
            {
                    BundleActivity act = activity;
        Dialog dlg = dialog;
        RecipientDetails fav = favorite;
        
        dlg.dismiss();
        Dialog removeDialog = new Dialog(act); removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); removeDialog.setCancelable(true);
            LinearLayout.LayoutParams removeParams;
            LinearLayout form = new LinearLayout(act); form.setOrientation(LinearLayout.VERTICAL); form.setPadding(act.dp(22), act.dp(22), act.dp(22), act.dp(18)); form.setGravity(Gravity.CENTER_HORIZONTAL); form.setBackgroundResource(R.drawable.bg_auth_modal_card);
            TextView title = act.createTextView(18, Color.WHITE, "Remove favorite number?", true); title.setGravity(Gravity.CENTER); form.addView(title, BundleActivity.bottomMarginParams(act.dp(12)));
            // The prompt names the favorite by label and masked number, so the full number is not
            // shown here.
            TextView text = act.createTextView(14, Color.parseColor("#C8D6EC"), fav.label + " (" + BundleActivity.maskNumber(fav.accountNumber) + ")", false); text.setGravity(Gravity.CENTER); form.addView(text, BundleActivity.bottomMarginParams(act.dp(14)));
            final TextView status = act.createTextView(12, Color.parseColor("#C8D6EC"), "", false); status.setGravity(Gravity.CENTER); status.setVisibility(View.GONE); form.addView(status, BundleActivity.bottomMarginParams(act.dp(8)));
            LinearLayout row = new LinearLayout(act); row.setOrientation(LinearLayout.HORIZONTAL);
            Button no = act.createSecondaryButton("Cancel"); no.setOnClickListener(new BundleDialogClickListener(act, removeDialog, 3)); row.addView(no, new LinearLayout.LayoutParams(0, act.dp(52), 1f));
            // The remove listener gets both buttons, the status line, the favorite and the dialog.
            Button yes = act.createPrimaryButton("Remove"); yes.setOnClickListener(new ActionClickListener(act, no, yes, status, fav, removeDialog)); removeParams = new LinearLayout.LayoutParams(0, act.dp(52), 1f); removeParams.setMarginStart(act.dp(8)); row.addView(yes, removeParams);
            form.addView(row, BundleActivity.bottomMarginParams(0));
            removeDialog.setContentView(form); act.showStyledDialog(removeDialog);
                    }
        }
    }
}
