package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Applies an ApiResponse to BundleActivity. The mode selects the step: 0 is the favorites load, 1
 * the purchase result, 2 the PIN check, 3 number validation, and any other value the preview.
 */
public final class BundleResultTask implements Runnable {
    public final int mode;
    public final BundleActivity activity;
    public final ApiResponse result;

    public BundleResultTask(BundleActivity bundleActivity, ApiResponse apiResponse, int i) {
        mode = i;
        activity = bundleActivity;
        result = apiResponse;
    }

    @Override
    public final void run() {
        // i is used only by the preview branch, where it holds the body height in pixels.
        int i = 0;
        ApiResponse response = result;
        BundleActivity activity = this.activity;
        switch (mode) {
            case 0:
                // The flag is cleared before the success check, so a failed load also releases it.
                activity.loadingFavorites = false;
                JSONObject optJSONObject = response.data;
                if (!response.success) {
                    return;
                }
                JSONArray optJSONArray = optJSONObject != null ? optJSONObject.optJSONArray("favorites") : null;
                // The import is skipped only when the server sends an empty favorites array while
                // local favorites exist. A missing array still goes to importFavorites, and so
                // does missing data, which then passes null.
                if (optJSONArray == null || optJSONArray.length() != 0 || activity.favorites.isEmpty()) {
                    activity.importFavorites(optJSONObject);
                    return;
                }
                return;
            case 1:
                String emptyText = "";
                activity.pendingPinPrompt = false;
                activity.dismissProgress();
                // Auth failures are checked before success, so they never reach the error-code
                // branches below.
                if (ApiErrorHandler.isAuthFailure(response)) {
                    activity.showPendingToast();
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else if (!response.success) {
                    String errorCode = response.errorCode;
                    // A response needing recovery keeps the verification state and only points the
                    // user to History. No PIN prompt is reopened.
                    if (FinancialRecoveryWorker.isRetryableFailure(response)) {
                        activity.screenState = 5;
                        activity.cancelHoldCallbacks();
                        DialogUi.showErrorDialog(activity, "Bundle status is being confirmed automatically. Please check History before trying again.");
                    } else {
                        activity.showPendingToast();
                        // Any of these four codes, matched in any case, sends the user back to
                        // verification. The preview token, preview, proof, fingerprint flag and
                        // typed PIN are all cleared.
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
                    // A disabled view does not pass touches to its OnTouchListener, so the hold
                    // cannot fire again from this screen.
                    activity.pendingRequestId = emptyText;
                    activity.cancelHoldCallbacks();
                    JSONObject optJSONObject2 = response.data;
                    if (optJSONObject2 == null) {
                        optJSONObject2 = new JSONObject();
                    }
                    View view = activity.holdButton;
                    if (view != null) {
                        view.setEnabled(false);
                    }
                    activity.loadFavorites();
                    activity.submitting = false;
                    // The returned bundle_number, defaulting to the current number, replaces
                    // mobileNumber only if it normalizes to a valid Bangladesh mobile number.
                    String normalizeNumber = BundleActivity.normalizeNumber(optJSONObject2.optString("bundle_number", activity.mobileNumber));
                    if (BundleActivity.isBangladeshMobile(normalizeNumber)) {
                        activity.mobileNumber = normalizeNumber;
                    }
                    Dialog dialog = new Dialog(activity);
                    // 1 is Window.FEATURE_NO_TITLE. The dialog is not cancelable, so back and
                    // outside touches do not close it.
                    dialog.requestWindowFeature(1);
                    dialog.setCancelable(false);
                    LinearLayout linearLayout = new LinearLayout(activity);
                    // 1 means VERTICAL orientation and CENTER_HORIZONTAL gravity.
                    linearLayout.setOrientation(1);
                    linearLayout.setGravity(1);
                    linearLayout.setPadding(activity.dp(22), activity.dp(22), activity.dp(22), activity.dp(22));
                    linearLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView createTextView = activity.createTextView(19, Color.parseColor("#32E686"), "Success", true);
                    createTextView.setGravity(17);
                    linearLayout.addView(createTextView, BundleActivity.bottomMarginParams(activity.dp(12)));
                    StringBuilder sb = new StringBuilder("Number: ");
                    sb.append(optJSONObject2.optString("bundle_number", emptyText));
                    sb.append("\nOperator: ");
                    sb.append(optJSONObject2.optString("operator_name", optJSONObject2.optString("operator", emptyText)));
                    sb.append("\nBundle: ");
                    sb.append(optJSONObject2.optString("bundle_name", emptyText));
                    sb.append("\nAmount: BDT ");
                    // Amount falls back from service_amount_bdt to amount, then to 0. Commission
                    // falls back from bundle_commission to user_commission, then to 0.
                    sb.append(BundleActivity.formatMoney(optJSONObject2.optDouble("service_amount_bdt", optJSONObject2.optDouble("amount", 0.0d))));
                    sb.append("\nCommission: BDT ");
                    sb.append(BundleActivity.formatMoney(optJSONObject2.optDouble("bundle_commission", optJSONObject2.optDouble("user_commission", 0.0d))));
                    sb.append("\nStatus: ");
                    // A non-blank display_status wins. Otherwise the raw status is upper-cased:
                    // blank or waiting states read "Pending", and any other value has underscores
                    // turned into spaces, e.g. "PARTIAL_REFUND" becomes "PARTIAL REFUND".
                    String trim = optJSONObject2.optString("display_status", emptyText).trim();
                    if (trim.isEmpty()) {
                        trim = optJSONObject2.optString("status", emptyText).trim().toUpperCase(Locale.US);
                        if (trim.isEmpty() || "PENDING".equals(trim) || "WAITING_ADMIN".equals(trim) || "WAITING_APPROVAL".equals(trim) || "ADMIN_PENDING".equals(trim)) {
                            trim = "Pending";
                        } else {
                            trim = trim.replace('_', ' ');
                        }
                    }
                    sb.append(trim);
                    sb.append("\nRequest ID: ");
                    sb.append(optJSONObject2.optString("request_id", "-"));
                    // -1 is opaque white.
                    TextView createTextView2 = activity.createTextView(14, -1, sb.toString(), false);
                    createTextView2.setGravity(17);
                    createTextView2.setLineSpacing(activity.dp(2), 1.0f);
                    linearLayout.addView(createTextView2, BundleActivity.bottomMarginParams(activity.dp(16)));
                    // This line starts hidden (8 is GONE) and is handed to the favorite button's
                    // listener. It is added to the layout even when that button is absent.
                    TextView createTextView3 = activity.createTextView(12, Color.parseColor("#C8D6EC"), emptyText, false);
                    createTextView3.setGravity(17);
                    createTextView3.setVisibility(8);
                    // The favorite action is offered only for a valid Bangladesh number that is
                    // not already a favorite.
                    if (BundleActivity.isBangladeshMobile(activity.mobileNumber) && !activity.isFavoriteNumber(activity.mobileNumber)) {
                        Button createSecondaryButton = activity.createSecondaryButton("Add Favorite Number");
                        createSecondaryButton.setOnClickListener(new ActionClickListener2(activity, dialog, createSecondaryButton, createTextView3));
                        linearLayout.addView(createSecondaryButton, BundleActivity.bottomMarginParams(activity.dp(10)));
                    }
                    linearLayout.addView(createTextView3, BundleActivity.bottomMarginParams(activity.dp(8)));
                    View createPrimaryButton = activity.createPrimaryButton("Done");
                    createPrimaryButton.setOnClickListener(new BundleDialogClickListener(activity, dialog, 0));
                    linearLayout.addView(createPrimaryButton, BundleActivity.bottomMarginParams(0));
                    dialog.setContentView(linearLayout);
                    activity.showStyledDialog(dialog);
                }
                return;
            case 2:
                int defaultState = BundleActivity.STATE_DEFAULT;
                activity.dismissProgress();
                Button button = activity.continueButton;
                if (button != null) {
                    // The button is re-enabled before the outcome is known, so every path below
                    // leaves it usable.
                    BundleActivity.setButtonEnabled(button, true);
                }
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else {
                    JSONObject optJSONObject3 = response.data;
                    if (!response.success) {
                        String errorCode3 = response.errorCode;
                        String errorMessage3 = response.message;
                        // Only WRONG_PIN and INVALID_PIN clear the typed PIN and refocus the
                        // field. Other failures keep the PIN.
                        if ("WRONG_PIN".equalsIgnoreCase(errorCode3) || "INVALID_PIN".equalsIgnoreCase(errorCode3)) {
                            activity.pinText = "";
                            TextView textView = activity.pinInput;
                            if (textView != null) {
                                textView.setText("");
                                activity.focusWithDelay(activity.pinInput);
                            }
                            DialogUi.showErrorDialog(activity, "Incorrect PIN. Please try again.");
                        } else if ("VALIDATION_ERROR".equalsIgnoreCase(errorCode3) && errorMessage3.toLowerCase(Locale.US).contains("pre_auth_token")) {
                            DialogUi.showErrorDialog(activity, "Verification session expired. Please verify again.");
                        } else {
                            // A blank server message is replaced, so the dialog never shows empty
                            // text.
                            if (errorMessage3.isEmpty()) {
                                errorMessage3 = "PIN could not be verified. Please try again.";
                            }
                            DialogUi.showErrorDialog(activity, errorMessage3);
                        }
                    } else if (optJSONObject3 == null || !"BUNDLE".equalsIgnoreCase(optJSONObject3.optString("purpose", "").trim()) || !optJSONObject3.optBoolean("pin_verified", false)) {
                        DialogUi.showErrorDialog(activity, "PIN could not be verified. Please try again.");
                    } else {
                        // This call must run before pinText is cleared below, because it is given
                        // the typed PIN.
                        BiometricTxnHelper.prepareBiometricKey(activity, activity.apiClient, activity.userSession, activity.pinText);
                        activity.pinVerified = true;
                        activity.fingerprintVerified = false;
                        // The trimmed pin_proof becomes previewReference, or blank if absent.
                        // Fingerprint verification is reset alongside it.
                        activity.previewReference = optJSONObject3.optString("pin_proof", "").trim();
                        activity.pinText = "";
                        TextView textView2 = activity.pinInput;
                        if (textView2 != null) {
                            textView2.setText("");
                        }
                        activity.startPreview();
                    }
                }
                return;
            case 3:
                activity.validating = false;
                activity.dismissProgress();
                // The button state follows canContinue for the current number, not a fixed value.
                BundleActivity.setButtonEnabled(activity.continueButton, activity.isValidNumber(activity.mobileNumber));
                if (ApiErrorHandler.isAuthFailure(response)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.userSession, response);
                } else if (!response.success) {
                    DialogUi.showErrorDialog(activity, BundleActivity.bundleErrorMessage(response));
                } else {
                    JSONObject optJSONObject4 = response.data;
                    if (optJSONObject4 == null) {
                        optJSONObject4 = new JSONObject();
                    }
                    // Missing data becomes an empty object, so previewJson is never null after
                    // success.
                    activity.previewJson = optJSONObject4;
                    activity.pendingRequestId = "";
                    // Each successful validation bumps sessionId and resets both verification
                    // flags before the PIN screen opens.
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
                    JSONObject optJSONObject5 = response.data;
                    if (optJSONObject5 == null) {
                        optJSONObject5 = new JSONObject();
                    }
                    activity.previewJson = optJSONObject5;
                    // The trimmed preview_token becomes pendingRequestId. A blank token aborts the
                    // preview, clears verification state and leaves the layout as it is.
                    String optString = activity.previewJson.optString("preview_token", "");
                    String currency = "";
                    activity.pendingRequestId = optString.trim();
                    if (activity.pendingRequestId.isEmpty()) {
                        activity.pinVerified = false;
                        activity.previewReference = "";
                        activity.fingerprintVerified = false;
                        DialogUi.showErrorDialog(activity, "Unable to prepare bundle preview. Please try again.");
                    } else {
                        activity.screenState = 5;
                        activity.hideKeyboard();
                        activity.cancelHoldCallbacks();
                        // The previous body is discarded, and a fresh scroll view and container
                        // are built each time a preview is shown.
                        activity.rootContainer.removeAllViews();
                        activity.bodyScroll = new ScrollView(activity);
                        activity.bodyScroll.setClipToPadding(false);
                        activity.bodyScroll.setFillViewport(true);
                        activity.bodyContainer = new LinearLayout(activity);
                        activity.bodyContainer.setOrientation(1);
                        activity.bodyScroll.addView(activity.bodyContainer, new FrameLayout.LayoutParams(-1, -2));
                        activity.rootContainer.addView(activity.bodyScroll, new LinearLayout.LayoutParams(-1, -1));
                        activity.updateBottomPadding();
                        activity.animateBodySwap();
                        LinearLayout createTileLayout = activity.createTileLayout();
                        createTileLayout.setBackgroundResource(R.drawable.bg_glass_card);
                        createTileLayout.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(18));
                        TextView createTextView4 = activity.createTextView(23, -1, "Bundle Preview", true);
                        createTextView4.setGravity(17);
                        createTileLayout.addView(createTextView4, BundleActivity.bottomMarginParams(activity.dp(14)));
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.setFillViewport(false);
                        scrollView.setClipToPadding(false);
                        scrollView.setPadding(0, 0, 0, activity.dp(8));
                        LinearLayout linearLayout2 = new LinearLayout(activity);
                        linearLayout2.setOrientation(1);
                        linearLayout2.addView(activity.createInfoTile("Operator", activity.optStringField("operator_name", activity.selectedOperator)), BundleActivity.bottomMarginParams(activity.dp(8)));
                        linearLayout2.addView(activity.createInfoTile("Mobile Number", activity.mobileNumber), BundleActivity.bottomMarginParams(activity.dp(8)));
                        BundleOffer bundleOffer = activity.selectedBundle;
                        linearLayout2.addView(activity.createInfoTile("Bundle", activity.optStringField("bundle_name", bundleOffer == null ? "" : bundleOffer.getTitle())), BundleActivity.bottomMarginParams(activity.dp(8)));
                        StringBuilder sb2 = new StringBuilder("BDT ");
                        // The inner price_amount lookup is the first argument of the
                        // service_amount_bdt lookup, the slot that holds 0.0 elsewhere here.
                        // Commission nests user_commission inside bundle_commission the same way.
                        sb2.append(BundleActivity.formatMoney(activity.optDoubleField(activity.optDoubleField(0.0d, "price_amount"), "service_amount_bdt")));
                        linearLayout2.addView(activity.createInfoTile("Amount", sb2.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        StringBuilder sb3 = new StringBuilder("BDT ");
                        sb3.append(BundleActivity.formatMoney(activity.optDoubleField(activity.optDoubleField(0.0d, "user_commission"), "bundle_commission")));
                        linearLayout2.addView(activity.createInfoTile("Commission", sb3.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        double optDoubleField = activity.optDoubleField(0.0d, "rate_used");
                        String optStringField = activity.optStringField("wallet_debit_currency", "BDT");
                        if (optStringField != null) {
                            currency = optStringField.trim().toUpperCase(Locale.US);
                        }
                        // The rate row appears only for an MYR or RM wallet with a positive
                        // rate_used. For example, a rate of 30 shows "RM 1 = " followed by
                        // formatMoney(30) and " BDT".
                        if (("MYR".equals(currency) || "RM".equals(currency)) && optDoubleField > 0.0d) {
                            StringBuilder sb4 = new StringBuilder("RM 1 = ");
                            sb4.append(BundleActivity.formatMoney(optDoubleField));
                            sb4.append(" BDT");
                            linearLayout2.addView(activity.createInfoTile("Rate", sb4.toString()), BundleActivity.bottomMarginParams(activity.dp(8)));
                        }
                        // These two rows get the currency as returned, not the trimmed,
                        // upper-cased copy used for the rate check.
                        linearLayout2.addView(activity.createInfoTile("Wallet Debit", BundleActivity.formatAmount(activity.optDoubleField(0.0d, "wallet_debit_amount"), optStringField)), BundleActivity.bottomMarginParams(activity.dp(8)));
                        linearLayout2.addView(activity.createInfoTile("Balance After", BundleActivity.formatAmount(activity.optDoubleField(0.0d, "balance_after"), optStringField)), BundleActivity.bottomMarginParams(0));
                        scrollView.addView(linearLayout2, new FrameLayout.LayoutParams(-1, -2));
                        // Height 0 with weight 1 gives the details the space left in the tile, so
                        // they scroll instead of pushing the hold control out.
                        createTileLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                        // holdButton now refers to this new view; the old one was dropped by
                        // removeAllViews.
                        HoldToConfirmView holdToConfirmView = new HoldToConfirmView(activity, activity);
                        activity.holdButton = holdToConfirmView;
                        holdToConfirmView.setOnTouchListener(new ActionTouchListener(1, activity));
                        LinearLayout linearLayout3 = new LinearLayout(activity);
                        linearLayout3.setOrientation(1);
                        linearLayout3.setPadding(0, activity.dp(12), 0, 0);
                        linearLayout3.addView(activity.holdButton, new LinearLayout.LayoutParams(-1, activity.dp(132)));
                        createTileLayout.addView(linearLayout3, new LinearLayout.LayoutParams(-1, -2));
                        ViewGroup viewGroup = activity.bodyContainer;
                        // Fill the visible body height; fall back to the screen height when layout has not measured yet.
                        View view2 = activity.bodyScroll;
                        if (view2 != null) {
                            // bodyScroll was created above and has not been laid out, so its
                            // height here is 0. The root container's height is used instead, minus
                            // the scroll's bottom padding.
                            i = (view2.getHeight() - activity.bodyScroll.getPaddingTop()) - activity.bodyScroll.getPaddingBottom();
                            if (i <= 0) {
                                View view3 = activity.rootContainer;
                                if (view3 != null) {
                                    i = (view3.getHeight() - activity.rootContainer.getPaddingTop()) - activity.rootContainer.getPaddingBottom();
                                    i -= activity.bodyScroll.getPaddingBottom();
                                }
                            }
                        } else {
                            View view4 = activity.rootContainer;
                            if (view4 != null) {
                                i = (view4.getHeight() - activity.rootContainer.getPaddingTop()) - activity.rootContainer.getPaddingBottom();
                            }
                        }
                        // Any height up to dp(360) counts as unmeasured, and the screen height
                        // less dp(250) is used; the tile is never shorter than dp(420). With dp
                        // scaling by 3 on a 2400 px screen: 2400 − 750 = 1650, and max(1260, 1650)
                        // = 1650.
                        if (i <= activity.dp(360)) {
                            i = activity.getResources().getDisplayMetrics().heightPixels - activity.dp(250);
                        }
                        viewGroup.addView(createTileLayout, new LinearLayout.LayoutParams(-1, Math.max(activity.dp(420), i)));
                    }
                }
                return;
        }
    }
}
