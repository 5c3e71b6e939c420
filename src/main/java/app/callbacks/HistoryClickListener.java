/*
 * Handles two clicks on the history screen: action 0 closes it, and any other action opens the
 * notification center.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import app.scheduling.ActionRunnable;
import com.solriro.app.HistoryActivity;
import com.solriro.app.NotificationCenterActivity;

public final class HistoryClickListener implements View.OnClickListener {
    public final int action;
    public final HistoryActivity activity;

    public HistoryClickListener(HistoryActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            default:
                // pageReady acts as a guard. It is set before the launch, so repeated taps do
                // nothing, and the view is also disabled. Nothing here resets the flag; after 700
                // ms the view is handed to ActionRunnable with code 26.
                if (!this.activity.pageReady) {
                    this.activity.pageReady = true;
                    view.setEnabled(false);
                    this.activity.startActivity(new Intent(
                            this.activity,
                            NotificationCenterActivity.class));
                    view.postDelayed(
                            new ActionRunnable(26, this.activity, view),
                            700L);
                }
        }
    }
}
