/*
 * Runnable that performs one of three activity actions chosen by kind: 0 runs the back fallback, 1
 * rebuilds the options menu, and any other value finishes the activity.
 */
package app.activity.compat;

import app.host.ActivityHost;

public final class DeferredAction implements Runnable {
    public final ActivityHost activity;
    public final int kind;

    public DeferredAction(ActivityHost activityHost, int i) {
        this.kind = i;
        this.activity = activityHost;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                HostActivity.onBackFallback(this.activity);
                return;
            case 1:
                this.activity.invalidateOptionsMenu();
                return;
            default:
                this.activity.finish();
                return;
        }
    }
}
