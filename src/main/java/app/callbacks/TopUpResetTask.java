/*
 * Resets the top-up selection, dismisses the given dialog and returns the screen to its start.
 * Both modes clear the phone number, account name, operator and selection mode. Mode 0 restores
 * CountryInfo.defaultCountry(), while any other mode sets Malaysia with code MY and prefix +60.
 */
package app.callbacks;

import android.app.Dialog;

import com.solriro.app.TopUpActivity;

public final class TopUpResetTask implements Runnable {
    public final int mode;
public final TopUpActivity activity;
public final Dialog dialog;

    public TopUpResetTask(TopUpActivity activity, Dialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        switch (mode) {
                        case 0: {
            activity.selectedCountry = CountryInfo.defaultCountry();
            activity.phoneNumber = "";
            activity.accountName = "";
            activity.selectedOperator = null;
            activity.selectionMode = "NONE";
            // The fields are cleared before resetToStart(false) runs, so the reset sees the
            // emptied selection.
            dialog.dismiss();
            activity.resetToStart(false);
            return;
        }
        default: {
            activity.selectedCountry = new CountryInfo("MY", "Malaysia", "+60");
            activity.phoneNumber = "";
            activity.accountName = "";
            activity.selectedOperator = null;
            activity.selectionMode = "NONE";
            dialog.dismiss();
            activity.resetToStart(false);
            return;
        }
        }
    }
}
