/*
 * Reports a failed top-up request on TopUpActivity; kind chooses the flow. 0 handles a failed
 * submission, 1 a failed preview that also re-enables the submit button, and any other value a
 * failed preview where only the loading dialog is closed. Each branch closes the loading UI and
 * picks a dialog message from the exception type.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.TopUpActivity;

import app.api.AuthException;

import app.core.DialogUi;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public final class TopUpErrorTask implements Runnable {
    public final Exception error;
    public final int kind;
    public final TopUpActivity activity;

    public TopUpErrorTask(TopUpActivity activity, Exception error, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.error = error;
    }

    @Override
    public final void run() {
        TopUpActivity activity = this.activity;
        Exception error = this.error;
        switch (this.kind) {
            case 0:
                // The submitting flag, the loading dialog and the submit state are reset before
                // any branching, so every outcome of a failed submission leaves them cleared.
                activity.submitting = false;
                activity.dismissLoading();
                activity.restoreSubmitState();
                // Network failures may still have reached the server, so their status is checked instead
                if ((error instanceof IOException) && !(error instanceof AuthException) && activity.tryAutoRecovery()) {
                    return;
                }
                // Non-I/O errors and AuthException drop the pending request record before the
                // submit error dialog is shown.
                if (!(error instanceof IOException) || (error instanceof AuthException)) {
                    activity.clearPendingRequest();
                    String message = "Top-up request could not be submitted. Please try again.";
                    if ((error instanceof SocketTimeoutException)) {
                        message = "Top-up request is taking longer than expected. Please check History before trying again.";
                    } else if ((error instanceof UnknownHostException) || (error instanceof ConnectException) || (error instanceof SSLException)) {
                        message = "Network error. Please check your internet connection and try again.";
                    }
                    DialogUi.showErrorDialog(activity, message);
                } else {
                    // An I/O error for which tryAutoRecovery returned false keeps the pending
                    // request and tells the user that the status is being confirmed.
                    DialogUi.showErrorDialog(activity, "Top-up status is being confirmed automatically. Please check History before trying again.");
                }
                return;
            case 1:
                // A preview failure clears previewInProgress and re-enables the submit button when
                // it exists.
                activity.previewInProgress = false;
                activity.dismissLoading();
                View submitButton = activity.submitButton;
                if (submitButton != null) {
                    submitButton.setEnabled(true);
                }
                String message = "Top-up preview could not be loaded. Please try again.";
                // A timeout gets its own message; unknown host, refused connection and TLS errors
                // share the network message; anything else gets the generic one.
                if ((error instanceof SocketTimeoutException)) {
                    message = "Top-up preview is taking longer than expected. Please try again.";
                } else if ((error instanceof UnknownHostException) || (error instanceof ConnectException) || (error instanceof SSLException)) {
                    message = "Network error. Please check your internet connection.";
                }
                DialogUi.showErrorDialog(activity, message);
                return;
            default:
                // Uses the same messages as kind 1, but resets no flags or buttons.
                activity.dismissLoading();
                String dialogMessage = "Top-up preview could not be loaded. Please try again.";
                if ((error instanceof SocketTimeoutException)) {
                    dialogMessage = "Top-up preview is taking longer than expected. Please try again.";
                } else if ((error instanceof UnknownHostException) || (error instanceof ConnectException) || (error instanceof SSLException)) {
                    dialogMessage = "Network error. Please check your internet connection.";
                }
                DialogUi.showErrorDialog(activity, dialogMessage);
                return;
        }
    }
}
