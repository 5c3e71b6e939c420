/*
 * Holds the steps of a forgot-password flow on ForgotActivity, picked by the step code. Steps 2 to
 * 5 call appHelper.post synchronously, so they belong on a worker thread. Each of them hands the
 * reply to a ForgotResponseTask through runOnUiThread. On any exception it posts another
 * ForgotFlowTask whose step closes the progress dialog and shows the network error. Step 0 scrolls
 * to the top, and any code outside 0 to 9 returns to login.
 */
package app.callbacks;

import android.content.Intent;

import app.api.ApiResponse;

import com.solriro.app.ForgotActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.R;

import org.json.JSONObject;

public final class ForgotFlowTask implements Runnable {
    public final int step;
    public final ForgotActivity forgotScreen;

    public ForgotFlowTask(ForgotActivity c, int step) { this.step = step; this.forgotScreen = c; }

    @Override
    public final void run() {
        switch (this.step) {
            case 0: {
                forgotScreen.scrollView.smoothScrollTo(0, 0);
                break;
            }
            case 1: {
                // Steps 1, 6, 7, 8 and 9 all close the progress dialog and show the network error
                // string. Each request names its own failure step: 2 uses 6, 3 uses 8, 4 uses 9
                // and 5 uses 1.
                forgotScreen.dismissProgress();
                forgotScreen.showError(forgotScreen.getString(R.string.auth_error_network));
                break;
            }
            case 2: {
                try {
                    // Identity check with timeout argument 15000; the reply is handled as
                    // ForgotResponseTask step 2.
                    final ApiResponse identityResponse = forgotScreen.appHelper.post("auth/forgot_verify_identity.php", forgotScreen.buildIdentityJson(), 15000);
                    forgotScreen.runOnUiThread(new ForgotResponseTask(forgotScreen, identityResponse, 2));
                } catch (Exception e) {
                    forgotScreen.runOnUiThread(new ForgotFlowTask(forgotScreen, 6));
                }
                break;
            }
            case 3: {
                try {
                    // The reset body is built inside the try, so a failure while building it also
                    // ends in step 8. This call passes 60000 as its timeout instead of the 15000
                    // used by the other requests.
                    final JSONObject resetJson = forgotScreen.buildResetJson(forgotScreen.newPassword, forgotScreen.confirmPassword, forgotScreen.newPin, forgotScreen.confirmPin);
                    final ApiResponse resetResponse = forgotScreen.appHelper.post("auth/forgot_reset.php", resetJson, 60000);
                    forgotScreen.runOnUiThread(new ForgotResponseTask(forgotScreen, resetResponse, 4));
                } catch (Exception e) {
                    forgotScreen.runOnUiThread(new ForgotFlowTask(forgotScreen, 8));
                }
                break;
            }
            case 4: {
                try {
                    // Steps 4 and 5 send the same forgot_start request. They differ only in the
                    // response step (5 or 0) and the failure step (9 or 1), so the caller's choice
                    // decides how the reply is handled.
                    final ApiResponse startResponse = forgotScreen.appHelper.post("auth/forgot_start.php", forgotScreen.buildPhoneJson(), 15000);
                    forgotScreen.runOnUiThread(new ForgotResponseTask(forgotScreen, startResponse, 5));
                } catch (Exception e) {
                    forgotScreen.runOnUiThread(new ForgotFlowTask(forgotScreen, 9));
                }
                break;
            }
            case 5: {
                try {
                    final ApiResponse response = forgotScreen.appHelper.post("auth/forgot_start.php", forgotScreen.buildPhoneJson(), 15000);
                    forgotScreen.runOnUiThread(new ForgotResponseTask(forgotScreen, response, 0));
                } catch (Exception e) {
                    forgotScreen.runOnUiThread(new ForgotFlowTask(forgotScreen, 1));
                }
                break;
            }
            case 6: {
                forgotScreen.dismissProgress();
                forgotScreen.showError(forgotScreen.getString(R.string.auth_error_network));
                break;
            }
            case 7: {
                forgotScreen.dismissProgress();
                forgotScreen.showError(forgotScreen.getString(R.string.auth_error_network));
                break;
            }
            case 8: {
                forgotScreen.dismissProgress();
                forgotScreen.showError(forgotScreen.getString(R.string.auth_error_network));
                break;
            }
            case 9: {
                forgotScreen.dismissProgress();
                forgotScreen.showError(forgotScreen.getString(R.string.auth_error_network));
                break;
            }
            default: {
                // Back to login as a new task, clearing the activities above it
                forgotScreen.startActivity(new Intent(forgotScreen, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                // Finishing removes the forgot screen so the user does not come back to it.
                forgotScreen.finish();
                break;
            }
        }
    }
}
