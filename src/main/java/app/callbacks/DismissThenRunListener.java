/*
 * On click, dismisses the dialog first when dismissFirst is set and then runs the action if there
 * is one, so the action always runs after any dismissal.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;

public final class DismissThenRunListener implements View.OnClickListener {
    public final boolean dismissFirst;
    public final Dialog dialog;
    public final Runnable action;

    public DismissThenRunListener(boolean dismissFirst, Dialog dialog, Runnable action) {
        this.dismissFirst = dismissFirst;
        this.dialog = dialog;
        this.action = action;
    }

    @Override
    public final void onClick(View view) {
        boolean dismissFirst = this.dismissFirst;
        Dialog dialog = this.dialog;
        if (dismissFirst) {
            dialog.dismiss();
        }
        Runnable runnable = this.action;
        // A null action turns the click into a plain dismiss, or into nothing at all when
        // dismissFirst is false.
        if (runnable != null) {
            runnable.run();
        }
    }
}
