/*
 * Runs the steps of the bundle screen by mode, and every step acts on the fields of one
 * BundleActivity. Modes 2 and 5 and the default make a blocking network call, so they must run off
 * the main thread. Each of them then posts either a BundleResultTask with the reply or a
 * BundleTask failure mode through runOnUiThread. Each failure mode dismisses progress where
 * needed, clears its busy flag (loadingFavorites, validating or submitting) and shows a dialog.
 */
package app.callbacks;

import android.widget.Button;

import com.solriro.app.BundleActivity;

import app.api.ApiResponse;
import app.core.DialogUi;

import org.json.JSONObject;

public final class BundleTask
implements Runnable {
    /**
     * Chooses the branch in run(); any value outside 0 to 7 runs the default favorites fetch.
     */
    public final int mode;
    public final BundleActivity activity;

    public BundleTask(BundleActivity bundleActivity, int mode) {
        this.mode = mode;
        this.activity = bundleActivity;
    }

    @Override
    public final void run() {
        BundleActivity bundleActivity = this.activity;
        switch (this.mode) {
            case 0: {
                // This is the failure path of the default favorites fetch: only the loading flag
                // is reset, and no message is shown.
                bundleActivity.loadingFavorites = false;
                return;
            }
            case 1: {
                bundleActivity.submitting = false;
                // It moves to screen state 5 and the status step instead of back to number entry.
                // The dialog points the user to History, so a submit whose outcome is unknown is
                // not simply sent again.
                bundleActivity.screenState = 5;
                bundleActivity.dismissProgress();
                bundleActivity.showStatusStep();
                DialogUi.showErrorDialog(bundleActivity, "Bundle status is being confirmed automatically. Please check History before trying again.");
                return;
            }
            case 2: {
                try {
                    JSONObject request = new JSONObject();
                    request.put("offer_id", bundleActivity.selectedBundle.offerId);
                    request.put("bundle_number", bundleActivity.mobileNumber);
                    // check_only marks this request as a check. BundleResultTask mode 3 takes the
                    // reply, and any exception goes to mode 4 of this class.
                    request.put("check_only", true);
                    ApiResponse apiResponse = bundleActivity.apiClient.postJson("bundle/preview.php", request, 60000);
                    bundleActivity.runOnUiThread(new BundleResultTask(bundleActivity, apiResponse, 3));
                } catch (Exception exception) {
                    bundleActivity.runOnUiThread(new BundleTask(bundleActivity, 4));
                }
                return;
            }
            case 3: {
                bundleActivity.dismissProgress();
                Button button = bundleActivity.continueButton;
                if (button != null) {
                    BundleActivity.setButtonEnabled(button, true);
                }
                DialogUi.showErrorDialog(bundleActivity, "Network error. Please check your internet connection.");
                return;
            }
            case 4: {
                bundleActivity.validating = false;
                // The continue button is enabled again only if the current number still passes
                // isValidNumber.
                BundleActivity.setButtonEnabled(bundleActivity.continueButton, bundleActivity.isValidNumber(bundleActivity.mobileNumber));
                bundleActivity.dismissProgress();
                DialogUi.showErrorDialog(bundleActivity, "Bundle preview could not be loaded. Please try again.");
                return;
            }
            case 5: {
                try {
                    JSONObject request = new JSONObject();
                    request.put("offer_id", bundleActivity.selectedBundle.offerId);
                    request.put("bundle_number", bundleActivity.mobileNumber);
                    // Unlike mode 2, this request says how the user was verified. Its reply goes
                    // to BundleResultTask mode 4, and an exception goes to mode 6 of this class.
                    request.put("verified_by", bundleActivity.fingerprintVerified ? "FINGERPRINT" : "PIN");
                    ApiResponse apiResponse = bundleActivity.apiClient.postJson("bundle/preview.php", request, 60000);
                    bundleActivity.runOnUiThread(new BundleResultTask(bundleActivity, apiResponse, 4));
                } catch (Exception exception) {
                    bundleActivity.runOnUiThread(new BundleTask(bundleActivity, 6));
                }
                return;
            }
            case 6: {
                bundleActivity.validating = false;
                bundleActivity.dismissProgress();
                DialogUi.showErrorDialog(bundleActivity, "Unable to prepare bundle preview. Please try again.");
                return;
            }
            case 7: {
                bundleActivity.showNumberEntry();
                return;
            }
            default: {
                try {
                    // The default branch loads the saved favorites list. BundleResultTask mode 0
                    // takes the reply, and on an exception mode 0 of this class clears the loading
                    // flag.
                    ApiResponse apiResponse = bundleActivity.apiClient.get("favorites/list.php");
                    bundleActivity.runOnUiThread(new BundleResultTask(bundleActivity, apiResponse, 0));
                } catch (Exception exception) {
                    bundleActivity.runOnUiThread(new BundleTask(bundleActivity, 0));
                }
                return;
            }
        }
    }
}
