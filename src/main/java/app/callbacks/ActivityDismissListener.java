/*
 * Clears a host activity's reference to a dialog once that dialog is dismissed. Mode 0 casts the
 * host to ContactUsActivity, and any other value casts it to NotificationCenterActivity, so the
 * mode must match the host passed in or the cast throws.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import android.app.Dialog;
import android.content.DialogInterface;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.NotificationCenterActivity;

public final class ActivityDismissListener implements DialogInterface.OnDismissListener {

    public final int mode;
    public final ActivityHost activity;
    public final Dialog dialog;

    public ActivityDismissListener(ActivityHost activity, Dialog dialog, int mode) {
        this.mode     = mode;
        this.activity = activity;
        this.dialog   = dialog;
    }

    @Override
    public final void onDismiss(DialogInterface di) {
        switch (mode) {
            case 0: {
                ContactUsActivity a = (ContactUsActivity) activity;
                // The form inputs are read back before the dialog field is cleared.
                a.readInputs();
                // Clearing only on identity means a newer dialog already stored in the field is
                // not wiped when an older one closes.
                if (a.createTicketDialog == dialog) a.createTicketDialog = null;
                return;
            }
            default: {
                NotificationCenterActivity a = (NotificationCenterActivity) activity;
                if (dialog == a.detailDialog) {
                    a.detailDialog      = null;
                    // The detail id is reset to an empty string together with the dialog, so the
                    // two do not drift apart.
                    a.currentDetailId   = "";
                }
                return;
            }
        }
    }
}
