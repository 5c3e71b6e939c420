/*
 * Reports a failed login request on the login screen. Every mode first closes the loading dialog
 * and then shows an error. Mode 0 and the default take their text from ErrorMessages with codes 1
 * and 2, and the default also turns on retry mode. Modes 1 and 2 pick between a fixed timeout text
 * and the network-error string resource.
 */
package app.callbacks;

import com.solriro.app.LoginActivity;
import com.solriro.app.R;

import app.core.ErrorMessages;

import java.net.SocketTimeoutException;

public final class LoginErrorTask implements Runnable {
    public final int mode;    public final LoginActivity activity;
    public final Exception error;

    public LoginErrorTask(LoginActivity activity, Exception error, int mode) {
        this.mode = mode;        this.activity = activity;
        this.error = error;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                activity.dismissLoadingDialog();
                activity.showError(ErrorMessages.messageFor(1, error));
                return;
            }
            case 1: {
                activity.dismissLoadingDialog();
                String timeoutMessage = "Login request timed out. Please try again.";
                String networkMessage = activity.getString(R.string.auth_error_network);
                // For example, a SocketTimeoutException shows the timed-out text, while any other
                // exception type shows the network-error resource.
                activity.showError(error instanceof SocketTimeoutException ? timeoutMessage : networkMessage);
                return;
            }
            case 2: {
                activity.dismissLoadingDialog();
                String timeoutMessage = "Login request timed out. Please try again.";
                String networkMessage = activity.getString(R.string.auth_error_network);
                activity.showError(error instanceof SocketTimeoutException ? timeoutMessage : networkMessage);
                return;
            }
            default:
                activity.dismissLoadingDialog();
                // Retry mode is enabled only on this path, before the message is shown.
                activity.setRetryMode(true);
                activity.showError(ErrorMessages.messageFor(2, error));
        }
    }

}
