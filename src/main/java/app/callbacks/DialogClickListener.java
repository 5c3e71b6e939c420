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

/**
 * One click listener shared by several dialogs. The untyped fields hold different things in each
 * mode and onClick casts them back, so the constructor used must match the mode or a
 * ClassCastException follows.
 */
public final class DialogClickListener
implements View.OnClickListener {
    public final int mode;
    public final ActivityHost activity;
    public final Object dialog;
    public final TextView textView;
    public final Object view;
    public final KeyEvent.Callback callback;

    /**
     * Used for mode 0 (MfsActivity) and for any mode above 3 (TransferActivity) to save a
     * favorite. editText is the name field and string2 is the number or account. Both dialogs are
     * dismissed only on success.
     */
    public DialogClickListener(ActivityHost activityHost, EditText editText, String string2, Dialog dialog, Dialog dialog2, int n) {
        this.mode = n;
        this.activity = activityHost;
        this.textView = editText;
        this.view = string2;
        this.dialog = dialog;
        this.callback = dialog2;
    }

    /**
     * Always mode 3. The one-element arrays let the listener replace the selected country and
     * operator in place, so the caller sees the new values.
     */
    public DialogClickListener(TopUpActivity topUpActivity, CountryInfo[] arrcountryInfo, Operator[] arrmobileOperator, EditText editText, TextView textView) {
        this.mode = 3;
        this.activity = topUpActivity;
        this.view = arrcountryInfo;
        this.dialog = arrmobileOperator;
        this.textView = editText;
        this.callback = textView;
    }

    /**
     * Used for modes 1 and 2. In mode 1, view must be the error TextView and the last TextView a
     * Button. In mode 2, textView must be a Button, view a LinearLayout and the last TextView the
     * status text.
     */
    public DialogClickListener(ProfileActivity profileActivity, Dialog dialog, TextView textView, View view, TextView textView2, int n) {
        this.mode = n;
        this.activity = profileActivity;
        this.dialog = dialog;
        this.textView = textView;
        this.view = view;
        this.callback = textView2;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        KeyEvent.Callback callback = this.callback;
        Object object = this.dialog;
        Object object2 = this.view;
        TextView textView = this.textView;
        ActivityHost activityHost = this.activity;
        switch (n) {
            case 0: {
                MfsActivity mfsActivity = (MfsActivity)activityHost;
                EditText editText = (EditText)textView;
                String string2 = (String)object2;
                Dialog dialog = (Dialog)object;
                Dialog dialog2 = (Dialog)callback;
                ArrayList arrayList = mfsActivity.favorites;
                String string3 = TextHelper.readText(editText);
                // Checks run in the order empty name, limit, duplicate. Only the first failure is
                // shown, and nothing is saved.
                if (string3.isEmpty()) {
                    mfsActivity.showToast("Please enter a favorite name.");
                    break;
                }
                // At most 10 favorites. With 10 already stored, the eleventh is refused before the
                // duplicate check runs.
                if (arrayList.size() >= 10) {
                    mfsActivity.showToast("Favorite limit reached. You can save up to 10 numbers.");
                    break;
                }
                if (mfsActivity.isFavorite(string2)) {
                    mfsActivity.showToast("This number is already in your favorites.");
                    break;
                }
                arrayList.add(new FavoriteDraft(string3, string2));
                mfsActivity.saveFavorites();
                dialog.dismiss();
                dialog2.dismiss();
                mfsActivity.showReceiverStep(true);
                DialogUi.showSuccessDialog(mfsActivity, "Saved", "Favorite number added successfully.", null);
                break;
            }
            case 1: {
                ProfileActivity profileActivity = (ProfileActivity)activityHost;
                Dialog dialog = (Dialog)object;
                EditText editText = (EditText)textView;
                TextView errorText = (TextView)object2;
                View button = (Button)callback;
                // While this flag is set, further taps return at once, so the PIN cannot be
                // submitted twice.
                if (profileActivity.logoutInProgress) {
                    return;
                }
                String pin = TextHelper.readText(editText);
                // An invalid PIN only shows the error. The flag stays false, so the user can
                // retry.
                if (!ProfileActivity.isFourDigits(pin)) {
                    errorText.setText("Enter your current 4-digit PIN.");
                    errorText.setVisibility(0);
                    return;
                }
                // The flag is set and the dialog made uncancelable before the background task
                // starts, so the dialog cannot be closed or resubmitted while the task runs.
                profileActivity.logoutInProgress = true;
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                button.setEnabled(false);
                button.setAlpha(0.55f);
                profileActivity.hideKeyboard(editText);
                Dialog progressDialog = DialogUi.showProgressDialog(profileActivity, "Enabling fingerprint...");
                profileActivity.backgroundExecutor.execute(new MultiTask(profileActivity, pin, dialog, progressDialog, errorText, button, editText, 3));
                break;
            }
            case 2: {
                ProfileActivity profileActivity = (ProfileActivity)activityHost;
                Dialog dialog = (Dialog)object;
                View button = (Button)textView;
                ViewGroup buttonRow = (LinearLayout)object2;
                TextView statusText = (TextView)callback;
                UserProfile userProfile = ProfileActivity.cachedProfile;
                // The logout button must be the second child (index 1) of the row. Any other
                // layout breaks this cast or yields null.
                Button logoutButton = (Button)buttonRow.getChildAt(1);
                // Here biometricBusy guards the logout, and a second tap while it is set does
                // nothing.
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
                statusText.setVisibility(0);
                profileActivity.backgroundExecutor.execute(new LogoutTask(profileActivity, 1));
                break;
            }
            case 3: {
                TopUpActivity topUpActivity = (TopUpActivity)activityHost;
                CountryInfo[] arrcountryInfo = (CountryInfo[])object2;
                Operator[] arrmobileOperator = (Operator[])object;
                EditText editText = (EditText)textView;
                TextView textView3 = (TextView)callback;
                int initialState = TopUpActivity.INITIAL_STATE;
                // Toggles between Malaysia and the default country
                arrcountryInfo[0] = "BD".equals(arrcountryInfo[0].code) ? new CountryInfo("MY", "Malaysia", "+60") : CountryInfo.defaultCountry();
                // The operator is looked up again for the new country, because the operator found
                // for the previous country may not apply.
                arrmobileOperator[0] = topUpActivity.findOperator(editText.getText().toString(), arrcountryInfo[0]);
                textView3.setText(arrcountryInfo[0].displayName());
                break;
            }
            default: {
                TransferActivity transferActivity = (TransferActivity)activityHost;
                EditText editText = (EditText)textView;
                String string4 = (String)object2;
                Dialog dialog = (Dialog)object;
                Dialog dialog2 = (Dialog)callback;
                ArrayList arrayList = transferActivity.favorites;
                String string5 = TextHelper.readText(editText);
                if (string5.isEmpty()) {
                    transferActivity.showError("Please enter a favorite name.");
                    break;
                }
                // Same limit of 10 as for numbers. Each entry also stores the activity's current
                // currency.
                if (arrayList.size() >= 10) {
                    transferActivity.showError("Favorite limit reached. You can save up to 10 accounts.");
                    break;
                }
                if (transferActivity.isFavorite(string4)) {
                    transferActivity.showError("This account is already in your favorites.");
                    break;
                }
                arrayList.add(new FavoriteContact(string5, string4, transferActivity.currency));
                transferActivity.saveFavorites();
                dialog.dismiss();
                dialog2.dismiss();
                transferActivity.showReceiverStep(true);
                DialogUi.showSuccessDialog(transferActivity, "Saved", "Favorite account added successfully.", null);
            }
        }
    }
}
