/*
 * Handles clicks for editing and removing saved transfer favorites held by TransferActivity. The
 * constructor called fixes the mode. (activity, dialog, favorite) gives mode 0, which closes the
 * given dialog and opens an edit form whose Save goes to ClickDispatcher's default branch.
 * (activity, favorite, dialog) gives mode 1, which removes the favorite, saves the list, closes
 * the given dialog and redraws the receiver step.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.TransferActivity;

public final class TransferFavoriteListener implements android.view.View.OnClickListener {

    // Selects which click action onClick performs.
    public final int mode;

    public final TransferActivity activity;
    public final Dialog dialog;
    public final FavoriteContact favorite;

    /**
     * Edit mode. Only parameter order separates the two constructors, so swapping the last two
     * arguments selects removal instead.
     */
    public TransferFavoriteListener(TransferActivity activity, Dialog dialog, FavoriteContact favorite) {
        this.mode = 0;
        this.activity = activity;
        this.dialog = dialog;
        this.favorite = favorite;
    }

    public TransferFavoriteListener(TransferActivity activity, FavoriteContact favorite, Dialog dialog) {
        this.mode = 1;
        this.activity = activity;
        this.favorite = favorite;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View clicked) {
        switch (mode) {
            case 0: {
                TransferActivity activity = this.activity;
                FavoriteContact favorite = this.favorite;
                Dialog previousDialog = this.dialog;

                // The previous dialog closes before the edit dialog is built.
                previousDialog.dismiss();
                Dialog dialog = new Dialog(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                layout.setBackgroundResource(R.drawable.bg_auth_modal_card);

                TextView title = activity.createTextView(20, Color.WHITE, "Edit Favorite", true);
                title.setGravity(Gravity.CENTER);
                layout.addView(title, TransferActivity.createTopMarginParams(0));
                layout.addView(activity.createLabel("Name"));

                EditText nameInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
                // Prefills the saved label with the cursor at its end.
                nameInput.setText(favorite.label);
                nameInput.setSelection(nameInput.getText().length());
                layout.addView(nameInput, TransferActivity.createTopMarginParams(activity.dp(8)));
                // The account detail is shown but not editable, and the save handler carries it
                // into the renamed entry.
                layout.addView(activity.createDetailRow("Account", favorite.detail), TransferActivity.createTopMarginParams(activity.dp(10)));

                LinearLayout buttonRow = new LinearLayout(activity);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                layout.addView(buttonRow, TransferActivity.createTopMarginParams(activity.dp(16)));

                View cancel = activity.createCompactButton("Cancel", false);
                cancel.setOnClickListener(new DismissClickListener(dialog, 25));
                buttonRow.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1));

                View save = activity.createCompactButton("Save", true);
                // Mode 5 has no case in ClickDispatcher, so Save runs its default branch, which
                // renames by list position and keeps detail and currency code.
                save.setOnClickListener(new ClickDispatcher(activity, nameInput, favorite, dialog, 5));
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
                saveParams.setMarginStart(activity.dp(10));
                buttonRow.addView(save, saveParams);

                dialog.setContentView(layout);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(window.getAttributes());
                    // Width is 90% of the screen, capped at dp(420), with the height wrapping the
                    // content, applied after show().
                    int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9F);
                    params.width = Math.min(screenWidth, activity.dp(420));
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes((WindowManager.LayoutParams) params);
                }
                activity.focusInput(nameInput);
                break;
            }
            default: {
                FavoriteContact favorite = this.favorite;
                TransferActivity activity = this.activity;
                Dialog dialog = this.dialog;

                // Removal goes by equals and affects the first match, and the save comes before
                // the dismiss and the redraw with false.
                activity.favorites.remove(favorite);
                activity.saveFavorites();
                dialog.dismiss();
                activity.showReceiverStep(false);
                break;
            }
        }
    }
}
