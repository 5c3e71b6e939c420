/*
 * Dismiss listener that resets state on one of three owners chosen by mode, with target cast to
 * match: a MonthlyReportController, a NotificationCenterActivity, or a RegisterActivity. A target
 * of another type makes the cast throw ClassCastException.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.RegisterActivity;

public final class DialogDismissAction implements DialogInterface.OnDismissListener
{
    public final int mode;
    public final Object target;

    public DialogDismissAction(int m, Object obj)
    {
        mode = m; target = obj;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface)
    {
        switch (mode)
        {
            case 0 ->
            {
                    MonthlyReportController ctrl = (MonthlyReportController) target;
        // requestId is incremented and the pending uiCallback removed from the handler, so the
        // state is cleared along with any queued UI update.
        ctrl.requestId++;
        ctrl.processing = false;
        ctrl.codeInput.getText().clear();
        ctrl.sessionToken = null;
        ctrl.state = null;
        ctrl.dialog = null;
        ctrl.handler.removeCallbacks(ctrl.uiCallback);
                    }
            case 1 ->
            {
                    NotificationCenterActivity act = (NotificationCenterActivity) target;
        // Only pageMode 2 is stepped back to 1, and the action bar is redrawn to match.
        if (act.pageMode == 2)
        {
            act.pageMode = 1;
        act.updateActionBar();
        }
                    }
            default -> ((RegisterActivity) target).dateDialogShown = false;
        }
    }
}
