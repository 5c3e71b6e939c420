package app.ui;

import android.widget.Button;
import android.widget.TextView;

import com.solriro.app.BundleActivity;

/**
 * Puts a dialog's views back after a failed request, on the UI thread. Kind 2: saving a bundle
 * favorite number (favorites/save.php) threw before an answer came back.
 */
public final class ViewStateTask implements Runnable {
    public final BundleActivity activity;
    public final Button saveButton;
    public final Button cancelButton;
    public final TextView status;
    public final TextView outerStatus;
    public final int kind;

    public ViewStateTask(BundleActivity activity, Button saveButton, Button cancelButton, TextView status, TextView outerStatus, int kind) {
        this.activity = activity;
        this.saveButton = saveButton;
        this.cancelButton = cancelButton;
        this.status = status;
        this.outerStatus = outerStatus;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.showValidationError("Network error. Please check your internet connection.",
                saveButton, cancelButton, status, outerStatus);
    }
}
