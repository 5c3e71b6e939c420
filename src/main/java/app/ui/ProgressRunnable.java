package app.ui;

import com.solriro.app.LoginActivity;
import com.solriro.app.R;

/**
 * The update download's progress, shown on the UI thread: kind 5 sets the login screen's progress
 * dialog to the given percent.
 */
public final class ProgressRunnable implements Runnable {
    public final LoginActivity activity;
    public final int percent;
    public final int kind;

    public ProgressRunnable(LoginActivity activity, int percent, int kind) {
        this.activity = activity;
        this.percent = percent;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (activity.progressDialog == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int value = Math.max(0, Math.min(100, percent));
        activity.progressDialog.progressBar.setProgress(value);
        activity.progressDialog.percentView.setText(
                activity.getString(R.string.app_update_percent, Integer.valueOf(value)));
    }
}
