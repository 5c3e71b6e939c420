package app.ui;

import com.solriro.app.BundleActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.R;

/**
 * Runs on the UI thread, selected by kind. Kind 4 shows the bundle screen's error state for a
 * failed offers request; kind 5 sets the login screen's update progress dialog to the given
 * percent.
 */
public final class ProgressRunnable implements Runnable {
    public final Object receiver;
    public final int value;
    public final int kind;

    public ProgressRunnable(Object receiver, int value, int kind) {
        this.receiver = receiver;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 4) {
            BundleActivity bundle = (BundleActivity) receiver;
            // Only the latest offers request may show its failure.
            if (value != bundle.requestCounter) {
                return;
            }
            bundle.loading = false;
            bundle.screenState = 2;
            bundle.showOperatorPicker();
            bundle.animateBodySwap();
            bundle.bodyContainer.addView(bundle.createEmptyState("Unable to load bundle offers", "Please check your connection and try again.", true), BundleActivity.bottomMarginParams(0));
            return;
        }
        LoginActivity activity = (LoginActivity) receiver;
        if (activity.progressDialog == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        int value = Math.max(0, Math.min(100, this.value));
        activity.progressDialog.progressBar.setProgress(value);
        activity.progressDialog.percentView.setText(
                activity.getString(R.string.app_update_percent, Integer.valueOf(value)));
    }
}
