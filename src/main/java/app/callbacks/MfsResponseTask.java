package app.callbacks;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.FinancialRecoveryWorker;
import com.solriro.app.MfsActivity;
import com.solriro.app.R;

import app.analysis.StringUtils;
import app.api.ApiResponse;
import app.core.ApiErrorHandler;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Applies one MFS API response to the activity. action picks the step: 1 is the options load, 2 is
 * PIN verification, 3 is the amount check, 0 is the send, and any other value is handled as the
 * preview load.
 */
public final class MfsResponseTask implements Runnable {
    public final int action;
    public final MfsActivity activity;
    public final ApiResponse response;

    public MfsResponseTask(MfsActivity activity, ApiResponse response, int action) {
        this.action = action;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        int i = this.action;
        ApiResponse apiResponse = this.response;
        MfsActivity mfsActivity = this.activity;
        switch (i) {
            case 1:
                // Exchange rate and wallet currency loaded
                mfsActivity.loadingOptions = false;
                // loadingOptions is cleared before any early return, so no path leaves it set.
                mfsActivity.dismissDialog();
                // On an auth failure, the work is handed to ApiErrorHandler and nothing else in
                // the activity changes.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject jsonObject = apiResponse.data;
                if (apiResponse.success && jsonObject != null) {
                    double parseRate = MfsActivity.parseRate(jsonObject);
                    // Only a positive rate replaces the stored one. Zero or a negative value
                    // leaves both exchangeRate and rateAvailable as they were.
                    if (parseRate > 0.0d) {
                        mfsActivity.exchangeRate = parseRate;
                        mfsActivity.rateAvailable = true;
                    }
                    mfsActivity.setWalletCurrency(MfsActivity.extractWalletCurrency(jsonObject));
                }
                // This check runs even when the response failed. A currency and rate kept from an
                // earlier load can still move the user on to the amount step.
                if (mfsActivity.walletCurrency.isEmpty()) {
                    mfsActivity.showToast("Your account currency could not be loaded. Please try again.");
                    return;
                }
                if (!MfsActivity.hasUsableRate(mfsActivity.walletCurrency, mfsActivity.rateAvailable, mfsActivity.exchangeRate)) {
                    mfsActivity.showToast("Current exchange rate is unavailable. Please try again.");
                    return;
                } else {
                    mfsActivity.showAmountStep();
                    return;
                }
            default:
                // Preview loaded; moves on to the preview step
                int i2 = MfsActivity.DEFAULT_MODE;
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                // A failed response and a successful one without data are treated the same way.
                JSONObject jsonObject2 = apiResponse.success ? apiResponse.data : null;
                if (jsonObject2 == null) {
                    mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                    return;
                }
                // The preview is stored before the token check, so an empty token leaves preview
                // set while previewToken is empty.
                mfsActivity.preview = jsonObject2;
                mfsActivity.previewToken = jsonObject2.optString("preview_token", "").trim();
                if (mfsActivity.previewToken.isEmpty()) {
                    mfsActivity.showToast(mfsActivity.providerName + " preview could not be secured. Please try again.");
                    return;
                }
                // The text is blank when amount_rm is missing, zero or negative.
                mfsActivity.amountMyrText = mfsActivity.preview.optDouble("amount_rm", 0.0d) > 0.0d ? MfsActivity.formatRate(mfsActivity.preview.optDouble("amount_rm", 0.0d)) : "";
                // A missing exchange_rate falls back to the current rate. Only a positive value is
                // taken.
                double optDouble = mfsActivity.preview.optDouble("exchange_rate", mfsActivity.exchangeRate);
                if (optDouble > 0.0d) {
                    mfsActivity.exchangeRate = optDouble;
                    mfsActivity.rateAvailable = true;
                }
                mfsActivity.setWalletCurrency(mfsActivity.preview.optString("wallet_currency", mfsActivity.walletCurrency));
                mfsActivity.showPreviewStep();
                return;
            case 2:
                // PIN verification result
                int i3 = MfsActivity.DEFAULT_MODE;
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                // A null response counts as a failure here.
                if (apiResponse != null && apiResponse.success) {
                    BiometricTxnHelper.prepareBiometricKey(mfsActivity, mfsActivity.apiClient, mfsActivity.accountStore, mfsActivity.pin);
                    mfsActivity.pinVerified = true;
                    mfsActivity.biometricAuth = false;
                    JSONObject jsonObject3 = apiResponse.data;
                    // pinProof is empty when data or pin_proof is missing.
                    mfsActivity.pinProof = jsonObject3 != null ? jsonObject3.optString("pin_proof", "").trim() : "";
                    mfsActivity.resetScrollState();
                    return;
                }
                String str = apiResponse != null ? apiResponse.code : "";
                // Codes are matched case-insensitively, and both PIN codes get the same message.
                // Other failures show the server message, or a generic one when it is empty.
                if ("WRONG_PIN".equalsIgnoreCase(str) || "INVALID_PIN".equalsIgnoreCase(str)) {
                    mfsActivity.showToast("Incorrect PIN. Please try again.");
                } else {
                    mfsActivity.showToast((apiResponse == null || apiResponse.message.isEmpty()) ? "PIN could not be verified. Please try again." : apiResponse.message);
                }
                return;
            case 3:
                // Amount check result; moves on to the PIN step when it can be submitted
                mfsActivity.checkingBalance = false;
                // checkingBalance is cleared before any early return.
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject jsonObject4 = apiResponse.data;
                if (apiResponse.success && jsonObject4 != null) {
                    // can_submit defaults to true, so a response without it goes on to the PIN
                    // step.
                    if (jsonObject4.optBoolean("can_submit", true)) {
                        String trim = jsonObject4.optString("preview_token", "").trim();
                        // The token is checked before preview is touched, so a rejected response
                        // keeps the earlier preview.
                        if (trim.isEmpty()) {
                            mfsActivity.showToast(mfsActivity.providerName + " preview could not be secured. Please try again.");
                            return;
                        }
                        mfsActivity.preview = jsonObject4;
                        mfsActivity.previewToken = trim;
                        mfsActivity.amountMyrText = mfsActivity.preview.optDouble("amount_rm", 0.0d) > 0.0d ? MfsActivity.formatRate(mfsActivity.preview.optDouble("amount_rm", 0.0d)) : "";
                        double optDouble2 = mfsActivity.preview.optDouble("exchange_rate", mfsActivity.exchangeRate);
                        if (optDouble2 > 0.0d) {
                            mfsActivity.exchangeRate = optDouble2;
                            mfsActivity.rateAvailable = true;
                        }
                        mfsActivity.setWalletCurrency(mfsActivity.preview.optString("wallet_currency", mfsActivity.walletCurrency));
                        mfsActivity.showPinStep(true);
                        return;
                    }
                    String optString = jsonObject4.optString("validation_code", "");
                    String optString2 = jsonObject4.optString("validation_message", "");
                    // Locale.US keeps upper-casing independent of the device locale.
                    String upperCase = jsonObject4.optString("wallet_currency", mfsActivity.walletCurrency).trim().toUpperCase(Locale.US);
                    // The MYR wording appears only when the currency is exactly MYR. Any other
                    // value, including empty, gets the BDT wording.
                    String str2 = "INSUFFICIENT_BALANCE".equalsIgnoreCase(optString) ? "MYR".equals(upperCase) ? "Insufficient MYR balance." : "Insufficient BDT balance." : optString2.trim().isEmpty() ? "This amount cannot be submitted." : optString2;
                    mfsActivity.showToast(str2);
                    return;
                }
                mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                return;
            case 0:
                // Send result; shows the receipt dialog on success
                mfsActivity.sending = false;
                mfsActivity.dismissDialog();
                // An auth failure during send also cancels the hold and drops the preview before
                // handing off.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    mfsActivity.cancelHold();
                    mfsActivity.clearPendingReceipt();
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject jsonObject5 = apiResponse.data;
                if (apiResponse.success && jsonObject5 != null) {
                    mfsActivity.clearPendingReceipt();
                    Dialog dialog = new Dialog(mfsActivity);
                    // Back and outside taps cannot close the receipt. The Favorite and Done
                    // listeners receive the dialog.
                    dialog.setCancelable(false);
                    LinearLayout linearLayout = new LinearLayout(mfsActivity);
                    linearLayout.setOrientation(1);
                    linearLayout.setPadding(mfsActivity.dp(24), mfsActivity.dp(24), mfsActivity.dp(24), mfsActivity.dp(24));
                    linearLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView makeLabel = mfsActivity.makeLabel(20, -1, StringUtils.concat(new StringBuilder(), mfsActivity.providerName, " Request Submitted"), true);
                    makeLabel.setGravity(17);
                    linearLayout.addView(makeLabel, MfsActivity.paramsWithTopMargin(0));
                    mfsActivity.addDetailRow(linearLayout, "Provider", mfsActivity.providerName);
                    mfsActivity.addDetailRow(linearLayout, "Request ID", jsonObject5.optString("request_id", ""));
                    // The receiver and amount fall back to what the user entered when the response
                    // omits them.
                    mfsActivity.addDetailRow(linearLayout, "Number", jsonObject5.optString("receiver_number", mfsActivity.receiverNumber));
                    mfsActivity.addDetailRow(linearLayout, "Amount", MfsActivity.formatAmount(jsonObject5.optDouble("amount_bdt", mfsActivity.parseAmountInput()), "BDT"));
                    // The MYR row is added only for an MYR service with a positive amount_rm.
                    if (MfsActivity.isMyrService(jsonObject5) && jsonObject5.optDouble("amount_rm", 0.0d) > 0.0d) {
                        mfsActivity.addDetailRow(linearLayout, "MYR Amount", MfsActivity.formatAmount(jsonObject5.optDouble("amount_rm", MfsActivity.parseAmount(mfsActivity.amountMyrText)), "MYR"));
                    }
                    mfsActivity.addDetailRow(linearLayout, "Fee", MfsActivity.formatFee(jsonObject5));
                    mfsActivity.addDetailRow(linearLayout, "Total Pay", MfsActivity.formatTotalPay(jsonObject5));
                    // If the response has a reference key, its truncated value is used, and an
                    // empty one hides the row. Otherwise the user's own reference is shown.
                    String truncateReference = jsonObject5.has("reference") ? MfsActivity.truncateReference(jsonObject5.optString("reference", "")) : mfsActivity.reference.trim();
                    if (!truncateReference.isEmpty()) {
                        mfsActivity.addDetailRow(linearLayout, "Reference", truncateReference);
                    }
                    // Status labels: a missing status, PENDING or WAITING_ADMIN show Pending.
                    // SUCCESSFUL or SUCCESS show Successful. FAILED and PROCESSING map to their
                    // own labels. Any other non-blank value is shown trimmed as received.
                    String optString3 = jsonObject5.optString("status", "PENDING");
                    String upperCase2 = optString3 == null ? "" : optString3.trim().toUpperCase(Locale.US);
                    String str3 = "Pending";
                    if (!upperCase2.equals("WAITING_ADMIN") && !upperCase2.equals("PENDING")) {
                        if (!upperCase2.equals("SUCCESSFUL") && !upperCase2.equals("SUCCESS")) {
                            if (upperCase2.equals("FAILED")) {
                                str3 = "Failed";
                            } else if (upperCase2.equals("PROCESSING")) {
                                str3 = "Processing";
                            } else if (optString3 != null && !optString3.trim().isEmpty()) {
                                str3 = optString3.trim();
                            }
                        } else {
                            str3 = "Successful";
                        }
                    }
                    mfsActivity.addDetailRow(linearLayout, "Status", str3);
                    // receipt_url is preferred. tracking_url is tried only when the validated
                    // receipt_url comes back empty.
                    String validateUrl = ApiUrlValidator.validateUrl(jsonObject5.optString("receipt_url", ""));
                    if (validateUrl.isEmpty()) {
                        validateUrl = ApiUrlValidator.validateUrl(jsonObject5.optString("tracking_url", ""));
                    }
                    TextView makeMutedLabel = mfsActivity.makeMutedLabel("This is your tracking link. You can open it or copy it for later.");
                    makeMutedLabel.setGravity(17);
                    makeMutedLabel.setPadding(mfsActivity.dp(10), mfsActivity.dp(10), mfsActivity.dp(10), 0);
                    linearLayout.addView(makeMutedLabel, MfsActivity.paramsWithTopMargin(mfsActivity.dp(8)));
                    LinearLayout linearLayout2 = new LinearLayout(mfsActivity);
                    linearLayout2.setOrientation(0);
                    linearLayout2.setGravity(17);
                    linearLayout.addView(linearLayout2, MfsActivity.paramsWithTopMargin(mfsActivity.dp(16)));
                    View smallButton = mfsActivity.smallButton("Open", true);
                    smallButton.setOnClickListener(new ShareLinkClickListener(mfsActivity, validateUrl, 0));
                    // Width 0 with weight 1 makes the four buttons share the row equally. Each
                    // button after the first gets a 5dp start margin.
                    linearLayout2.addView(smallButton, new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f));
                    View smallButton2 = mfsActivity.smallButton("Copy", false);
                    smallButton2.setOnClickListener(new ShareLinkClickListener(mfsActivity, validateUrl, 1));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    layoutParams.setMarginStart(mfsActivity.dp(5));
                    linearLayout2.addView(smallButton2, layoutParams);
                    View smallButton3 = mfsActivity.smallButton("Favorite", true);
                    smallButton3.setOnClickListener(new AddFavoriteNumberClickListener(mfsActivity, dialog, 0));
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    layoutParams2.setMarginStart(mfsActivity.dp(5));
                    linearLayout2.addView(smallButton3, layoutParams2);
                    View smallButton4 = mfsActivity.smallButton("Done", false);
                    smallButton4.setOnClickListener(new AddFavoriteNumberClickListener(mfsActivity, dialog, 1));
                    LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    layoutParams3.setMarginStart(mfsActivity.dp(5));
                    linearLayout2.addView(smallButton4, layoutParams3);
                    dialog.setContentView(linearLayout);
                    dialog.show();
                    // Sizing is applied after show(). Width is 90% of the screen, capped at 430dp.
                    // For example, a 1080px screen at density 3 gives min(972, 1290) = 972px.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        WindowManager.LayoutParams layoutParams4 = new WindowManager.LayoutParams();
                        layoutParams4.copyFrom(window.getAttributes());
                        layoutParams4.width = Math.min((int) (mfsActivity.getResources().getDisplayMetrics().widthPixels * 0.9f), mfsActivity.dp(430));
                        layoutParams4.height = -2;
                        window.setAttributes(layoutParams4);
                        return;
                    }
                    return;
                }
                // On a failed send, the hold is cancelled before anything else.
                mfsActivity.cancelHold();
                if (FinancialRecoveryWorker.isRetryableFailure(apiResponse)) {
                    // resultReady lets the delayed status check be scheduled once. A repeat, or a
                    // missing submitResult, only shows the History notice. On this path the
                    // preview is kept.
                    if (mfsActivity.resultReady || mfsActivity.submitResult == null) {
                        mfsActivity.showToast("Send money status is being confirmed automatically. Please check History before trying again.");
                        return;
                    } else {
                        mfsActivity.resultReady = true;
                        mfsActivity.mainHandler.postDelayed(new MfsActionTask(mfsActivity, 8), 900L);
                        return;
                    }
                }
                mfsActivity.clearPendingReceipt();
                // PIN_REQUIRED wipes all PIN state and returns to the PIN step. Other errors clear
                // the preview and show a message.
                if (!"PIN_REQUIRED".equalsIgnoreCase(apiResponse.code)) {
                    mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                    return;
                }
                String str4 = apiResponse.message;
                mfsActivity.pin = "";
                mfsActivity.pinVerified = false;
                mfsActivity.pinProof = "";
                mfsActivity.biometricAuth = false;
                mfsActivity.showPinStep(false);
                mfsActivity.showToast((str4 == null || str4.trim().isEmpty()) ? "Please enter your PIN again to confirm this request." : str4);
                return;
        }
    }
}
