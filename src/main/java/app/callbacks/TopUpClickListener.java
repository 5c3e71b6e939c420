/*
 * Routes clicks on TopUpActivity's controls, with the action number set at construction choosing
 * one of fourteen behaviors: 0 to 12 have their own cases and every other value opens the profile
 * screen. Most cases call one activity method or open a screen. Case 2 builds a country picker
 * whose two rows run TopUpResetTask with codes 0 and 1; case 5 checks the selected operator before
 * submitting; cases 6 and 9 refuse to close while submitting is true; case 8 uses the navigating
 * flag so repeated taps start the notification screen only once.
 */
package app.callbacks;

import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.HistoryActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.TopUpActivity;

import app.core.DialogUi;

public final class TopUpClickListener implements View.OnClickListener {
    public final int action;
    public final TopUpActivity activity;

    public TopUpClickListener(TopUpActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        int action = this.action;
        TopUpActivity activity = this.activity;
        switch (action) {
            case 0: {
                activity.confirmReceiver();
                return;
            }
            case 1: {
                activity.refreshOperators();
                return;
            }
            case 2: {
                // A new dialog is built on each click; nothing keeps it between clicks.
                Dialog dialog = new Dialog(activity);
                // Window features must be requested before setContentView.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // A cancelable dialog can be closed with the back key without choosing a country.
                dialog.setCancelable(true);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(14));
                linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                linearLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                TextView title = activity.createTextView(18, -1, "Select Country", true);
                title.setGravity(Gravity.CENTER);
                linearLayout.addView(title, TopUpActivity.marginParams(activity.dp(12)));
                // Each option gets its own TopUpResetTask bound to the same dialog, with code 0
                // for Bangladesh and 1 for Malaysia.
                TopUpResetTask bangladeshTask = new TopUpResetTask(activity, dialog, 0);
                TextView bangladeshOption = activity.makeOptionRow("Bangladesh (+880)");
                bangladeshOption.setGravity(Gravity.CENTER);
                bangladeshOption.setOnClickListener(v -> bangladeshTask.run());
                linearLayout.addView(bangladeshOption, TopUpActivity.marginParams(activity.dp(8)));
                TopUpResetTask malaysiaTask = new TopUpResetTask(activity, dialog, 1);
                TextView malaysiaOption = activity.makeOptionRow("Malaysia (+60)");
                malaysiaOption.setGravity(Gravity.CENTER);
                malaysiaOption.setOnClickListener(v -> malaysiaTask.run());
                linearLayout.addView(malaysiaOption, TopUpActivity.marginParams(activity.dp(8)));
                dialog.setContentView(linearLayout);
                activity.showStyledDialog(dialog);
                return;
            }
            case 3: {
                // Opens the system picker over phone-number contacts; the result goes to the
                // callback contactPicker was registered with.
                activity.contactPicker.launch(new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI));
                return;
            }
            case 4: {
                activity.reload();
                return;
            }
            case 5: {
                Operator operator = activity.selectedOperator;
                // Checks run in order: a missing operator first, then availability for the
                // selected country, and only then submitTopUp.
                if (operator == null) {
                    DialogUi.showErrorDialog(activity, "Please select an operator.");
                    return;
                } else if (!activity.isOperatorAvailable(activity.selectedCountry, operator)) {
                    DialogUi.showErrorDialog(activity, "This operator is currently unavailable.");
                    // An unavailable operator also leads to setButtonsEnabled(false) before
                    // returning.
                    activity.setButtonsEnabled(false);
                    return;
                } else {
                    activity.submitTopUp();
                    return;
                }
            }
            case 6: {
                // While submitting is true the screen will not close; case 9 repeats this same
                // check.
                if (activity.submitting) {
                    DialogUi.showErrorDialog(activity, "Top-up request is submitting. Please wait.");
                    return;
                } else {
                    activity.finish();
                    return;
                }
            }
            case 7: {
                activity.clearForm();
                return;
            }
            case 8:
                // The navigating flag stops a second tap from starting another notification
                // screen; it is set before startActivity, and TopUpTask code 3 is posted on the
                // activity's handler 700 ms later.
                if (!activity.navigating) {
                    activity.navigating = true;
                    activity.startActivity(new Intent(activity, NotificationCenterActivity.class));
                    activity.handler.postDelayed(new TopUpTask(activity, 3), 700L);
                    return;
                }
                return;
            case 9: {
                if (activity.submitting) {
                    DialogUi.showErrorDialog(activity, "Top-up request is submitting. Please wait.");
                    return;
                } else {
                    activity.finish();
                    return;
                }
            }
            case 10: {
                activity.openScreen(AddMoneyActivity.class);
                return;
            }
            case 11: {
                // This action only shows a message and opens no screen.
                DialogUi.showErrorDialog(activity, "QR Scan feature is coming soon.");
                return;
            }
            case 12: {
                activity.openScreen(HistoryActivity.class);
                return;
            }
            // Any action outside 0 to 12 opens the profile screen.
            default: {
                activity.openScreen(ProfileActivity.class);
                return;
            }
        }
    }
}
