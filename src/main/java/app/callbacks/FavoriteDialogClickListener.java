/*
 * Handles the buttons of the favorite-number dialogs in the top-up screen. Mode 0 closes the
 * current menu and opens an edit form that is prefilled from the favorite. Mode 1 closes it and
 * opens a remove confirmation, whose Remove button gets a listener built with the three-argument
 * constructor. That listener has mode 2, which falls to the default branch and deletes the
 * favorite. The new dialogs are built in code and shown with showStyledDialog on the activity.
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

public final class FavoriteDialogClickListener implements View.OnClickListener {

    public final int mode;
    public final TopUpActivity activity;
    public final Dialog dialog;
    public final RecipientEntry favorite;

    public FavoriteDialogClickListener(TopUpActivity activity, Dialog dialog, RecipientEntry favorite, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.dialog   = dialog;
        this.favorite = favorite;
    }

    // Confirms removal of the favorite.
    public FavoriteDialogClickListener(TopUpActivity activity, RecipientEntry favorite, Dialog dialog) {
        // Mode 2 reaches the default branch. The overload is told apart from the four-argument
        // constructor only by argument order, favorite before dialog.
        this.mode     = 2;
        this.activity = activity;
        this.favorite = favorite;
        this.dialog   = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                // The dialog that led here is dismissed before the new one is built, so the two
                // are not stacked.
                dialog.dismiss();
                Dialog editDialog = new Dialog(activity);
                editDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                editDialog.setCancelable(true);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18));
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView title = activity.createTextView(18, Color.WHITE, "Edit Favorite", true);
                title.setGravity(Gravity.CENTER);
                card.addView(title, TopUpActivity.marginParams(activity.dp(12)));
                final EditText nameInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
                // The one-element arrays act as shared mutable slots. The country button, the
                // operator button and the save listener all hold the same arrays, so a choice made
                // through one is seen by the others.
                final CountryInfo[] countryHolder = new CountryInfo[1];
                final Operator[] operatorHolder = new Operator[1];
                nameInput.setText(favorite.label);
                card.addView(nameInput, TopUpActivity.marginParams(activity.dp(10)));
                final EditText numberInput = activity.createInputField(InputType.TYPE_CLASS_PHONE, "Number");
                numberInput.setText(favorite.mobile);
                card.addView(numberInput, TopUpActivity.marginParams(activity.dp(10)));
                countryHolder[0] = CountryInfo.fromCode(favorite.countryCode);
                // The operator lookup uses the resolved country. A null result is allowed here, as
                // the button label below shows.
                operatorHolder[0] = Operator.ofCode(favorite.operator, countryHolder[0]);
                TextView countryButton = activity.createFieldButton(countryHolder[0].displayName());
                countryButton.setOnClickListener(new DialogClickListener(activity, countryHolder, operatorHolder, numberInput, countryButton));
                card.addView(countryButton, TopUpActivity.marginParams(activity.dp(10)));
                // When no operator matches the stored code, the button shows a prompt instead of a
                // label.
                TextView operatorButton = activity.createFieldButton(operatorHolder[0] == null ? "Select Operator" : operatorHolder[0].label);
                operatorButton.setOnClickListener(new ClickDispatcher(activity, countryHolder, operatorHolder, operatorButton));
                card.addView(operatorButton, TopUpActivity.marginParams(activity.dp(14)));
                View save = activity.createPrimaryButton("Save");
                // The save listener gets the inputs, both holders, the original favorite and this
                // edit dialog, so it reads the final values only when Save is pressed.
                save.setOnClickListener(new FavoriteSaveClickListener(activity, nameInput, numberInput, countryHolder, operatorHolder, favorite, editDialog, 1));
                card.addView(save, TopUpActivity.marginParams(activity.dp(8)));
                View cancel = activity.createSecondaryButton("Cancel");
                // Cancel only closes the edit dialog, and the favorite is left unchanged.
                cancel.setOnClickListener(new DismissClickListener(editDialog, 23));
                card.addView(cancel, TopUpActivity.marginParams(0));
                editDialog.setContentView(card);
                activity.showStyledDialog(editDialog);
                return;
            }
            case 1: {
                dialog.dismiss();
                Dialog removeDialog = new Dialog(activity);
                removeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                removeDialog.setCancelable(true);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18));
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView title = activity.createTextView(18, Color.WHITE, "Remove this favorite number?", true);
                title.setGravity(Gravity.CENTER);
                card.addView(title, TopUpActivity.marginParams(activity.dp(14)));
                LinearLayout row = new LinearLayout(activity);
                row.setOrientation(LinearLayout.HORIZONTAL);
                View cancel = activity.createSecondaryButton("Cancel");
                cancel.setOnClickListener(new DismissClickListener(removeDialog, 22));
                // A width of 0 with weight 1 on both buttons splits the row evenly. Each button is
                // 52dp high.
                row.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1));
                View remove = activity.createPrimaryButton("Remove");
                // This listener has mode 2, so removal happens only after the second confirmation.
                remove.setOnClickListener(new FavoriteDialogClickListener(activity, favorite, removeDialog));
                LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, activity.dp(52), 1);
                // An 8dp start margin on the Remove button keeps a gap between the two halves.
                rl.setMarginStart(activity.dp(8));
                row.addView(remove, rl);
                card.addView(row, TopUpActivity.marginParams(0));
                removeDialog.setContentView(card);
                activity.showStyledDialog(removeDialog);
                return;
            }
            default: {
                // The removal is saved before the dialog closes and the list is redrawn, so the
                // stored and shown lists agree.
                activity.favorites.remove(favorite);
                activity.saveFavorites();
                dialog.dismiss();
                activity.renderFavorites();
            }
        }
    }
}
