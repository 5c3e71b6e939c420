/*
 * Applies the result of one bundle-purchase API call to BundleActivity, with mode naming the call
 * it came from: 0 a favorites load, 1 the final submit, 2 a PIN check, 3 number validation, and
 * anything else the preview request. The branches move the activity through a set order:
 * validation opens PIN entry, a verified PIN starts the preview, the preview builds the
 * hold-to-confirm screen, and the submit either shows a success dialog or rolls the verification
 * state back. All but the favorites branch send auth failures to ApiErrorHandler before looking at
 * success.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solriro.app.BundleActivity;
import com.solriro.app.FinancialRecoveryWorker;
import com.solriro.app.R;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;
import touch.ActionTouchListener;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BundleResultTask implements Runnable {
    /**
     * Fixed at construction; it selects which API result run interprets.
     */
    public final int mode;
    public final BundleActivity activity;
    public final ApiResponse result;

    public BundleResultTask(BundleActivity bundleActivity, ApiResponse apiResponse, int mode) {
        this.mode = mode;
        activity = bundleActivity;
        result = apiResponse;
    }

    @Override
    public final void run() {
        // bodyHeight is used only by the preview branch, where it holds the body height in pixels.
        int bodyHeight = 0;
        ApiResponse response = result;
        BundleActivity activity = this.activity;
        switch (mode) {
            case 0:
                // The loading flag is cleared on every outcome, including failure.
                activity.loadingFavorites = false;
                JSONObject favoritesData = response.data;
                if (!response.success) {
                    return;
                }
                JSONArray serverFavorites = favoritesData != null ? favoritesData.optJSONArray("favorites") : null;
                // Server favorites are imported unless the server sent an empty array while the
                // local list has entries, so an empty reply does not wipe local favorites.
                // Example: a missing array or a non-empty one is imported, while an empty array
                // with three local favorites is skipped.
                if (serverFavorites == null || serverFavorites.length() != 0 || activity.favorites.isEmpty()) {
                    activity.importFavorites(favoritesData);
                    return;
                }
                return;
            case 1:
                String emptyText = "";
                // The pending PIN prompt and the progress indicator are cleared first, whatever
                // the outcome.
                activity.pendingPinPrompt = false;
                activity.dismissProgress();
                if (ApiErrorHandler.isAuthFailure(response)) {
                    activity.showPendingToast();
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else if (!response.success) {
                    String errorCode = response.errorCode;
                    // A retryable failure leaves the verification state untouched, sets screen
                    // state 5 and shows the automatic-confirmation notice.
                    if (FinancialRecoveryWorker.isRetryableFailure(response)) {
                        activity.screenState = 5;
                        activity.cancelHoldCallbacks();
                        DialogUi.showErrorDialog(activity, "Bundle status is being confirmed automatically. Please check History before trying again.");
                    } else {
                        activity.showPendingToast();
                        // Any of these four PIN codes, compared ignoring case, resets the whole
                        // verification and returns to screen state 4 with PIN entry reopened. The
                        // reset covers the request id, preview, PIN and fingerprint flags, proof
                        // and typed PIN.
                        if ("WRONG_PIN".equalsIgnoreCase(errorCode) || "INVALID_PIN".equalsIgnoreCase(errorCode) || "PIN_INVALID".equalsIgnoreCase(errorCode) || "PIN_REQUIRED".equalsIgnoreCase(errorCode)) {
                            activity.screenState = 4;
                            activity.cancelHoldCallbacks();
                            activity.pendingRequestId = "";
                            activity.previewJson = null;
                            activity.pinVerified = false;
                            activity.previewReference = emptyText;
                            activity.fingerprintVerified = false;
                            activity.pinText = emptyText;
                            activity.showPinVerification(false);
                            DialogUi.showErrorDialog(activity, "Verification session expired. Please verify again.");
                        } else if (errorCode == null || !errorCode.toUpperCase(Locale.US).contains("PREVIEW")) {
                            activity.screenState = 5;
                            activity.cancelHoldCallbacks();
                            DialogUi.showErrorDialog(activity, BundleActivity.bundleErrorMessage(response));
                        } else {
                            // Same reset as the PIN branch, except that pinText is not cleared
                            // here.
                            activity.screenState = 4;
                            activity.cancelHoldCallbacks();
                            activity.pendingRequestId = emptyText;
                            activity.previewJson = null;
                            activity.pinVerified = false;
                            activity.previewReference = emptyText;
                            activity.fingerprintVerified = false;
                            activity.showPinVerification(false);
                            DialogUi.showErrorDialog(activity, "Verification session expired. Please verify again.");
                        }
                    }
                } else {
                    activity.showPendingToast();
                    // On success, the request id is cleared and the hold button is disabled, so
                    // that button no longer accepts a confirm for this purchase.
                    activity.pendingRequestId = emptyText;
                    activity.cancelHoldCallbacks();
                    JSONObject data = response.data;
                    if (data == null) {
                        data = new JSONObject();
                    }
                    View holdButton = activity.holdButton;
                    if (holdButton != null) {
                        holdButton.setEnabled(false);
                    }
                    activity.loadFavorites();
                    activity.submitting = false;
                    // The reported bundle_number, falling back to the current number, is
                    // normalized. It is adopted only if it passes the Bangladesh-mobile check, so
                    // a malformed server value leaves mobileNumber unchanged.
                    String normalizedNumber = BundleActivity.normalizeNumber(data.optString("bundle_number", activity.mobileNumber));
                    if (BundleActivity.isBangladeshMobile(normalizedNumber)) {
                        activity.mobileNumber = normalizedNumber;
                    }
                    Dialog dialog = new Dialog(activity);
                    // The dialog is not cancelable, so back and outside touches do not close it.
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(false);
                    LinearLayout dialogLayout = new LinearLayout(activity);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    dialogLayout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                    dialogLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView titleView = activity.createTextView(19, Color.parseColor("#32E686"), "Success", true);
                    titleView.setGravity(Gravity.CENTER);
                    dialogLayout.addView(titleView, BundleActivity.bottomMarginParams(activity.dp(12)));
                    // Each field falls back to a second key and then a default: operator_name then
                    // operator, service_amount_bdt then amount then 0, and bundle_commission then
                    // user_commission then 0.
                    StringBuilder details = new StringBuilder("Number: ");
                    details.append(data.optString("bundle_number", emptyText));
                    details.append("\nOperator: ");
                    details.append(data.optString("operator_name", data.optString("operator", emptyText)));
                    details.append("\nBundle: ");
                    details.append(data.optString("bundle_name", emptyText));
                    details.append("\nAmount: BDT ");
                    details.append(BundleActivity.formatMoney(data.optDouble("service_amount_bdt", data.optDouble("amount", 0.0d))));
                    details.append("\nCommission: BDT ");
                    details.append(BundleActivity.formatMoney(data.optDouble("bundle_commission", data.optDouble("user_commission", 0.0d))));
                    details.append("\nStatus: ");
                    // display_status is shown as sent, and only when it is blank is the raw status
                    // normalized. Example: waiting_admin becomes WAITING_ADMIN and shows Pending,
                    // while partial_refund shows PARTIAL REFUND.
                    String status = data.optString("display_status", emptyText).trim();
                    if (status.isEmpty()) {
                        status = data.optString("status", emptyText).trim().toUpperCase(Locale.US);
                        if (status.isEmpty() || "PENDING".equals(status) || "WAITING_ADMIN".equals(status) || "WAITING_APPROVAL".equals(status) || "ADMIN_PENDING".equals(status)) {
                            status = "Pending";
                        } else {
                            status = status.replace('_', ' ');
                        }
                    }
                    details.append(status);
                    details.append("\nRequest ID: ");
                    details.append(data.optString("request_id", "-"));
                    TextView detailsView = activity.createTextView(14, -1, details.toString(), false);
                    detailsView.setGravity(Gravity.CENTER);
                    detailsView.setLineSpacing(activity.dp(2), 1.0f);
                    dialogLayout.addView(detailsView, BundleActivity.bottomMarginParams(activity.dp(16)));
                    // This line starts hidden and is handed to the favorite button's
                    // listener. It is added to the layout even when that button is absent.
                    TextView favoriteStatusView = activity.createTextView(12, Color.parseColor("#C8D6EC"), emptyText, false);
                    favoriteStatusView.setGravity(Gravity.CENTER);
                    favoriteStatusView.setVisibility(View.GONE);
                    // The add-favorite button is offered only for a valid Bangladesh mobile number
                    // that is not already saved as a favorite.
                    if (BundleActivity.isBangladeshMobile(activity.mobileNumber) && !activity.isFavoriteNumber(activity.mobileNumber)) {
                        Button favoriteButton = activity.createSecondaryButton("Add Favorite Number");
                        favoriteButton.setOnClickListener(new ActionClickListener2(activity, dialog, favoriteButton, favoriteStatusView));
                        dialogLayout.addView(favoriteButton, BundleActivity.bottomMarginParams(activity.dp(10)));
                    }
                    dialogLayout.addView(favoriteStatusView, BundleActivity.bottomMarginParams(activity.dp(8)));
                    View doneButton = activity.createPrimaryButton("Done");
                    // Done is wired to BundleDialogClickListener mode 0, which receives the dialog
                    // so it can act on it.
                    doneButton.setOnClickListener(new BundleDialogClickListener(activity, dialog, 0));
                    dialogLayout.addView(doneButton, BundleActivity.bottomMarginParams(0));
                    dialog.setContentView(dialogLayout);
                    activity.showStyledDialog(dialog);
                }
                return;
            case 2:
                activity.dismissProgress();
                // The continue button is re-enabled before any outcome is handled, so the user can
                // act again whether the check passed or failed.
                Button button = activity.continueButton;
                if (button != null) {
                    BundleActivity.setButtonEnabled(button, true);
                }
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else {
                    JSONObject data = response.data;
                    if (!response.success) {
                        String errorCode = response.errorCode;
                        String errorMessage = response.message;
                        // A wrong PIN clears both the stored and the typed PIN and refocuses the
                        // field. Only WRONG_PIN and INVALID_PIN count here, unlike the four codes
                        // in the submit branch.
                        if ("WRONG_PIN".equalsIgnoreCase(errorCode) || "INVALID_PIN".equalsIgnoreCase(errorCode)) {
                            activity.pinText = "";
                            TextView pinInput = activity.pinInput;
                            if (pinInput != null) {
                                pinInput.setText("");
                                activity.focusWithDelay(activity.pinInput);
                            }
                            DialogUi.showErrorDialog(activity, "Incorrect PIN. Please try again.");
                        } else if ("VALIDATION_ERROR".equalsIgnoreCase(errorCode) && errorMessage.toLowerCase(Locale.US).contains("pre_auth_token")) {
                            DialogUi.showErrorDialog(activity, "Verification session expired. Please verify again.");
                        } else {
                            if (errorMessage.isEmpty()) {
                                errorMessage = "PIN could not be verified. Please try again.";
                            }
                            DialogUi.showErrorDialog(activity, errorMessage);
                        }
                    } else if (data == null || !"BUNDLE".equalsIgnoreCase(data.optString("purpose", "").trim()) || !data.optBoolean("pin_verified", false)) {
                        DialogUi.showErrorDialog(activity, "PIN could not be verified. Please try again.");
                    } else {
                        // The biometric key is prepared while pinText still holds the PIN. pinText
                        // is cleared a few lines below, so this call must stay before that.
                        BiometricTxnHelper.prepareBiometricKey(activity, activity.apiClient, activity.userSession, activity.pinText);
                        activity.pinVerified = true;
                        activity.fingerprintVerified = false;
                        // The trimmed pin_proof is stored as previewReference, and
                        // fingerprintVerified is reset alongside it.
                        activity.previewReference = data.optString("pin_proof", "").trim();
                        activity.pinText = "";
                        TextView pinInput = activity.pinInput;
                        if (pinInput != null) {
                            pinInput.setText("");
                        }
                        activity.startPreview();
                    }
                }
                return;
            case 3:
                activity.validating = false;
                activity.dismissProgress();
                // The continue button's state is recomputed from the current number rather than
                // simply re-enabled.
                BundleActivity.setButtonEnabled(activity.continueButton, activity.isValidNumber(activity.mobileNumber));
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else if (!response.success) {
                    DialogUi.showErrorDialog(activity, BundleActivity.bundleErrorMessage(response));
                } else {
                    JSONObject data = response.data;
                    if (data == null) {
                        data = new JSONObject();
                    }
                    // A successful validation stores the data as previewJson, drops any earlier
                    // preview token, increments sessionId and clears the verification flags before
                    // PIN entry opens with true.
                    activity.previewJson = data;
                    activity.pendingRequestId = "";
                    activity.sessionId++;
                    activity.verificationActive = false;
                    activity.fingerprintLaunched = false;
                    activity.showPinVerification(true);
                }
                return;
            default:
                activity.validating = false;
                activity.dismissProgress();
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else if (!response.success) {
                    DialogUi.showErrorDialog(activity, BundleActivity.bundleErrorMessage(response));
                } else {
                    JSONObject data = response.data;
                    if (data == null) {
                        data = new JSONObject();
                    }
                    activity.previewJson = data;
                    // The trimmed preview token becomes pendingRequestId. An empty token resets
                    // verification and shows an error instead of building the preview screen.
                    String previewToken = activity.previewJson.optString("preview_token", "");
                    String currency = "";
                    activity.pendingRequestId = previewToken.trim();
                    if (activity.pendingRequestId.isEmpty()) {
                        activity.pinVerified = false;
                        activity.previewReference = "";
                        activity.fingerprintVerified = false;
                        DialogUi.showErrorDialog(activity, "Unable to prepare bundle preview. Please try again.");
                    } else {
                        // The body is rebuilt from scratch: root children are removed, and a new
                        // scroll view and container replace bodyScroll and bodyContainer on the
                        // activity.
                        activity.screenState = 5;
                        activity.hideKeyboard();
                        activity.cancelHoldCallbacks();
                        activity.rootContainer.removeAllViews();
                        activity.bodyScroll = new ScrollView(activity);
                        activity.bodyScroll.setClipToPadding(false);
                        activity.bodyScroll.setFillViewport(true);
                        activity.bodyContainer = new LinearLayout(activity);
                        activity.bodyContainer.setOrientation(LinearLayout.VERTICAL);
                        activity.bodyScroll.addView(activity.bodyContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        activity.rootContainer.addView(activity.bodyScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                        activity.updateBottomPadding();
                        activity.animateBodySwap();
                        LinearLayout tile = activity.createTileLayout();
                        tile.setBackgroundResource(R.drawable.bg_glass_card);
                        tile.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(18));
                        TextView titleView = activity.createTextView(23, -1, "Bundle Preview", true);
                        titleView.setGravity(Gravity.CENTER);
                        tile.addView(titleView, BundleActivity.bottomMarginParams(activity.dp(14)));
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.setFillViewport(false);
                        scrollView.setClipToPadding(false);
                        scrollView.setPadding(0, 0, 0, activity.dp(8));
                        LinearLayout detailsList = new LinearLayout(activity);
                        detailsList.setOrientation(LinearLayout.VERTICAL);
                        // Labels fall back to the selected operator and to the selected bundle's
                        // title, or to an empty string when no bundle is selected.
                        detailsList.addView(activity.createInfoTile("Operator", activity.optStringField("operator_name", activity.selectedOperator)), BundleActivity.bottomMarginParams(activity.dp(8)));
                        detailsList.addView(activity.createInfoTile("Mobile Number", activity.mobileNumber), BundleActivity.bottomMarginParams(activity.dp(8)));
                        BundleOffer bundleOffer = activity.selectedBundle;
                        detailsList.addView(activity.createInfoTile("Bundle", activity.optStringField("bundle_name", bundleOffer == null ? "" : bundleOffer.getTitle())), BundleActivity.bottomMarginParams(activity.dp(8)));
                        StringBuilder amountText = new StringBuilder("BDT ");
                        // The price_amount lookup is nested in the position that holds the 0.0
                        // default in the plain calls. So service_amount_bdt is shown, with
                        // price_amount and then 0 behind it; commission below works the same way.
                        amountText.append(BundleActivity.formatMoney(activity.optDoubleField(activity.optDoubleField(0.0d, "price_amount"), "service_amount_bdt")));
                        detailsList.addView(activity.createInfoTile("Amount", amountText.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        StringBuilder commissionText = new StringBuilder("BDT ");
                        commissionText.append(BundleActivity.formatMoney(activity.optDoubleField(activity.optDoubleField(0.0d, "user_commission"), "bundle_commission")));
                        detailsList.addView(activity.createInfoTile("Commission", commissionText.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        double rate = activity.optDoubleField(0.0d, "rate_used");
                        // The debit currency defaults to BDT. It is trimmed and upper-cased only
                        // for the comparison, while the raw value is passed on to formatAmount.
                        String debitCurrency = activity.optStringField("wallet_debit_currency", "BDT");
                        if (debitCurrency != null) {
                            currency = debitCurrency.trim().toUpperCase(Locale.US);
                        }
                        // A rate row appears only for a MYR or RM debit with a positive rate_used.
                        // A rate of 27.5 reads RM 1 =, then 27.5 as formatted by formatMoney, then
                        // BDT.
                        if (("MYR".equals(currency) || "RM".equals(currency)) && rate > 0.0d) {
                            StringBuilder rateText = new StringBuilder("RM 1 = ");
                            rateText.append(BundleActivity.formatMoney(rate));
                            rateText.append(" BDT");
                            detailsList.addView(activity.createInfoTile("Rate", rateText.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        }
                        detailsList.addView(activity.createInfoTile("Wallet Debit", BundleActivity.formatAmount(activity.optDoubleField(0.0d, "wallet_debit_amount"), debitCurrency)), BundleActivity.bottomMarginParams(activity.dp(8)));
                        detailsList.addView(activity.createInfoTile("Balance After", BundleActivity.formatAmount(activity.optDoubleField(0.0d, "balance_after"), debitCurrency)), BundleActivity.bottomMarginParams(0));
                        scrollView.addView(detailsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        tile.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                        // The hold view becomes the activity's holdButton, the same field the
                        // submit branch disables on success. Its touches go to ActionTouchListener
                        // mode 1.
                        HoldToConfirmView holdToConfirmView = new HoldToConfirmView(activity, activity);
                        activity.holdButton = holdToConfirmView;
                        holdToConfirmView.setOnTouchListener(new ActionTouchListener(1, activity));
                        LinearLayout holdContainer = new LinearLayout(activity);
                        holdContainer.setOrientation(LinearLayout.VERTICAL);
                        holdContainer.setPadding(0, activity.dp(12), 0, 0);
                        // The hold area's height is fixed at dp(132), while the details scroll
                        // above it takes the rest of the tile through weight 1.
                        holdContainer.addView(activity.holdButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(132)));
                        tile.addView(holdContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        ViewGroup bodyContainer = activity.bodyContainer;
                        // Fill the visible body height; fall back to the screen height when layout has not measured yet.
                        View bodyScroll = activity.bodyScroll;
                        if (bodyScroll != null) {
                            // bodyScroll was created in this branch and has not been laid out yet,
                            // so getHeight returns 0 and the root container's height is tried
                            // next.
                            bodyHeight = (bodyScroll.getHeight() - activity.bodyScroll.getPaddingTop()) - activity.bodyScroll.getPaddingBottom();
                            if (bodyHeight <= 0) {
                                View rootContainer = activity.rootContainer;
                                if (rootContainer != null) {
                                    bodyHeight = (rootContainer.getHeight() - activity.rootContainer.getPaddingTop()) - activity.rootContainer.getPaddingBottom();
                                    bodyHeight -= activity.bodyScroll.getPaddingBottom();
                                }
                            }
                        } else {
                            View rootContainer = activity.rootContainer;
                            if (rootContainer != null) {
                                bodyHeight = (rootContainer.getHeight() - activity.rootContainer.getPaddingTop()) - activity.rootContainer.getPaddingBottom();
                            }
                        }
                        // A height at or below dp(360) is treated as unusable and replaced by the
                        // screen height minus dp(250). With dp(250)=500 px on a 2000 px screen,
                        // that gives 1500.
                        if (bodyHeight <= activity.dp(360)) {
                            bodyHeight = activity.getResources().getDisplayMetrics().heightPixels - activity.dp(250);
                        }
                        // The tile is never shorter than dp(420). Continuing the example with
                        // dp(420)=840 px, max(840, 1500) gives 1500 px.
                        bodyContainer.addView(tile, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(activity.dp(420), bodyHeight)));
                    }
                }
                return;
        }
    }
}
