/*
 * Sends each click on the bundle screen to one activity method, chosen by an integer action fixed
 * at construction, so a single class serves several buttons. Actions 0 to 6 refresh, pick an
 * operator, pick a phone contact, validate the number, start fingerprint verification, submit the
 * PIN, or close the screen. Any other value opens the notification center.
 */
package app.callbacks;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.solriro.app.BundleActivity;
import com.solriro.app.NotificationCenterActivity;

import app.core.DialogUi;

public final class BundleClickListener implements View.OnClickListener {
    public final int action;
public final BundleActivity activity;

    public BundleClickListener(BundleActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
                        case 0: {
            // A refresh is skipped while a load is already running, so repeated taps do not
            // restart the placeholders.
            if (!activity.loading) {
                activity.showLoadingPlaceholders(activity.selectedOperator);
            }
            return;
        }
        case 1:
            activity.showOperatorPicker();
            return;
        case 2:
            Intent pickContact = new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            activity.contactPickerLauncher.launch(pickContact);
            return;
        case 3:
            activity.startNumberValidation();
            return;
        case 4:
            activity.startFingerprintVerify(true);
            return;
        case 5:
            activity.submitPin();
            return;
        case 6:
            // Closing is refused while a PIN prompt is pending or the screen state is 6. Otherwise
            // the keyboard is hidden and hold callbacks are cancelled before the activity
            // finishes.
            if (activity.pendingPinPrompt || activity.screenState == 6) {
                DialogUi.showErrorDialog(activity, "Please wait until the request finishes.");
                return;
            }
            activity.hideKeyboard();
            activity.cancelHoldCallbacks();
            activity.finish();
            return;
        default:
            activity.startActivity(new Intent(activity, NotificationCenterActivity.class));
            return;
        }
    }
}
