/*
 * Bundles a numbered action with the object it acts on and one argument, so it can be handed to a
 * thread or posted to a view and run later. run() switches on type and casts target and arg to the
 * classes that branch expects. Some branches do blocking work, such as decoding an image from a
 * content Uri or posting JSON to an endpoint, and hand the outcome back through runOnUiThread. The
 * others change views or activity fields directly. Branch 22 posts a new instance with type 24 on
 * the same activity and field, so one action can schedule another.
 */
package app.scheduling;


import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.ForgotActivity;
import com.solriro.app.HistoryActivity;
import com.solriro.app.InfoActivity;
import com.solriro.app.LoginActivity;


import app.core.ApiErrorHandler;
import app.core.ErrorMessages;

import app.api.ApiResponse;

import app.callbacks.BundleResultTask;
import app.callbacks.BundleTask;
import app.callbacks.ForgotFlowTask;
import app.callbacks.ForgotResponseTask;







import java.io.InputStream;

import org.json.JSONObject;

/**
 * Runs one of several small actions, chosen by {@code type}, on a target with an argument.
 */
public final class ActionRunnable implements Runnable {
    /**
     * Selects the branch in run(); values 16 to 28 have their own cases, and every other value,
     * including 29, falls into the LoginActivity scroll branch.
     */
    public final int type;
    /**
     * The runtime classes of target and arg depend on type; a mismatch fails with
     * ClassCastException at the cast inside run().
     */
    public final Object target;
    public final Object arg;

    public ActionRunnable(int type, Object target, Object arg) {
        this.type = type;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        int i = this.type;
        switch (i) {
            case 16:
                ImageView v = (ImageView) this.target;
                Bitmap b = (Bitmap) this.arg;
                v.setImageBitmap(b);
                return;
            case 17:
                AddMoneyActivity screen = (AddMoneyActivity) this.target;
                Uri sourceUri = (Uri) this.arg;
                Bitmap bitmap = null;
                try {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    // The first pass reads only the image size, because inJustDecodeBounds decodes
                    // no pixels; that stream is used up, so the Uri is opened again for the real
                    // decode.
                    opts.inJustDecodeBounds = true;
                    try (InputStream input = screen.getContentResolver().openInputStream(sourceUri)) {
                        BitmapFactory.decodeStream(input, null, opts);
                    }
                    int originalDim = Math.max(opts.outWidth, opts.outHeight);
                    int inSampleSize = 1;
                    int maxDim = 1200;
                    // Halves the image until its longer side fits 1200 px: for 4000x3000, 4000/1
                    // and 4000/2 are both above 1200 but 4000/4 = 1000 is not, so inSampleSize is
                    // 4 and the result is about 1000x750.
                    while (originalDim / inSampleSize > maxDim) {
                        inSampleSize *= 2;
                    }
                    BitmapFactory.Options opts2 = new BitmapFactory.Options();
                    opts2.inSampleSize = Math.max(1, inSampleSize);
                    Bitmap decoded;
                    try (InputStream input2 = screen.getContentResolver().openInputStream(sourceUri)) {
                        decoded = BitmapFactory.decodeStream(input2, null, opts2);
                    }
                    bitmap = decoded;
                } catch (Exception ignored) {
                }
                screen.runOnUiThread(new androidx.emoji2.text.UiThreadTask(screen, sourceUri, bitmap, 16));
                return;
            case 18:
                BundleActivity activity = (BundleActivity) this.target;
                JSONObject payload = (JSONObject) this.arg;
                try {
                    // A blocking call; a response is handed to BundleResultTask mode 1, while any
                    // exception, including one from post, becomes BundleTask mode 1.
                    ApiResponse response = activity.apiClient.post("bundle/submit.php", payload, 60000);
                    activity.runOnUiThread(new BundleResultTask(activity, response, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new BundleTask(activity, 1));
                    return;
                }
            case 19:
                BundleActivity bundleActivity = (BundleActivity) this.target;
                String pin = (String) this.arg;
                try {
                    JSONObject payload2 = new JSONObject();
                    // Asks the server to check the PIN for the BUNDLE purpose; the response goes
                    // to BundleResultTask mode 2, and any exception goes to BundleTask mode 3.
                    payload2.put("purpose", "BUNDLE");
                    payload2.put("pin", pin);
                    ApiResponse verifyResponse = bundleActivity.apiClient.post("auth/verify_pin.php", payload2, 15000);
                    bundleActivity.runOnUiThread(new BundleResultTask(bundleActivity, verifyResponse, 2));
                    return;
                } catch (Exception e) {
                    bundleActivity.runOnUiThread(new BundleTask(bundleActivity, 3));
                    return;
                }
            case 20:
                Context activity2 = (BundleActivity) this.target;
                View view = (EditText) this.arg;
                activity2.getClass();
                // Focus is requested first because the keyboard is shown for the focused view.
                // getSystemService may return null, and then no keyboard is shown.
                view.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) activity2.getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
                return;
            case 21:
                ContactUsActivity activity3 = (ContactUsActivity) this.target;
                Button button = (Button) this.arg;
                // Returns the support form to its idle state after a failed submit: the flag and
                // loading view are cleared and the button is re-enabled with its label restored
                // before the message is shown.
                activity3.submitInFlight = false;
                activity3.dismissLoading();
                button.setEnabled(true);
                button.setText("Create Ticket");
                activity3.showMessage("Support request could not be submitted. Please try again.");
                return;
            case 22:
                ForgotActivity activity4 = (ForgotActivity) this.target;
                View editText = (EditText) this.arg;
                editText.requestFocus();
                InputMethodManager inputMethodManager2 = (InputMethodManager) activity4.getSystemService("input_method");
                if (inputMethodManager2 != null) {
                    inputMethodManager2.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
                // 250 ms later, branch 24 runs with the same activity and field and scrolls the
                // field's matching button into view.
                editText.postDelayed(new ActionRunnable(24, activity4, editText), 250L);
                return;
            case 23:
                ForgotActivity activity5 = (ForgotActivity) this.target;
                String enteredOtp = (String) this.arg;
                try {
                    // The OTP check reuses the activity's base payload and adds the stored
                    // otpRequestId; a response goes to ForgotResponseTask mode 3, and any
                    // exception goes to ForgotFlowTask mode 7.
                    JSONObject payload3 = activity5.buildBaseJson();
                    payload3.put("otp_request_id", activity5.otpRequestId);
                    payload3.put("otp", enteredOtp);
                    ApiResponse response2 = activity5.appHelper.post("auth/forgot_verify_otp.php", payload3, 15000);
                    activity5.runOnUiThread(new ForgotResponseTask(activity5, response2, 3));
                    return;
                } catch (Exception e) {
                    activity5.runOnUiThread(new ForgotFlowTask(activity5, 7));
                    return;
                }
            case 24:
                ForgotActivity activity6 = (ForgotActivity) this.target;
                View focus = (View) this.arg;
                View scroller = activity6.scrollView;
                if (scroller != null) {
                    // Each known input is swapped for its step's button, so the scroll target
                    // becomes the button; any other view is used as passed.
                    if (focus == activity6.phoneInput) {
                        focus = activity6.numberContinueButton;
                    } else if (focus == activity6.identityInput) {
                        focus = activity6.identityContinueButton;
                    } else if (focus == activity6.otpInput) {
                        focus = activity6.otpVerifyButton;
                    } else if (focus == activity6.newPasswordInput || focus == activity6.confirmPasswordInput) {
                        focus = activity6.passwordContinueButton;
                    } else if (focus == activity6.newPinInput || focus == activity6.confirmPinInput) {
                        focus = activity6.pinContinueButton;
                    }
                    int[] root = new int[2];
                    int[] fieldLocation = new int[2];
                    scroller.getLocationOnScreen(root);
                    focus.getLocationOnScreen(fieldLocation);
                    // top is the view's offset inside the scroll content: with scrollY 0, the
                    // scroller at screen y 100 and the view at y 1500, top is 1400.
                    int top = activity6.scrollView.getScrollY() + fieldLocation[1] - root[1];
                    int bottom = top + focus.getHeight();
                    int visibleHeight = activity6.scrollView.getHeight();
                    // 72 dp converted to pixels with rounding; at density 2.0 this is (int)(144 +
                    // 0.5) = 144.
                    int padding = (int) ((72 * activity6.getResources().getDisplayMetrics().density) + 0.5f);
                    // Continuing the example with height 120 and visibleHeight 1000, bottom is
                    // 1520 and the target is 1520 - 1000 + 144 = 664; smoothScrollTo takes an
                    // absolute offset, and clamping at 0 keeps short content from scrolling to a
                    // negative offset.
                    activity6.scrollView.smoothScrollTo(0, Math.max(0, (bottom - visibleHeight) + padding));
                    return;
                }
                return;
            case 25:
                ForgotActivity activity7 = (ForgotActivity) this.target;
                Exception error = (Exception) this.arg;
                activity7.dismissProgress();
                // ErrorMessages.messageFor gets the exception with context code 3 to build the
                // text shown.
                activity7.showError(ErrorMessages.messageFor(3, error));
                return;
            case 26:
                HistoryActivity activity8 = (HistoryActivity) this.target;
                View retryButton = (View) this.arg;
                // Clears pageReady and re-enables the retry control, so the user can try again.
                activity8.pageReady = false;
                retryButton.setEnabled(true);
                return;
            case 27:
                InfoActivity activity9 = (InfoActivity) this.target;
                View btn = (View) this.arg;
                // Clears policyChecked and re-enables the button, so it can be pressed again.
                activity9.policyChecked = false;
                btn.setEnabled(true);
                return;
            case 28:
                InfoActivity activity10 = (InfoActivity) this.target;
                ApiResponse appConfigResponse = (ApiResponse) this.arg;
                // loading is cleared first, so it is already reset on every path below, including
                // the early return.
                activity10.loading = false;
                // Responses that ApiErrorHandler claims are handed over whole, and the policy
                // buttons are then left unrefreshed.
                if (ApiErrorHandler.shouldHandle(appConfigResponse)) {
                    ApiErrorHandler.handle(activity10, activity10.sessionClient, appConfigResponse);
                    return;
                }
                if (appConfigResponse.success && appConfigResponse.data != null) {
                    JSONObject root = appConfigResponse.data;
                    JSONObject app = root.optJSONObject("app_config");
                    if (app == null) app = new JSONObject();
                    // Each URL is read from the app_config object first and, if that gives an
                    // empty string, from the top level of data; a missing app_config counts as an
                    // empty object.
                    activity10.privacyUrl = InfoActivity.sanitizeUrl(InfoActivity.firstNonEmptyValue(app, "privacy_policy_url", "privacy_url"));
                    activity10.termsUrl = InfoActivity.sanitizeUrl(InfoActivity.firstNonEmptyValue(app, "terms_conditions_url", "terms_url"));
                    if (activity10.privacyUrl.isEmpty()) {
                        activity10.privacyUrl = InfoActivity.sanitizeUrl(InfoActivity.firstNonEmptyValue(root, "privacy_policy_url", "privacy_url"));
                    }
                    if (activity10.termsUrl.isEmpty()) {
                        activity10.termsUrl = InfoActivity.sanitizeUrl(InfoActivity.firstNonEmptyValue(root, "terms_conditions_url", "terms_url"));
                    }
                    // These statics are shared by every InfoActivity instance, so later screens
                    // start with the URLs found here.
                    InfoActivity.initialPrivacyUrl = activity10.privacyUrl;
                    InfoActivity.initialTermsUrl = activity10.termsUrl;
                }
                // Runs after both a successful and an unsuccessful response, so the buttons
                // reflect whatever URLs are now set.
                activity10.refreshPolicyButtons();
                activity10.openPendingPolicy();
                return;
            case 29:
            // Catches every type without its own case, so the target must be a LoginActivity or
            // the cast fails.
            default:
                LoginActivity activity11 = (LoginActivity) this.target;
                View focus2 = (View) this.arg;
                View scroller2 = activity11.scrollView;
                if (scroller2 != null) {
                    if (focus2 == activity11.phoneInput) {
                        focus2 = activity11.phoneContinueButton;
                    } else if (focus2 == activity11.passwordInput) {
                        focus2 = activity11.passwordContinueButton;
                    } else if (focus2 == activity11.pinInput) {
                        focus2 = activity11.pinContinueButton;
                    } else if (focus2 == activity11.pinOnlyInput) {
                        focus2 = activity11.pinOnlyButton;
                    }
                    int[] root2 = new int[2];
                    int[] fieldLocation2 = new int[2];
                    scroller2.getLocationOnScreen(root2);
                    focus2.getLocationOnScreen(fieldLocation2);
                    int top2 = activity11.scrollView.getScrollY() + fieldLocation2[1] - root2[1];
                    int bottom2 = top2 + focus2.getHeight();
                    int visibleHeight2 = activity11.scrollView.getHeight();
                    // Same scroll calculation as branch 24, with 36 dp of padding; at density 2.0
                    // that is 72 px.
                    int padding2 = (int) ((36 * activity11.getResources().getDisplayMetrics().density) + 0.5f);
                    activity11.scrollView.smoothScrollTo(0, Math.max(0, (bottom2 - visibleHeight2) + padding2));
                    return;
                }
                return;
        }
    }
}
