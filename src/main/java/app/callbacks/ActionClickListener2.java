/*
 * Runs one of eight click behaviours, picked by the kind code given at construction, and keeps
 * that code with three untyped slots whose meaning depends on it. Each case casts first, second
 * and third back to the types it expects, so the constructor, the argument order and the kind must
 * agree, or onClick throws ClassCastException. Kind 0 builds an add-favorite dialog on a
 * BundleActivity. Kinds 1 to 4 drive ticket and topic steps of ContactUsActivity. Kind 5 starts a
 * profile photo upload, kind 6 queues a statement PDF download, and any other kind stores a picked
 * operator. Slow work is handed to each screen's backgroundExecutor, so onClick itself returns at
 * once.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.ToolsActivity;

import app.analysis.TaskDispatcher;
import app.core.DialogUi;
import com.solriro.app.base.ActivityHost;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 to 6 have their own cases, and every other value takes the
     * operator-picker branch.
     */
    public final int kind;
    /**
     * The slots are typed Object so one class can serve every kind. Only the matching case fixes
     * what each slot holds; for example, kind 1 expects a ContactUsActivity, a Dialog and a ticket
     * id String.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Stores the Button in second and the callback in third, not in argument order. This matches
     * kind 3, which disables second as a Button and reads third as a Dialog, since Dialog
     * implements KeyEvent.Callback.
     */
    public ActionClickListener2(ActivityHost h, KeyEvent.Callback b, Button btn, int kind) { this.kind = kind; this.first = h; this.third = b; this.second = btn; }
    /**
     * Slots are stored in argument order, so callers must pass them in the order the chosen case
     * reads them.
     */
    public ActionClickListener2(Object a, Object b, Object c, int kind) { this.kind = kind; this.first = a; this.second = b; this.third = c; }
    /**
     * Fixes kind at 0 and puts the button and status view in second and third, where case 0 reads
     * them.
     */
    public ActionClickListener2(BundleActivity a, Dialog b, Button btn, TextView status) { this.kind = 0; this.first = a; this.second = btn; this.third = status; }

    @Override
    public final void onClick(final View v) {
        switch (this.kind) {
            case 0:
                // Validates the entered number, then opens the dialog that saves it as a favorite
                final BundleActivity activity = (BundleActivity) this.first;
                final Button favoriteButton = (Button) this.second;
                final TextView status = (TextView) this.third;
                // The number is normalized once, so the validity, operator, duplicate and saved
                // values all use the same form.
                final String number = BundleActivity.normalizeNumber(activity.mobileNumber);
                if (!BundleActivity.isBangladeshMobile(number)) {
                    DialogUi.showErrorDialog(activity, "Please enter a valid Bangladesh mobile number first.");
                    return;
                }
                if (!BundleActivity.matchesOperator(activity.selectedOperator, number)) {
                    DialogUi.showErrorDialog(activity, "This number does not match the selected operator.");
                    return;
                }
                // Checks run in a fixed order, and the first failure shows its error and returns.
                // A number that is both a duplicate and over the limit reports only the duplicate.
                if (activity.isFavoriteNumber(number)) {
                    DialogUi.showErrorDialog(activity, "This number is already in your favorites.");
                    return;
                }
                // With 10 favorites already saved the dialog never opens; with 9 saved, one more
                // is still allowed.
                if (activity.favorites.size() >= 10) {
                    DialogUi.showErrorDialog(activity, "You can save up to 10 favorite numbers.");
                    return;
                }
                final Dialog dialog = new Dialog(activity);
                // The window feature has to be requested before setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                final LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(18));
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                card.setBackgroundResource(R.drawable.bg_auth_modal_card);
                final TextView title = activity.createTextView(18, -1, "Add Favorite Number", true);
                title.setGravity(Gravity.CENTER);
                card.addView(title, BundleActivity.bottomMarginParams(activity.dp(12)));
                final EditText nameInput = activity.createEditText(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Name");
                // The name field is prefilled with previewNumber trimmed, or left empty when it is
                // null, and the cursor is then moved to the end of that text.
                nameInput.setText((activity.previewNumber == null) ? "" : activity.previewNumber.trim());
                nameInput.setSelection(nameInput.getText().length());
                card.addView(nameInput, BundleActivity.bottomMarginParams(activity.dp(10)));
                // The number tile shows the normalized value checked above, which is also the
                // value handed to the save listener.
                card.addView(activity.createInfoTile("Number", number), BundleActivity.bottomMarginParams(activity.dp(8)));
                card.addView(activity.createInfoTile("Country", "Bangladesh"), BundleActivity.bottomMarginParams(activity.dp(8)));
                card.addView(activity.createInfoTile("Operator", activity.operatorDisplayName(activity.selectedOperator)), BundleActivity.bottomMarginParams(activity.dp(14)));
                // The hidden error row is passed to FavoriteSaveClickListener2 below together with
                // the other views it may update.
                final TextView favoriteError = activity.createTextView(12, Color.parseColor("#C8D6EC"), "", false);
                favoriteError.setGravity(Gravity.CENTER);
                // Starts as GONE, so the row takes no space until it is made visible.
                favoriteError.setVisibility(View.GONE);
                card.addView(favoriteError, BundleActivity.bottomMarginParams(activity.dp(8)));
                final LinearLayout actions = new LinearLayout(activity);
                actions.setOrientation(LinearLayout.HORIZONTAL);
                final Button cancel = activity.createSecondaryButton("Cancel");
                // Cancel uses BundleDialogClickListener action 1, which dismisses the dialog only
                // while no submission is running.
                cancel.setOnClickListener(new BundleDialogClickListener(activity, dialog, 1));
                // Width 0 with weight 1.0 on both buttons splits the row equally between Cancel
                // and Save.
                actions.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f));
                final Button save = activity.createPrimaryButton("Save");
                final LinearLayout.LayoutParams saveParams = new LinearLayout.LayoutParams(0, activity.dp(52), 1.0f);
                saveParams.setMarginStart(activity.dp(8));
                actions.addView(save, saveParams);
                // The save listener gets the inputs, both buttons, the error row, the outer status
                // view, the checked number, the dialog and the favorite button, so it can finish
                // the flow without coming back here.
                final FavoriteSaveClickListener2 saveListener = new FavoriteSaveClickListener2(activity, nameInput, save, cancel, favoriteError, status, number, dialog, favoriteButton);
                save.setOnClickListener(saveListener);
                card.addView(actions, BundleActivity.bottomMarginParams(0));
                // All children are added before setContentView, and the dialog is shown only after
                // its content is set.
                dialog.setContentView(card);
                activity.showStyledDialog(dialog);
                activity.focusWithDelay(nameInput);
                break;
            // Kind 1 dismisses the dialog first, clears the draft, switches to the ticket list and
            // then opens the ticket whose id is in third.
            case 1:
                final ContactUsActivity ticketScreen = (ContactUsActivity) this.first;
                final Dialog ticketDialog = (Dialog) this.second;
                final String ticketId = (String) this.third;
                ticketDialog.dismiss();
                ticketScreen.resetDraft();
                ticketScreen.showTicketList();
                ticketScreen.openTicket(ticketId);
                break;
            // Kind 2 calls readInputs before the category fields are replaced, then redraws the
            // categories and reopens the create-ticket dialog with the new topic.
            case 2:
                final ContactUsActivity topicScreen = (ContactUsActivity) this.first;
                final String code = (String) this.second;
                final String categoryName = (String) this.third;
                topicScreen.readInputs();
                topicScreen.selectedCategoryCode = code;
                topicScreen.categoryName = categoryName;
                topicScreen.showCategories();
                topicScreen.showCreateTicketDialog();
                break;
            // Validation runs topic, then subject, then message. A message of 0 to 3 characters is
            // rejected, and 4 or more passes.
            case 3:
                final ContactUsActivity createScreen = (ContactUsActivity) this.first;
                final Dialog createDialog = (Dialog) this.third;
                createScreen.readInputs();
                if (createScreen.selectedCategoryCode.isEmpty()) {
                    createScreen.showMessage("Please choose a support topic.");
                    return;
                }
                if (createScreen.subjectText.isEmpty()) {
                    createScreen.showMessage("Please enter a subject.");
                    return;
                }
                if (createScreen.messageText.length() < 4) {
                    createScreen.showMessage("Please describe your issue.");
                    return;
                }
                // submitInFlight blocks double submission: a tap while it is true falls through to
                // break and does nothing.
                if (!createScreen.submitInFlight) {
                    createScreen.submitInFlight = true;
                    ((Button) this.second).setEnabled(false);
                    ((Button) this.second).setText("Creating...");
                    createScreen.showLoadingDialog("Creating chat, please wait...");
                    // The create work is queued with the button and dialog, and onClick returns
                    // without waiting for it.
                    createScreen.backgroundExecutor.execute(new androidx.emoji2.text.UiThreadTask(createScreen, (Button) this.second, createDialog, 20));
                    return;
                }
                break;
            // Kind 4 copies request_id into relatedRequestId, using an empty string when the key
            // is missing. It also fills the related-request input when one exists, then dismisses
            // the chooser dialog.
            case 4:
                final ContactUsActivity requestScreen = (ContactUsActivity) this.first;
                final JSONObject request = (JSONObject) this.second;
                final Dialog requestDialog = (Dialog) this.third;
                requestScreen.relatedRequestId = ContactUsActivity.optTrimmedString(request, "request_id", "");
                if (requestScreen.relatedRequestInput != null) {
                    requestScreen.relatedRequestInput.setText(requestScreen.relatedRequestId);
                }
                requestDialog.dismiss();
                break;
            // Kind 5 always dismisses the photo dialog, but starts an upload only when
            // photoUploading is false. The flag is set and the edit button updated before the task
            // is queued, so a second pick cannot start a parallel upload.
            case 5:
                final ProfileActivity profileActivity = (ProfileActivity) this.first;
                final Dialog photoDialog = (Dialog) this.second;
                final Uri uri = (Uri) this.third;
                photoDialog.dismiss();
                if (!profileActivity.photoUploading) {
                    profileActivity.photoUploading = true;
                    profileActivity.updateEditButtonState();
                    profileActivity.backgroundExecutor.execute(new UiTask(8, profileActivity, uri));
                    return;
                }
                break;
            // Kind 6 ignores any spinner position outside statementMonths, such as -1 when nothing
            // is selected or an index past the end of the list.
            case 6:
                final ToolsActivity toolsActivity = (ToolsActivity) this.first;
                final Spinner spinner = (Spinner) this.third;
                final Button downloadButton = (Button) this.second;
                final ArrayList<String> months = toolsActivity.statementMonths;
                final int position = spinner.getSelectedItemPosition();
                if (position >= 0 && position < months.size()) {
                    final String month = months.get(position);
                    downloadButton.setEnabled(false);
                    // The button is disabled before the download task is queued.
                    Toast.makeText(toolsActivity, "Preparing PDF...", Toast.LENGTH_SHORT).show();
                    toolsActivity.backgroundExecutor.execute(new TaskRunnable(toolsActivity, month, downloadButton, 5));
                    break;
                }
                break;
            // Any other kind dismisses the picker, writes the chosen operator into slot 0 of the
            // dispatcher's target array and shows operator.label in its extra TextView.
            default:
                final Dialog pickerDialog = (Dialog) this.first;
                final TaskDispatcher dispatcher = (TaskDispatcher) this.second;
                final Operator operator = (Operator) this.third;
                pickerDialog.dismiss();
                ((Operator[]) dispatcher.target)[0] = operator;
                ((TextView) dispatcher.extra).setText(operator.label);
                break;
        }
    }
}
