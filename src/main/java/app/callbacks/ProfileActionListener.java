/*
 * Handles taps on the profile screen by a fixed action number. Each branch either acts at once or
 * builds and shows a dialog on the hosting ProfileActivity. Most dialogs are built in code through
 * the activity's factory helpers, with separate listeners and text watchers wired to their inputs,
 * and are then passed to showDialogWindow. The monthly-report branch instead inflates a layout
 * into a controller that is cached on the activity. Most branches first check a loaded profile or
 * a busy flag on the activity and return silently when the check fails, so repeated taps do not
 * stack dialogs or requests.
 */
package app.callbacks;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;

import app.core.DialogUi;
import app.session.SecureSessionStore;

public final class ProfileActionListener implements View.OnClickListener {
    /**
     * Chooses the switch branch. Values 0 to 8 name specific actions, and any other value opens
     * the photo picker.
     */
    public final int actionId;
    /**
     * The host screen whose fields, flags and factory helpers every branch reads or changes.
     */
    public final ProfileActivity activity;

    public ProfileActionListener(ProfileActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        int action = this.actionId;
        ProfileActivity activity = this.activity;
        switch (action) {
            case 0:
                // Closes the profile screen without asking for confirmation.
                activity.finish();
                return;
            case 1:
                // The edit form is prefilled from currentProfile, so it does not open until a
                // profile is loaded.
                if (activity.currentProfile == null) {
                    return;
                }
                // The form dialogs share one pattern: a titled vertical layout padded 22 dp on the
                // hero background, labelled inputs, an error line that starts hidden, and a button
                // row.
                Dialog dialog = new Dialog(activity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                // Back still cancels, but a touch outside does not, so typed edits survive a stray
                // tap.
                dialog.setCanceledOnTouchOutside(false);
                LinearLayout content = new LinearLayout(activity);
                content.setOrientation(LinearLayout.VERTICAL);
                content.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                content.setBackground(activity.createHeroBackground());
                TextView title = activity.createTextView(21, -1, "Edit Profile", true);
                title.setGravity(Gravity.CENTER);
                content.addView(title, ProfileActivity.bottomMarginParams(activity.dp(16)));
                EditText nameInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS, "Full Name", activity.currentProfile.name);
                EditText emailInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, "Email", activity.currentProfile.email);
                content.addView(activity.wrapFieldWithLabel(nameInput, "Full Name"), ProfileActivity.bottomMarginParams(activity.dp(10)));
                content.addView(activity.wrapFieldWithLabel(emailInput, "Email"), ProfileActivity.bottomMarginParams(activity.dp(12)));
                // The error line starts GONE, so it takes no space. It is passed to both the save
                // listener and the text watcher.
                TextView error = activity.createTextView(13, activity.getColor(R.color.zpay_error), "", true);
                error.setGravity(Gravity.CENTER);
                error.setVisibility(View.GONE);
                content.addView(error, ProfileActivity.bottomMarginParams(activity.dp(10)));
                LinearLayout buttons = new LinearLayout(activity);
                buttons.setOrientation(LinearLayout.HORIZONTAL);
                buttons.setGravity(Gravity.CENTER);
                Button cancel = activity.createButton("Cancel", false, new DismissClickListener(dialog, 16));
                // Created without a listener because its listener needs a reference to this
                // button, which must exist first.
                Button save = activity.createButton("Save Changes", true, null);
                ActionClickListener removeFavoriteListener = new ActionClickListener(activity, dialog, nameInput, emailInput, error, save);
                save.setOnClickListener(removeFavoriteListener);
                // Both buttons have zero width and weight 1, so they split the row evenly. The 12
                // dp left margin on Save forms the gap between them.
                buttons.addView(cancel, new LinearLayout.LayoutParams(0, activity.dp(54), 1.0f));
                LinearLayout.LayoutParams saveButtonParams = new LinearLayout.LayoutParams(0, activity.dp(54), 1.0f);
                saveButtonParams.setMargins(activity.dp(12), 0, 0, 0);
                buttons.addView(save, saveButtonParams);
                content.addView(buttons, ProfileActivity.bottomMarginParams(0));
                ProfileTextWatcher watcher = new ProfileTextWatcher(activity, save, nameInput, emailInput, error);
                nameInput.addTextChangedListener(watcher);
                emailInput.addTextChangedListener(watcher);
                // Called once by hand with null before the dialog shows, so the Save button starts
                // in the state the watcher computes for the prefilled values. The watcher must
                // therefore accept a null Editable.
                watcher.afterTextChanged(null);
                dialog.setContentView(content);
                activity.showDialogWindow(dialog, true, 0.9f);
                return;
            case 2:
                // No second logout dialog opens while a logout is already in progress.
                if (activity.logoutInProgress) {
                    return;
                }
                Dialog dialog7 = new Dialog(activity);
                dialog7.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog7.setCancelable(true);
                // This confirmation has no input to lose, so a touch outside dismisses it, unlike
                // the form dialogs.
                dialog7.setCanceledOnTouchOutside(true);
                LinearLayout content7 = new LinearLayout(activity);
                content7.setOrientation(LinearLayout.VERTICAL);
                content7.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                // This dialog draws its own two-stop vertical gradient with a 24 dp corner radius
                // and a 1 dp stroke instead of using the shared hero background.
                GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{Color.parseColor("#0C1D36"), Color.parseColor("#10284C")});
                background.setCornerRadius(activity.dp(24));
                background.setStroke(activity.dp(1), Color.argb(210, 95, 120, 152));
                content7.setBackground(background);
                TextView title7 = activity.createTextView(21, -1, "Logout?", true);
                title7.setGravity(Gravity.CENTER);
                content7.addView(title7, ProfileActivity.bottomMarginParams(activity.dp(12)));
                TextView message2 = activity.createTextView(15, activity.getColor(R.color.zpay_text_muted), "You will need to sign in again to access your account.", false);
                message2.setGravity(Gravity.CENTER);
                content7.addView(message2, ProfileActivity.bottomMarginParams(activity.dp(18)));
                TextView status5 = activity.createTextView(13, activity.getColor(R.color.zpay_text_muted), "", false);
                status5.setGravity(Gravity.CENTER);
                status5.setVisibility(View.GONE);
                content7.addView(status5, ProfileActivity.bottomMarginParams(activity.dp(12)));
                LinearLayout actionsRow = new LinearLayout(activity);
                actionsRow.setOrientation(LinearLayout.HORIZONTAL);
                Button keepWaiting = activity.createButton("Cancel", false, new DismissClickListener(dialog7, 17));
                // Besides the dialog, the Logout listener gets the cancel button, the button row
                // and the hidden status line, with mode 2.
                Button openLogin = activity.createButton("Logout", false, new DialogClickListener(activity, dialog7, keepWaiting, actionsRow, status5, 2));
                openLogin.setTextColor(activity.getColor(R.color.zpay_error));
                // The text and the border take the error color.
                openLogin.setBackground(activity.createRoundedDrawable(Color.parseColor("#241A2A35"), activity.getColor(R.color.zpay_error), activity.dp(18)));
                actionsRow.addView(keepWaiting, new LinearLayout.LayoutParams(0, activity.dp(54), 1.0f));
                LinearLayout.LayoutParams openLoginParams = new LinearLayout.LayoutParams(0, activity.dp(54), 1.0f);
                openLoginParams.setMargins(activity.dp(12), 0, 0, 0);
                actionsRow.addView(openLogin, openLoginParams);
                content7.addView(actionsRow, ProfileActivity.bottomMarginParams(0));
                dialog7.setContentView(content7);
                activity.showDialogWindow(dialog7, false, 0.82f);
                return;
            case 3:
                // The controller is created on the first tap and kept in pendingResource, so later
                // taps reuse the same instance and its state.
                if (activity.pendingResource == null) {
                    activity.pendingResource = new MonthlyReportController(activity, activity.sessionStore, activity.prefStore);
                }
                MonthlyReportController reports = activity.pendingResource;
                Activity host = reports.activity;
                // Returns without opening when the controller is closed, when the host is
                // finishing or destroyed, or when a dialog from an earlier tap is still set.
                if (reports.closed || host.isFinishing() || host.isDestroyed() || reports.dialog != null) {
                    return;
                }
                // Each opening increments requestId, reads the session token again and clears any
                // earlier state before the dialog is built.
                reports.requestId++;
                reports.sessionToken = reports.apiClient.sessionManager.getString("session_token");
                reports.state = null;
                reports.dialog = new Dialog(host);
                reports.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                reports.dialog.setContentView(R.layout.dialog_monthly_reports);
                reports.dialog.setCanceledOnTouchOutside(false);
                reports.dialog.setOnDismissListener(new DialogDismissAction(0, reports));
                // The layout must supply each id with the cast view type. A view of a different
                // type throws ClassCastException, and a missing id leaves the field null.
                reports.messageView = (TextView) reports.dialog.findViewById(R.id.monthlyReportMessage);
                reports.codeInput = (EditText) reports.dialog.findViewById(R.id.monthlyReportCode);
                reports.deliverySwitch = (MaterialSwitch) reports.dialog.findViewById(R.id.monthlyReportEnabled);
                reports.sendCodeButton = (Button) reports.dialog.findViewById(R.id.monthlyReportSendCode);
                reports.verifyButton = (Button) reports.dialog.findViewById(R.id.monthlyReportVerify);
                reports.connectButton = (Button) reports.dialog.findViewById(R.id.monthlyReportRefresh);
                int[] buttonIds = {R.id.monthlyReportSendCode, R.id.monthlyReportVerify, R.id.monthlyReportRefresh,
                        R.id.monthlyReportDone};
                // Buttons use their own backgrounds, so the theme tint is cleared.
                for (int index = 0; index < 4; index++) {
                    // The loop bound 4 must match the length of buttonIds.
                    int buttonId = buttonIds[index];
                    ((Button) reports.dialog.findViewById(buttonId)).setBackgroundTintList(null);
                }
                // Each control gets its own OtpActionListener mode number, and all of them share
                // the one controller.
                reports.dialog.findViewById(R.id.monthlyReportClose).setOnClickListener(new OtpActionListener(reports, 0));
                reports.dialog.findViewById(R.id.monthlyReportDone).setOnClickListener(new OtpActionListener(reports, 1));
                reports.connectButton.setOnClickListener(new OtpActionListener(reports, 2));
                reports.sendCodeButton.setOnClickListener(new OtpActionListener(reports, 3));
                reports.verifyButton.setOnClickListener(new OtpActionListener(reports, 4));
                reports.codeInput.setOnEditorActionListener(new EditorActionListener(1, reports));
                reports.deliverySwitch.setOnClickListener(new OtpActionListener(reports, 5));
                reports.dialog.show();
                // getWindow() may return null, in which case the dialog keeps its default window
                // styling.
                Window window = reports.dialog.getWindow();
                if (window != null) {
                    // A transparent window background lets the layout's own background show
                    // without the default frame.
                    window.setBackgroundDrawable(new ColorDrawable(0));
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    // The width is the smaller of 92% of the screen width and 440 dp. On a 1080 px
                    // screen at density 3, 993 px is less than 1320 px, so 993 px is used.
                    attributes.width = Math.min((int) (host.getResources().getDisplayMetrics().widthPixels * 0.92f),
                            Math.round(440 * reports.activity.getResources().getDisplayMetrics().density));
                    // The height follows the content.
                    attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                    attributes.dimAmount = 0.82f;
                    // FLAG_DIM_BEHIND makes dimAmount take effect.
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    window.setAttributes(attributes);
                }
                // The UI callback is queued on the controller's handler before loadReport is
                // called.
                reports.handler.post(reports.uiCallback);
                reports.loadReport();
                return;
            case 4:
                // Nothing is copied when there is no profile or its userId is blank.
                if (activity.currentProfile == null || ProfileActivity.isBlankOrNull(activity.currentProfile.userId)) {
                    return;
                }
                // "clipboard" is the value of Context.CLIPBOARD_SERVICE. When the service is null,
                // the tap does nothing and no dialog shows.
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                if (clipboard != null) {
                    ClipData clip = ClipData.newPlainText("Z-Pay Swift Account ID", activity.currentProfile.userId);
                    clipboard.setPrimaryClip(clip);
                    DialogUi.showSuccessDialog(activity, "Copied", "Account ID copied.", null);
                    return;
                }
                return;
            case 5:
                // passwordSaving blocks a new dialog while a password change is being saved.
                if (activity.currentProfile == null || activity.passwordSaving) {
                    return;
                }
                Dialog dialog2 = new Dialog(activity);
                dialog2.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog2.setCancelable(true);
                dialog2.setCanceledOnTouchOutside(false);
                LinearLayout content2 = new LinearLayout(activity);
                content2.setOrientation(LinearLayout.VERTICAL);
                content2.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                content2.setBackground(activity.createHeroBackground());
                TextView title2 = activity.createTextView(21, -1, "Change Password", true);
                title2.setGravity(Gravity.CENTER);
                content2.addView(title2, ProfileActivity.bottomMarginParams(activity.dp(16)));
                EditText current = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "Current Password", "");
                EditText first = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "New Password", "");
                EditText second = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, "Confirm New Password", "");
                content2.addView(activity.wrapFieldWithLabel(current, "Current Password"), ProfileActivity.bottomMarginParams(activity.dp(10)));
                content2.addView(activity.wrapFieldWithLabel(first, "New Password"), ProfileActivity.bottomMarginParams(activity.dp(10)));
                content2.addView(activity.wrapFieldWithLabel(second, "Confirm New Password"), ProfileActivity.bottomMarginParams(activity.dp(12)));
                TextView status2 = activity.createTextView(13, activity.getColor(R.color.zpay_error), "", true);
                status2.setGravity(Gravity.CENTER);
                status2.setVisibility(View.GONE);
                content2.addView(status2, ProfileActivity.bottomMarginParams(activity.dp(10)));
                // createDialogButtons supplies the row for this dialog, and the submit button is
                // appended after whatever the row already holds.
                ViewGroup actionsRow2 = activity.createDialogButtons(dialog2);
                Button submit = activity.createButton("Update Password", true, null);
                // Mode 0 selects the password variant. The PIN branch builds the same listener and
                // watcher classes over PIN fields with mode 1.
                PasswordPinChangeListener changePasswordListener = new PasswordPinChangeListener(activity, dialog2, current, first, second, status2, submit, 0);
                submit.setOnClickListener(changePasswordListener);
                actionsRow2.addView(submit, activity.createButtonParams());
                content2.addView(actionsRow2, ProfileActivity.bottomMarginParams(0));
                ProfileFieldWatcher passwordWatcher = new ProfileFieldWatcher(activity, submit, current, first, second, status2, 0);
                current.addTextChangedListener(passwordWatcher);
                first.addTextChangedListener(passwordWatcher);
                second.addTextChangedListener(passwordWatcher);
                // The same null priming as in the profile form sets the initial submit state, here
                // for three empty fields.
                passwordWatcher.afterTextChanged(null);
                dialog2.setContentView(content2);
                activity.showDialogWindow(dialog2, true, 0.9f);
                return;
            case 6:
                // sessionChecked works as a tap latch. It is set and the view disabled before the
                // notification screen starts, so further taps return here until the flag is
                // cleared.
                if (activity.sessionChecked) {
                    return;
                }
                activity.sessionChecked = true;
                v.setEnabled(false);
                activity.startActivity(new Intent(activity, NotificationCenterActivity.class));
                // UiTask mode 10 is posted on the view to run 700 ms later, with the activity and
                // the disabled view.
                v.postDelayed(new UiTask(10, activity, v), 700L);
                return;
            case 7:
                // pinSaving blocks a new PIN dialog the way passwordSaving does for passwords.
                if (activity.currentProfile == null || activity.pinSaving) {
                    return;
                }
                Dialog dialog3 = new Dialog(activity);
                dialog3.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog3.setCancelable(true);
                dialog3.setCanceledOnTouchOutside(false);
                LinearLayout content3 = new LinearLayout(activity);
                content3.setOrientation(LinearLayout.VERTICAL);
                content3.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                content3.setBackground(activity.createHeroBackground());
                TextView title3 = activity.createTextView(21, -1, "Change PIN", true);
                title3.setGravity(Gravity.CENTER);
                content3.addView(title3, ProfileActivity.bottomMarginParams(activity.dp(16)));
                // PIN fields come from createPinInput rather than createInputField, so their input
                // type is set there.
                EditText currentPin = activity.createPinInput("Current PIN");
                EditText newPin = activity.createPinInput("New PIN");
                EditText confirmPin = activity.createPinInput("Confirm New PIN");
                content3.addView(activity.wrapFieldWithLabel(currentPin, "Current PIN"), ProfileActivity.bottomMarginParams(activity.dp(10)));
                content3.addView(activity.wrapFieldWithLabel(newPin, "New PIN"), ProfileActivity.bottomMarginParams(activity.dp(10)));
                content3.addView(activity.wrapFieldWithLabel(confirmPin, "Confirm New PIN"), ProfileActivity.bottomMarginParams(activity.dp(12)));
                TextView status3 = activity.createTextView(13, activity.getColor(R.color.zpay_error), "", true);
                status3.setGravity(Gravity.CENTER);
                status3.setVisibility(View.GONE);
                content3.addView(status3, ProfileActivity.bottomMarginParams(activity.dp(10)));
                ViewGroup actionsRow3 = activity.createDialogButtons(dialog3);
                Button submitPin = activity.createButton("Update PIN", true, null);
                PasswordPinChangeListener changePinListener = new PasswordPinChangeListener(activity, dialog3, currentPin, newPin, confirmPin, status3, submitPin, 1);
                submitPin.setOnClickListener(changePinListener);
                actionsRow3.addView(submitPin, activity.createButtonParams());
                content3.addView(actionsRow3, ProfileActivity.bottomMarginParams(0));
                ProfileFieldWatcher pinWatcher = new ProfileFieldWatcher(activity, submitPin, currentPin, newPin, confirmPin, status3, 1);
                currentPin.addTextChangedListener(pinWatcher);
                newPin.addTextChangedListener(pinWatcher);
                confirmPin.addTextChangedListener(pinWatcher);
                pinWatcher.afterTextChanged(null);
                dialog3.setContentView(content3);
                activity.showDialogWindow(dialog3, true, 0.9f);
                return;
            case 8:
                // The status string selects the flow by exact match. Any other value, including
                // null, falls through to the "not supported" message.
                String str = activity.getBiometricStatus();
                if ("Enabled".equals(str)) {
                    // biometricBusy is checked only after the status is known, so the two toast
                    // cases still show while busy.
                    if (activity.biometricBusy) {
                        return;
                    }
                    Dialog dialog5 = new Dialog(activity);
                    dialog5.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog5.setCancelable(true);
                    dialog5.setCanceledOnTouchOutside(true);
                    LinearLayout content5 = new LinearLayout(activity);
                    content5.setOrientation(LinearLayout.VERTICAL);
                    content5.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                    content5.setBackground(activity.createHeroBackground());
                    TextView title5 = activity.createTextView(21, -1, "Disable Fingerprint?", true);
                    title5.setGravity(Gravity.CENTER);
                    content5.addView(title5, ProfileActivity.bottomMarginParams(activity.dp(10)));
                    TextView message = activity.createTextView(14, activity.getColor(R.color.zpay_text_muted), "You can enable it again anytime with your Z-Pay Swift PIN.", false);
                    message.setGravity(Gravity.CENTER);
                    content5.addView(message, ProfileActivity.bottomMarginParams(activity.dp(18)));
                    ViewGroup actionsRow5 = activity.createDialogButtons(dialog5);
                    // The Disable button does its work through MultiActionClickListener mode 11
                    // together with the dialog.
                    Button disable = activity.createButton("Disable", false, new MultiActionClickListener(activity, dialog5, 11));
                    disable.setTextColor(activity.getColor(R.color.zpay_error));
                    disable.setBackground(activity.createRoundedDrawable(Color.parseColor("#241A2A35"), activity.getColor(R.color.zpay_error), activity.dp(18)));
                    actionsRow5.addView(disable, activity.createButtonParams());
                    content5.addView(actionsRow5, ProfileActivity.bottomMarginParams(0));
                    dialog5.setContentView(content5);
                    activity.showDialogWindow(dialog5, false, 0.9f);
                    return;
                } else if ("Disabled".equals(str)) {
                    if (activity.biometricBusy) {
                        return;
                    }
                    Dialog dialog6 = new Dialog(activity);
                    dialog6.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog6.setCancelable(true);
                    // Unlike the disable confirmation, this dialog holds a PIN entry, so a touch
                    // outside does not dismiss it.
                    dialog6.setCanceledOnTouchOutside(false);
                    LinearLayout content6 = new LinearLayout(activity);
                    content6.setOrientation(LinearLayout.VERTICAL);
                    content6.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                    content6.setBackground(activity.createHeroBackground());
                    TextView title6 = activity.createTextView(21, -1, "Enable Fingerprint", true);
                    title6.setGravity(Gravity.CENTER);
                    content6.addView(title6, ProfileActivity.bottomMarginParams(activity.dp(10)));
                    TextView instruction2 = activity.createTextView(13, activity.getColor(R.color.zpay_text_muted), "Enter your current Z-Pay Swift PIN to enable fingerprint on this phone.", false);
                    instruction2.setGravity(Gravity.CENTER);
                    content6.addView(instruction2, ProfileActivity.bottomMarginParams(activity.dp(14)));
                    EditText pinInput = activity.createPinInput("Current PIN");
                    content6.addView(activity.wrapFieldWithLabel(pinInput, "Current PIN"), ProfileActivity.bottomMarginParams(activity.dp(12)));
                    TextView pinError = activity.createTextView(13, activity.getColor(R.color.zpay_error), "", true);
                    pinError.setGravity(Gravity.CENTER);
                    pinError.setVisibility(View.GONE);
                    content6.addView(pinError, ProfileActivity.bottomMarginParams(activity.dp(10)));
                    ViewGroup actionsRow6 = activity.createDialogButtons(dialog6);
                    Button enable = activity.createButton("Enable", true, null);
                    // Enable starts disabled at 0.55 alpha. The watcher on the PIN field receives
                    // this button and the error line.
                    enable.setEnabled(false);
                    enable.setAlpha(0.55f);
                    // Mode 1 gives this listener the PIN field, the error line and the button,
                    // instead of the logout views it gets with mode 2.
                    DialogClickListener dialogClickListener = new DialogClickListener(activity, dialog6, pinInput, pinError, enable, 1);
                    enable.setOnClickListener(dialogClickListener);
                    actionsRow6.addView(enable, activity.createButtonParams());
                    content6.addView(actionsRow6, ProfileActivity.bottomMarginParams(0));
                    pinInput.addTextChangedListener(new ProfileFieldWatcher2(activity, pinInput, enable, pinError));
                    dialog6.setContentView(content6);
                    activity.showDialogWindow(dialog6, true, 0.9f);
                    return;
                } else if ("Not configured".equals(str)) {
                    activity.showErrorToast("Please set up fingerprint or biometric security on this phone first.");
                    return;
                } else {
                    activity.showErrorToast("Fingerprint or biometric verification is not supported on this phone.");
                    return;
                }
            default:
                // Any actionId outside 0 to 8, including negative values, lands here. The picker
                // does not open while a photo upload is in progress.
                if (activity.photoUploading) {
                    return;
                }
                try {
                    activity.imagePickerLauncher.launch("image/*");
                    return;
                } catch (Exception e) {
                    activity.showErrorToast("Photo picker could not be opened.");
                    return;
                }
        }
    }
}
