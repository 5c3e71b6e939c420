/*
 * Handles clicks for the edit and remove dialogs of favorites held by MfsActivity, with the mode
 * picking the branch. Mode 0 closes the current dialog and opens an edit form whose Save button
 * hands off to ClickDispatcher mode 2. Mode 1 closes it and opens a removal confirmation whose
 * Remove button is another listener of this class in mode 2. That last mode deletes the favorite
 * from the activity's shared list, saves the list and refreshes the receiver step.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.MfsActivity;
import com.solriro.app.R;

public final class FavoriteDialogListener implements android.view.View.OnClickListener {

    // Selects which click action onClick performs.
    public final int mode;

    public final MfsActivity activity;
    public final Dialog dialog;
    public final FavoriteDraft favorite;

    /**
     * Builds the removal listener in mode 2, where dialog is the confirmation dialog that the
     * click dismisses.
     */
    public FavoriteDialogListener(MfsActivity activity, FavoriteDraft favorite, Dialog dialog) {
        this.mode = 2;
        this.activity = activity;
        this.favorite = favorite;
        this.dialog = dialog;
    }

    /**
     * Opens the edit (0) or remove (1) dialog, and any other mode acts as removal. Here dialog is
     * the one to close before the new dialog opens.
     */
    public FavoriteDialogListener(MfsActivity activity, Dialog dialog, FavoriteDraft favorite, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        this.favorite = favorite;
    }

    @Override
    public void onClick(View clicked) {
        switch (mode) {
            case 0: {
                MfsActivity activity = this.activity;
                FavoriteDraft favorite = this.favorite;
                Dialog previousDialog = this.dialog;

                // The previous dialog is dismissed first, so only the new edit dialog is on
                // screen.
                previousDialog.dismiss();
                Dialog dialog = new Dialog(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                layout.setBackgroundResource(R.drawable.bg_auth_modal_card);

                TextView title = activity.makeLabel(20, Color.WHITE, "Edit Favorite", true);
                title.setGravity(Gravity.CENTER);
                layout.addView(title, MfsActivity.paramsWithTopMargin(0));

                layout.addView(activity.makeCaption("Name"));
                EditText nameInput = activity.makeInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
                // The current name is prefilled and the cursor moved to its end, so typing appends
                // instead of replacing.
                nameInput.setText(favorite.name);
                nameInput.setSelection(nameInput.getText().length());
                layout.addView(nameInput, MfsActivity.paramsWithTopMargin(activity.dp(8)));

                layout.addView(activity.makeDetailRow("Number", favorite.number), MfsActivity.paramsWithTopMargin(activity.dp(10)));
                layout.addView(activity.makeDetailRow("Provider", activity.providerName), MfsActivity.paramsWithTopMargin(activity.dp(8)));

                LinearLayout buttonRow = new LinearLayout(activity);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                buttonRow.setGravity(Gravity.CENTER);
                layout.addView(buttonRow, MfsActivity.paramsWithTopMargin(activity.dp(16)));

                Button cancel = activity.makeButton("Cancel", false);
                cancel.setOnClickListener(new DismissClickListener(dialog, 10));
                buttonRow.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1));

                Button save = activity.makeButton("Save", true);
                // Save passes the input, the favorite and this new dialog. ClickDispatcher mode 2
                // reads the name at click time and closes this dialog only on success.
                save.setOnClickListener(new ClickDispatcher(activity, nameInput, favorite, dialog, 2));
                LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
                saveParams.setMarginStart(activity.dp(10));
                buttonRow.addView(save, saveParams);

                dialog.setContentView(layout);
                // Window sizing happens after show(), and the transparent window background leaves
                // only the layout's card drawable visible.
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(window.getAttributes());
                    // Width is 90% of the screen, capped at dp(420). On a 1080-pixel-wide screen
                    // that gives 972 pixels unless dp(420) is smaller, and the height wraps the
                    // content.
                    int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9F);
                    params.width = Math.min(screenWidth, activity.dp(420));
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes((WindowManager.LayoutParams) params);
                }
                // Focus is requested only once the dialog is showing.
                activity.focusInput(nameInput);
                break;
            }
            case 1: {
                MfsActivity activity = this.activity;
                FavoriteDraft favorite = this.favorite;
                Dialog previousDialog = this.dialog;

                previousDialog.dismiss();
                Dialog dialog = new Dialog(activity);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                layout.setBackgroundResource(R.drawable.bg_auth_modal_card);

                TextView title = activity.makeLabel(20, Color.WHITE, "Remove Favorite", true);
                title.setGravity(Gravity.CENTER);
                layout.addView(title, MfsActivity.paramsWithTopMargin(0));

                // The confirmation names the favorite and its number, separated by a bullet.
                TextView message = activity.makeMutedLabel("Remove " + favorite.name + " \u2022 " + favorite.number + "?");
                message.setGravity(Gravity.CENTER);
                layout.addView(message, MfsActivity.paramsWithTopMargin(activity.dp(10)));

                LinearLayout buttonRow = new LinearLayout(activity);
                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                buttonRow.setGravity(Gravity.CENTER);
                layout.addView(buttonRow, MfsActivity.paramsWithTopMargin(activity.dp(16)));

                Button cancel = activity.makeButton("Cancel", false);
                cancel.setOnClickListener(new DismissClickListener(dialog, 11));
                buttonRow.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1));

                Button remove = activity.makeButton("Remove", false);
                remove.setTextColor(Color.parseColor("#FF8AA0"));
                // Remove uses the three-argument constructor, so it runs mode 2 with this
                // confirmation dialog, which that branch dismisses.
                remove.setOnClickListener(new FavoriteDialogListener(activity, favorite, dialog));
                LinearLayout.LayoutParams removeParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
                removeParams.setMarginStart(activity.dp(10));
                buttonRow.addView(remove, removeParams);

                dialog.setContentView(layout);
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                    params.copyFrom(window.getAttributes());
                    // Sizing matches the edit dialog but is narrower: 88% of the screen width,
                    // capped at dp(400). That is 950 pixels on a 1080-pixel screen before the cap.
                    int screenWidth = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.88F);
                    params.width = Math.min(screenWidth, activity.dp(400));
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    window.setAttributes((WindowManager.LayoutParams) params);
                }
                break;
            }
            default: {
                // remove() uses equals and drops only the first match. The list is saved and the
                // confirmation closed before the receiver step is redrawn with true.
                activity.favorites.remove(favorite);
                activity.saveFavorites();
                dialog.dismiss();
                activity.showReceiverStep(true);
                break;
            }
        }
    }
}
