/*
 * Dispatches taps on the MfsActivity screen, by a fixed index, to its validation, navigation,
 * contact-picking, focus and biometric actions. Indexes 0 and 1 call validateReceiver and
 * validateAmount, and every index without its own case calls validatePin. Index 2 finishes, 3
 * launches a phone-number contact pick, 4 focuses the receiver input, 5 opens the notification
 * center, and 6 starts biometric auth with true.
 */
package app.callbacks;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;

import com.solriro.app.MfsActivity;
import com.solriro.app.NotificationCenterActivity;

public final class MfsClickListener implements View.OnClickListener {
    public final int index;
    public final MfsActivity mfsActivity;

    public MfsClickListener(MfsActivity mfsActivity, int i) {
        this.index = i;
        this.mfsActivity = mfsActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.index;
        MfsActivity mfsActivity = this.mfsActivity;
        switch (i) {
            case 0: {
                mfsActivity.validateReceiver();
                return;
            }
            case 1: {
                mfsActivity.validateAmount();
                return;
            }
            case 2: {
                mfsActivity.finish();
                return;
            }
            case 3:
                // When the launcher is null, the tap is ignored instead of starting the pick.
                if (mfsActivity.activityLauncher != null) {
                    // The pick is limited to phone-number rows of the contacts provider, so the
                    // result URI points at one phone data row.
                    Intent intent = new Intent("android.intent.action.PICK", ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                    mfsActivity.activityLauncher.launch(intent);
                    return;
                }
                return;
            case 4:
                mfsActivity.focusInput(mfsActivity.receiverInput);
                return;
            case 5:
                // The flag is set before startActivity, so a second tap arriving before the
                // delayed task runs returns here and the notification center is started once.
                if (mfsActivity.inputLocked) {
                    return;
                }
                mfsActivity.inputLocked = true;
                mfsActivity.startActivity(new Intent(mfsActivity, NotificationCenterActivity.class));
                mfsActivity.contentContainer.postDelayed(new MfsActionTask(mfsActivity, 17), 700L);
                return;
            case 6: {
                mfsActivity.tryBiometricAuth(true);
                return;
            }
            default: {
                mfsActivity.validatePin();
                return;
            }
        }
    }
}
