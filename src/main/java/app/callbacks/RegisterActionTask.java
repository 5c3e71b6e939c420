/*
 * Performs one step of the registration flow, chosen by an integer action. Actions 5, 8, 9 and 10
 * post to the server through documentHelper and pass the reply to ResponseRunnable2 on the UI
 * thread. If one of those calls throws, another instance of this class runs with error action 15,
 * 6, 12 or 16. Actions 0 to 2 scroll to the top, 3 reports that location is needed, and 7 and 11
 * advance a step. Every remaining action dismisses progress and shows the network-error string.
 */
package app.callbacks;

import com.solriro.app.R;
import com.solriro.app.RegisterActivity;

import app.api.ApiClient;
import app.api.ApiResponse;

import org.json.JSONObject;

public final class RegisterActionTask implements Runnable {
    public final int action;
public final RegisterActivity activity;

    public RegisterActionTask(RegisterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (action) {
            case 0: {
                // Actions 0 and 1 scroll smoothly on different scroll views; action 2 jumps the
                // outer one instantly.
                activity.scrollView.smoothScrollTo(0, 0);
                return;
            }
            case 1:
                activity.outerScrollView.smoothScrollTo(0, 0);
                return;
            case 2:
                activity.outerScrollView.scrollTo(0, 0);
                return;
            case 3:
                // The location error appears only while locationRequested is set; otherwise the
                // call returns with no effect.
                if (!activity.locationRequested) return;
                activity.stopLocationUpdates();
                activity.dismissProgress();
                activity.showError("Please enable location to detect your country.");
                return;
            case 4:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 5:
                try {
                    JSONObject body = activity.baseJson();
                    // The same registerToken goes under both pre_auth_token and register_token,
                    // together with the OTP request id being resent.
                    body.put("pre_auth_token", activity.registerToken);
                    body.put("register_token", activity.registerToken);
                    body.put("otp_request_id", activity.otpRequestId);
                    ApiResponse response = activity.documentHelper.post(
                            "auth/user_register_resend_otp.php", body, 60000);
                    // ResponseRunnable2 mode 4 handles the resend reply; an exception leads to
                    // action 15.
                    activity.runOnUiThread(new ResponseRunnable2(activity, response, 4));
                } catch (Exception e) {
                    activity.runOnUiThread(new RegisterActionTask(activity, 15));
                }
                return;
            case 6:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 7:
                // The flag is set before the password step is shown, so the selfie counts as
                // uploaded once that step appears.
                activity.selfieUploaded = true;
                activity.showPasswordStep();
                return;
            case 8:
                try {
                    JSONObject body = activity.baseJson();
                    // The precheck endpoint also serves action 10. The stage field ("PHONE" here,
                    // "PERSONAL" there) tells the two calls apart, and their replies go to modes 0
                    // and 5.
                    body.put("stage", "PHONE");
                    ApiResponse response = activity.documentHelper.post(
                            "auth/user_register_precheck.php", body, 60000);
                    activity.runOnUiThread(new ResponseRunnable2(activity, response, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new RegisterActionTask(activity, 6));
                }
                return;
            case 9:
                try {
                    ApiResponse response = activity.documentHelper.post(
                            "auth/user_register_prepare_kyc.php", activity.buildDocumentJson(), 60000);
                    activity.runOnUiThread(new ResponseRunnable2(activity, response, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new RegisterActionTask(activity, 12));
                }
                return;
            case 10:
                try {
                    ApiClient client = activity.documentHelper;
                    JSONObject body = activity.baseJson();
                    body.put("stage", "PERSONAL");
                    body.put("name", activity.fullName);
                    body.put("email", activity.email);
                    ApiResponse response = client.post("auth/user_register_precheck.php", body, 60000);
                    activity.runOnUiThread(new ResponseRunnable2(activity, response, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new RegisterActionTask(activity, 16));
                }
                return;
            case 11:
                // The document is marked as uploaded before the selfie step opens.
                activity.documentUploaded = true;
                activity.showSelfieStep();
                return;
            // Actions 12 to 16 and any unlisted value give the same display as 4 and 6: progress
            // is dismissed and the network-error string is shown.
            case 12:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 13:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 14:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 15:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            case 16:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
                return;
            default:
                activity.dismissProgress();
                activity.showError(activity.getString(R.string.auth_error_network));
        }
    }
}
