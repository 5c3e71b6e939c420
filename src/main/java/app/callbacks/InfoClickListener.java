/*
 * Routes taps on the info screen by the index fixed at construction. Index 0 closes the screen, 1
 * opens the notification center, and 2 opens the contact screen; any other index opens the contact
 * screen with an extra asking it to show support requests. Each branch that opens a screen first
 * checks and sets its own flag on the activity, so further taps return at once while that flag
 * stays set. It then posts a task to run 700 ms later.
 */
package app.callbacks;

import android.content.Intent;
import android.view.View;

import app.scheduling.ActionRunnable;

import com.solriro.app.ContactUsActivity;
import com.solriro.app.InfoActivity;
import com.solriro.app.NotificationCenterActivity;

public final class InfoClickListener implements View.OnClickListener {
    /**
     * Chooses the branch in onClick; 0, 1 and 2 have their own cases, and every other value,
     * negatives included, takes the default branch.
     */
    public final int index;
    public final InfoActivity infoActivity;

    public InfoClickListener(InfoActivity infoActivity, int i) {
        this.index = i;
        this.infoActivity = infoActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.index;
        InfoActivity infoActivity = this.infoActivity;
        switch (i) {
            case 0:
                infoActivity.finish();
                return;
            case 1:
                if (infoActivity.policyChecked) {
                    return;
                }
                infoActivity.policyChecked = true;
                // Only this branch disables the tapped view and passes it to the delayed runnable;
                // the other two branches post on the content container and pass no view.
                view.setEnabled(false);
                infoActivity.startActivity(new Intent(infoActivity, NotificationCenterActivity.class));
                view.postDelayed(new ActionRunnable(27, infoActivity, view), 700L);
                return;
            case 2:
                if (infoActivity.policyLoaded) {
                    return;
                }
                infoActivity.policyLoaded = true;
                infoActivity.startActivity(new Intent(infoActivity, ContactUsActivity.class));
                infoActivity.contentContainer.postDelayed(new InfoActivityTask(infoActivity, 3), 700L);
                return;
            default:
                if (infoActivity.policyRequested) {
                    return;
                }
                infoActivity.policyRequested = true;
                Intent intent = new Intent(infoActivity, ContactUsActivity.class);
                // This boolean extra is the only difference from index 2, which starts the same
                // screen without it.
                intent.putExtra("com.solriro.app.extra.OPEN_SUPPORT_REQUESTS", true);
                infoActivity.startActivity(intent);
                infoActivity.contentContainer.postDelayed(new InfoActivityTask(infoActivity, 1), 700L);
                return;
        }
    }
}
