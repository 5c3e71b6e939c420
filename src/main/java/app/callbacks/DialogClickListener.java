/*
 * Serves the confirm buttons of several dialogs, with mode choosing both the screen and how the
 * loosely typed fields are cast back. Mode 0 and the default mode save a favorite number or
 * account after checking the name, the 10-entry limit and duplicates. Mode 1 validates a 4-digit
 * PIN and starts a background task behind a progress dialog. Mode 2 starts sign-out in the
 * background, and mode 3 flips the top-up country and recomputes the operator. Each constructor
 * stores its arguments in the generic fields in the layout its modes expect, and the casts in
 * onClick depend on that layout.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.analysis.MultiTask;
import com.solriro.app.base.ActivityHost;
import app.core.DialogUi;
import text.TextHelper;

import com.solriro.app.MfsActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import java.util.ArrayList;

public final class DialogClickListener
implements View.OnClickListener {
    public final int mode;
    public final ActivityHost activity;
    /**
     * dialog, view and callback are typed as Object or KeyEvent.Callback so one set of fields can
     * hold dialogs, views, strings or one-element arrays, depending on mode.
     */
    public final Object dialog;
    public final TextView textView;
    public final Object view;
    public final KeyEvent.Callback callback;

    /**
     * Used for mode 0 (MfsActivity) and for any mode above 3 (TransferActivity) to save a
     * favorite. nameInput is the name field and numberOrAccount is the number or account. Both
     * dialogs are dismissed only on success.
     */
    public DialogClickListener(ActivityHost activityHost, EditText nameInput, String numberOrAccount, Dialog favoriteDialog, Dialog parentDialog, int mode) {
        this.mode = mode;
        this.activity = activityHost;
        this.textView = nameInput;
        this.view = numberOrAccount;
        this.dialog = favoriteDialog;
        this.callback = parentDialog;
    }

    /**
     * Always mode 3. The holders are one-element arrays, so writing index 0 in onClick replaces
     * the country and operator seen by any other code holding the same arrays.
     */
    public DialogClickListener(TopUpActivity topUpActivity, CountryInfo[] countryHolder, Operator[] operatorHolder, EditText numberInput, TextView countryButton) {
        this.mode = 3;
        this.activity = topUpActivity;
        this.view = countryHolder;
        this.dialog = operatorHolder;
        this.textView = numberInput;
        this.callback = countryButton;
    }

    /**
     * For mode 1, textView is the PIN field, view is the error text and lastTextView is the submit
     * Button. For mode 2, textView is the button, view is a LinearLayout row whose child 1 is the
     * logout Button, and lastTextView is the status text.
     */
    public DialogClickListener(ProfileActivity profileActivity, Dialog dialog, TextView textView, View view, TextView lastTextView, int mode) {
        this.mode = mode;
        this.activity = profileActivity;
        this.dialog = dialog;
        this.textView = textView;
        this.view = view;
        this.callback = lastTextView;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                MfsActivity mfsActivity = (MfsActivity)this.activity;
                EditText nameInput = (EditText)this.textView;
                String number = (String)this.view;
                Dialog favoriteDialog = (Dialog)this.dialog;
                Dialog parentDialog = (Dialog)this.callback;
                ArrayList favorites = mfsActivity.favorites;
                String name = TextHelper.readText(nameInput);
                // Checks run in this order, so an empty name is reported before the limit or a
                // duplicate.
                if (name.isEmpty()) {
                    mfsActivity.showToast("Please enter a favorite name.");
                    break;
                }
                // size >= 10 means ten saved entries already block an eleventh.
                if (favorites.size() >= 10) {
                    mfsActivity.showToast("Favorite limit reached. You can save up to 10 numbers.");
                    break;
                }
                if (mfsActivity.isFavorite(number)) {
                    mfsActivity.showToast("This number is already in your favorites.");
                    break;
                }
                favorites.add(new FavoriteDraft(name, number));
                mfsActivity.saveFavorites();
                favoriteDialog.dismiss();
                parentDialog.dismiss();
                mfsActivity.showReceiverStep(true);
                DialogUi.showSuccessDialog(mfsActivity, "Saved", "Favorite number added successfully.", null);
                break;
            }
            case 1: {
                ProfileActivity profileActivity = (ProfileActivity)this.activity;
                Dialog dialog = (Dialog)this.dialog;
                EditText pinInput = (EditText)this.textView;
                TextView errorText = (TextView)this.view;
                View button = (Button)this.callback;
                // logoutInProgress stops a second submission while the work from an earlier tap is
                // pending; it is set below before the task starts.
                if (profileActivity.logoutInProgress) {
                    return;
                }
                String pin = TextHelper.readText(pinInput);
                // A bad PIN shows the message inline and leaves the dialog open and editable.
                if (!ProfileActivity.isFourDigits(pin)) {
                    errorText.setText("Enter your current 4-digit PIN.");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                profileActivity.logoutInProgress = true;
                // The dialog is locked against cancelling, and the button is disabled and dimmed
                // to 0.55 alpha before work begins.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                button.setEnabled(false);
                button.setAlpha(0.55f);
                profileActivity.hideKeyboard(pinInput);
                Dialog progressDialog = DialogUi.showProgressDialog(profileActivity, "Enabling fingerprint...");
                // MultiTask mode 3 receives the PIN together with both dialogs, the error text,
                // the button and the field, that is, every view this click touched.
                profileActivity.backgroundExecutor.execute(new MultiTask(profileActivity, pin, dialog, progressDialog, errorText, button, pinInput, 3));
                break;
            }
            case 2: {
                ProfileActivity profileActivity = (ProfileActivity)this.activity;
                Dialog dialog = (Dialog)this.dialog;
                View button = (Button)this.textView;
                ViewGroup buttonRow = (LinearLayout)this.view;
                TextView statusText = (TextView)this.callback;
                // Child index 1 of the row must be a Button, or this cast throws.
                Button logoutButton = (Button)buttonRow.getChildAt(1);
                // biometricBusy is the re-entry guard here and is set before the logout task is
                // queued.
                if (profileActivity.biometricBusy) {
                    return;
                }
                profileActivity.biometricBusy = true;
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                button.setEnabled(false);
                logoutButton.setEnabled(false);
                logoutButton.setText("Logging out...");
                statusText.setText("Signing out securely...");
                statusText.setVisibility(View.VISIBLE);
                profileActivity.backgroundExecutor.execute(new LogoutTask(profileActivity, 1));
                break;
            }
            case 3: {
                TopUpActivity topUpActivity = (TopUpActivity)this.activity;
                CountryInfo[] countryHolder = (CountryInfo[])this.view;
                Operator[] operatorHolder = (Operator[])this.dialog;
                EditText numberInput = (EditText)this.textView;
                TextView countryButton = (TextView)this.callback;
                // Toggles between Malaysia and the default country
                countryHolder[0] = "BD".equals(countryHolder[0].code) ? new CountryInfo("MY", "Malaysia", "+60") : CountryInfo.defaultCountry();
                // The operator is looked up again for the current number under the newly chosen
                // country, and the button label then follows the new country.
                operatorHolder[0] = topUpActivity.findOperator(numberInput.getText().toString(), countryHolder[0]);
                countryButton.setText(countryHolder[0].displayName());
                break;
            }
            default: {
                TransferActivity transferActivity = (TransferActivity)this.activity;
                EditText nameInput = (EditText)this.textView;
                String account = (String)this.view;
                Dialog favoriteDialog = (Dialog)this.dialog;
                Dialog parentDialog = (Dialog)this.callback;
                ArrayList favorites = transferActivity.favorites;
                String name = TextHelper.readText(nameInput);
                // Same order of checks as mode 0, but failures go through showError, and the saved
                // entry also records the activity's current currency.
                if (name.isEmpty()) {
                    transferActivity.showError("Please enter a favorite name.");
                    break;
                }
                if (favorites.size() >= 10) {
                    transferActivity.showError("Favorite limit reached. You can save up to 10 accounts.");
                    break;
                }
                if (transferActivity.isFavorite(account)) {
                    transferActivity.showError("This account is already in your favorites.");
                    break;
                }
                favorites.add(new FavoriteContact(name, account, transferActivity.currency));
                transferActivity.saveFavorites();
                favoriteDialog.dismiss();
                parentDialog.dismiss();
                transferActivity.showReceiverStep(true);
                DialogUi.showSuccessDialog(transferActivity, "Saved", "Favorite account added successfully.", null);
            }
        }
    }
}
