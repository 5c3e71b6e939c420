/*
 * One click listener type serves several unrelated buttons, and the mode fixed at construction
 * picks the branch that onClick runs. Four untyped slots hold the host, views, dialogs and data
 * for that branch, and each branch casts them back. A constructor call must therefore put objects
 * in the slots its mode expects, or the click fails with a ClassCastException. The branches toggle
 * a collapsible details section, start logout, rename a saved favorite, open an operator picker,
 * or add a top-up favorite after validation.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.MainActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.R;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import app.analysis.TaskDispatcher;
import app.core.DialogUi;
import text.TextHelper;

import java.util.ArrayList;

public final class ClickDispatcher implements android.view.View.OnClickListener {

    // Selects which click action onClick performs.
    public final int mode;

    /**
     * The slots' meaning depends on mode. KeyEvent.Callback is implemented by View, Dialog and
     * Activity, so this slot holds the expandable layout in mode 0 and the activity in the other
     * modes.
     */
    public final KeyEvent.Callback context;
    public final Object view;
    public final Object item;
    public final Object extra;

    /**
     * Mode 0 takes the collapsible details layout, its arrow label, the tapped header and the
     * title used in the header's accessibility description.
     */
    public ClickDispatcher(LinearLayout details, TextView arrow, LinearLayout header, String title) {
        this.mode = 0;
        this.context = details;
        this.view = arrow;
        this.item = header;
        this.extra = title;
    }

    /**
     * Mode 3 reads the countries array's first element at click time, not here, so the country
     * used is whatever that element holds when the tap arrives.
     */
    public ClickDispatcher(TopUpActivity activity, CountryInfo[] countries, Operator[] operators, TextView operatorView) {
        this.mode = 3;
        this.context = activity;
        this.item = countries;
        this.extra = operators;
        this.view = operatorView;
    }

    /**
     * Generic form for the other modes. The first argument goes to item and the second to view, so
     * the call (activity, nameInput, favorite, dialog, 2) puts the input in item, the favorite in
     * view and the dialog in extra.
     */
    public ClickDispatcher(ActivityHost activity, KeyEvent.Callback first, Object second, KeyEvent.Callback third, int mode) {
        this.mode = mode;
        this.context = activity;
        this.view = second;
        this.item = first;
        this.extra = third;
    }

    @Override
    public void onClick(View clicked) {
        switch (mode) {
            case 0: {
                LinearLayout layout = (LinearLayout) context;
                TextView arrow = (TextView) view;
                LinearLayout header = (LinearLayout) item;
                String title = (String) extra;

                // Anything not VISIBLE, including INVISIBLE, counts as hidden, so a tap shows it.
                // A tap on a shown section collapses it with GONE, which frees its space.
                boolean willShow = layout.getVisibility() != View.VISIBLE;
                layout.setVisibility(willShow ? View.VISIBLE : View.GONE);
                // The triangle points up when expanded and down when collapsed, and the
                // description tells screen-reader users what the next tap will do.
                arrow.setText(willShow ? "\u25B4" : "\u25BE");
                header.setContentDescription(title + (willShow ? ", tap to hide details" : ", tap to show details"));
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) context;
                Dialog dialog = (Dialog) item;
                Button cancelButton = (Button) view;
                Button logoutButton = (Button) extra;

                // The activity-wide loggingOut flag lets repeated taps start only one logout. The
                // dialog is made non-cancelable and both buttons are disabled, so nothing can
                // dismiss it while the task runs on the executor.
                if (!activity.loggingOut) {
                    activity.loggingOut = true;
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    cancelButton.setEnabled(false);
                    logoutButton.setEnabled(false);
                    logoutButton.setText("Logging out...");
                    activity.executor.execute(new MainUiTask(activity, 23));
                }
                break;
            }
            case 2: {
                MfsActivity activity = (MfsActivity) context;
                EditText nameInput = (EditText) item;
                FavoriteDraft favorite = (FavoriteDraft) view;
                Dialog dialog = (Dialog) extra;

                ArrayList<FavoriteDraft> members = activity.favorites;
                // An empty name shows a toast and leaves the edit dialog open for another try.
                String newName = TextHelper.readText(nameInput);
                if (newName.isEmpty()) {
                    activity.showToast("Please enter a favorite name.");
                    break;
                }
                // indexOf relies on equals; if the favorite is no longer in the list, the click
                // does nothing and the dialog stays open.
                int index = members.indexOf(favorite);
                if (index < 0) {
                    break;
                }
                // A new FavoriteDraft with the same number replaces the old one at the same index,
                // so list order is kept. The list is saved before the dialog closes and the
                // receiver step is redrawn.
                members.set(index, new FavoriteDraft(newName, favorite.number));
                activity.saveFavorites();
                dialog.dismiss();
                activity.showReceiverStep(true);
                DialogUi.showSuccessDialog(activity, "Saved", "Favorite number updated successfully.", null);
                break;
            }
            case 3: {
                TopUpActivity activity = (TopUpActivity) context;
                CountryInfo[] destinations = (CountryInfo[]) item;
                Operator[] operators = (Operator[]) extra;
                TextView detectedOperator = (TextView) view;

                // Only the first array element is used as the country whose operators are listed.
                CountryInfo country = destinations[0];
                // This single listener object is shared by every option row, each paired with its
                // own operator.
                TaskDispatcher listener = new TaskDispatcher(22, operators, detectedOperator);

                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);

                LinearLayout outer = new LinearLayout(activity);
                outer.setOrientation(LinearLayout.VERTICAL);
                outer.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(14));
                outer.setGravity(Gravity.CENTER_HORIZONTAL);
                outer.setBackgroundResource(R.drawable.bg_auth_modal_card);

                TextView title = activity.createTextView(18, Color.WHITE, "Select Operator", true);
                title.setGravity(Gravity.CENTER);
                outer.addView(title, TopUpActivity.marginParams(activity.dp(12)));

                ArrayList<Operator> options = activity.buildOperators(country);
                // With no operators, a hint line is added instead, and the dialog still opens with
                // just the title and that hint.
                if (options.isEmpty()) {
                    TextView empty = activity.createHintText("No top-up operator is currently available for this country.");
                    empty.setGravity(Gravity.CENTER);
                    outer.addView(empty, TopUpActivity.marginParams(activity.dp(8)));
                }
                for (Operator op : options) {
                    TextView option = activity.makeOptionRow(op.label);
                    option.setGravity(Gravity.CENTER);
                    // Each row gets its own listener carrying this dialog, the shared listener and
                    // that row's operator.
                    option.setOnClickListener(new ActionClickListener2(dialog, listener, op, 7));
                    outer.addView(option, TopUpActivity.marginParams(activity.dp(8)));
                }

                dialog.setContentView(outer);
                activity.showStyledDialog(dialog);
                break;
            }
            case 4: {
                TopUpActivity activity = (TopUpActivity) context;
                EditText nicknameInput = (EditText) item;
                Dialog dialog = (Dialog) view;
                Dialog phoneDialog = (Dialog) extra;

                // Checks run in a fixed order: empty name, missing operator or blank phone,
                // unavailable operator, name blank after trimming, duplicate, then the 10-entry
                // limit. Any failure shows an error dialog and stops with both dialogs left open.
                String nickname = TextHelper.readText(nicknameInput);
                if (nickname.isEmpty()) {
                    DialogUi.showErrorDialog(activity, "Please enter a favorite name.");
                    break;
                }

                String phone = activity.phoneNumber;
                CountryInfo country = activity.selectedCountry;
                Operator operator = activity.selectedOperator;
                ArrayList<RecipientEntry> members = activity.favorites;

                if (operator == null || phone == null || phone.trim().isEmpty()) {
                    DialogUi.showErrorDialog(activity, "Please select a valid number and operator first.");
                    break;
                }

                if (!activity.isOperatorAvailable(country, operator)) {
                    DialogUi.showErrorDialog(activity, "This operator is currently unavailable. Please select another operator.");
                    break;
                }

                // Only the trimmed name is stored, and a name that is blank after trimming is
                // rejected here.
                nickname = nickname.trim();
                if (nickname.isEmpty()) {
                    DialogUi.showErrorDialog(activity, "Please enter a favorite name.");
                    break;
                }

                boolean exists = false;
                // A duplicate is a saved entry with the same country code and exactly the same
                // phone string. The same number written with other spacing or prefix does not
                // match.
                for (RecipientEntry fav : members) {
                    String favNumber = fav.mobile;
                    String favCountryIso = fav.countryCode;
                    if (favCountryIso.equals(country.code) && favNumber.equals(phone)) {
                        exists = true;
                        break;
                    }
                }
                if (exists) {
                    DialogUi.showErrorDialog(activity, "This number is already in your favorites.");
                    break;
                }

                // With 10 entries saved, a further add is refused; with 9 saved, one more is
                // allowed and reaches the limit.
                if (members.size() >= 10) {
                    DialogUi.showErrorDialog(activity, "Favorite limit reached. You can save up to 10 numbers.");
                    break;
                }

                // The entry stores the nickname, phone, country code and dial code, plus the
                // operator's label, code and type; the first field is left empty.
                members.add(new RecipientEntry("", nickname, phone, country.code, country.dialCode,
                        operator.label, operator.code, operator.type));
                activity.saveFavorites();
                dialog.dismiss();
                // The phone-number dialog behind it is closed too, but only while it is still
                // showing.
                if (phoneDialog.isShowing()) {
                    phoneDialog.dismiss();
                }
                // The TopUpTask is handed to the success dialog rather than run here.
                DialogUi.showSuccessDialog(activity, "Saved", "Favorite number added successfully.", new TopUpTask(activity, 10));
                break;
            }
            default: {
                // Every mode other than 0 to 4 lands here, including the 5 passed by the transfer
                // edit dialog.
                TransferActivity activity = (TransferActivity) context;
                EditText nameInput = (EditText) item;
                FavoriteContact favorite = (FavoriteContact) view;
                Dialog dialog = (Dialog) extra;

                // This is the same rename flow as mode 2 but for transfer favorites. Errors go
                // through showError, the replacement keeps detail and currency code, and the
                // receiver step is redrawn with false and no success dialog.
                ArrayList<FavoriteContact> members = activity.favorites;
                String newName = TextHelper.readText(nameInput);
                if (newName.isEmpty()) {
                    activity.showError("Please enter a favorite name.");
                    break;
                }
                int index = members.indexOf(favorite);
                if (index < 0) {
                    break;
                }
                members.set(index, new FavoriteContact(newName, favorite.detail, favorite.currencyCode));
                activity.saveFavorites();
                dialog.dismiss();
                activity.showReceiverStep(false);
                break;
            }
        }
    }
}
