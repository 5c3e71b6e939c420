/*
 * Applies one server response to the MfsActivity transfer flow, and the action code decides how: 1
 * loads the rate and wallet currency, 3 checks an amount, 2 verifies the PIN, 0 handles the send
 * result, and any other code handles a preview. Each branch clears its own busy flag if it has one
 * and calls dismissDialog. It then checks ApiErrorHandler.isAuthFailure; on a hit it hands the
 * response to handleAuthFailure and stops. Successful branches copy response data into public
 * activity fields such as exchangeRate, preview, previewToken and pinProof, then open the next
 * step. Failures end in a toast, and a successful send builds the receipt dialog.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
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

public final class MfsResponseTask implements Runnable {
    /**
     * Picks the branch in run. Every value other than 0 to 3 falls to the default preview branch,
     * which ends in return, so its position before cases 2, 3 and 0 changes nothing.
     */
    public final int action;
    public final MfsActivity activity;
    /**
     * Every branch except the PIN branch reads this response's fields directly, so those branches
     * need a non-null response.
     */
    public final ApiResponse response;

    public MfsResponseTask(MfsActivity activity, ApiResponse response, int action) {
        this.action = action;
        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        ApiResponse apiResponse = this.response;
        MfsActivity mfsActivity = this.activity;
        switch (this.action) {
            case 1:
                // Exchange rate and wallet currency loaded
                mfsActivity.loadingOptions = false;
                mfsActivity.dismissDialog();
                // Checked before any data is read, so an auth failure never changes the rate or
                // the currency.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject optionsData = apiResponse.data;
                if (apiResponse.success && optionsData != null) {
                    double rate = MfsActivity.parseRate(optionsData);
                    // A non-positive rate leaves exchangeRate and rateAvailable as they were, so a
                    // rate loaded earlier survives a bad value.
                    if (rate > 0.0d) {
                        mfsActivity.exchangeRate = rate;
                        mfsActivity.rateAvailable = true;
                    }
                    // Runs for every successful response with data, even when the rate above was
                    // rejected.
                    mfsActivity.setWalletCurrency(MfsActivity.extractWalletCurrency(optionsData));
                }
                // Tests the activity field rather than this response, so a currency set by an
                // earlier load still lets a failed load go on to the rate check.
                if (mfsActivity.walletCurrency.isEmpty()) {
                    mfsActivity.showToast("Your account currency could not be loaded. Please try again.");
                    return;
                }
                // The amount step opens only when hasUsableRate accepts the currency, flag and
                // rate together; otherwise the user stays on the current step and sees a toast.
                if (!MfsActivity.hasUsableRate(mfsActivity.walletCurrency, mfsActivity.rateAvailable, mfsActivity.exchangeRate)) {
                    mfsActivity.showToast("Current exchange rate is unavailable. Please try again.");
                    return;
                } else {
                    mfsActivity.showAmountStep();
                    return;
                }
            default:
                // Preview loaded; moves on to the preview step
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                // A failed response is treated as having no data, so both cases show the
                // activity's errorMessage for the response.
                JSONObject previewData = apiResponse.success ? apiResponse.data : null;
                if (previewData == null) {
                    mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                    return;
                }
                // The preview is stored before the token check, so a response without a token
                // still replaces the preview even though the flow does not advance.
                mfsActivity.preview = previewData;
                mfsActivity.previewToken = previewData.optString("preview_token", "").trim();
                // The token is trimmed first, so a token of only whitespace counts as missing and
                // stops the flow.
                if (mfsActivity.previewToken.isEmpty()) {
                    mfsActivity.showToast(mfsActivity.providerName + " preview could not be secured. Please try again.");
                    return;
                }
                // amount_rm becomes display text only when it is positive. A missing key or 0
                // gives an empty string; 12.5 gives formatRate(12.5).
                mfsActivity.amountMyrText = mfsActivity.preview.optDouble("amount_rm", 0.0d) > 0.0d ? MfsActivity.formatRate(mfsActivity.preview.optDouble("amount_rm", 0.0d)) : "";
                // The current rate is the fallback, so a missing exchange_rate keeps it; only a
                // positive value replaces it and marks the rate available.
                double previewRate = mfsActivity.preview.optDouble("exchange_rate", mfsActivity.exchangeRate);
                if (previewRate > 0.0d) {
                    mfsActivity.exchangeRate = previewRate;
                    mfsActivity.rateAvailable = true;
                }
                // The current currency is the default, so a response without wallet_currency
                // leaves it unchanged.
                mfsActivity.setWalletCurrency(mfsActivity.preview.optString("wallet_currency", mfsActivity.walletCurrency));
                mfsActivity.showPreviewStep();
                return;
            case 2:
                // PIN verification result
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                // Success needs both a non-null response and its success flag; a null response
                // falls through to the generic message below.
                if (apiResponse != null && apiResponse.success) {
                    // The biometric key is prepared from the entered PIN before the PIN is marked
                    // verified and biometricAuth is cleared.
                    BiometricTxnHelper.prepareBiometricKey(mfsActivity, mfsActivity.apiClient, mfsActivity.accountStore, mfsActivity.pin);
                    mfsActivity.pinVerified = true;
                    mfsActivity.biometricAuth = false;
                    JSONObject data = apiResponse.data;
                    // pinProof is empty when the response has no data object or no pin_proof.
                    mfsActivity.pinProof = data != null ? data.optString("pin_proof", "").trim() : "";
                    mfsActivity.resetScrollState();
                    return;
                }
                String errorCode = apiResponse != null ? apiResponse.code : "";
                // Both codes are compared without case and share one message. Any other code shows
                // the server message, or a generic one when the message is empty or the response
                // is null.
                if ("WRONG_PIN".equalsIgnoreCase(errorCode) || "INVALID_PIN".equalsIgnoreCase(errorCode)) {
                    mfsActivity.showToast("Incorrect PIN. Please try again.");
                } else {
                    mfsActivity.showToast((apiResponse == null || apiResponse.message.isEmpty()) ? "PIN could not be verified. Please try again." : apiResponse.message);
                }
                return;
            case 3:
                // Amount check result; moves on to the PIN step when it can be submitted
                mfsActivity.checkingBalance = false;
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject checkData = apiResponse.data;
                if (apiResponse.success && checkData != null) {
                    // A check response without can_submit counts as submittable.
                    if (checkData.optBoolean("can_submit", true)) {
                        String token = checkData.optString("preview_token", "").trim();
                        if (token.isEmpty()) {
                            mfsActivity.showToast(mfsActivity.providerName + " preview could not be secured. Please try again.");
                            return;
                        }
                        // The amount-check data replaces any earlier preview, so the PIN step and
                        // the send use the figures from this check.
                        mfsActivity.preview = checkData;
                        mfsActivity.previewToken = token;
                        mfsActivity.amountMyrText = mfsActivity.preview.optDouble("amount_rm", 0.0d) > 0.0d ? MfsActivity.formatRate(mfsActivity.preview.optDouble("amount_rm", 0.0d)) : "";
                        double rate = mfsActivity.preview.optDouble("exchange_rate", mfsActivity.exchangeRate);
                        if (rate > 0.0d) {
                            mfsActivity.exchangeRate = rate;
                            mfsActivity.rateAvailable = true;
                        }
                        mfsActivity.setWalletCurrency(mfsActivity.preview.optString("wallet_currency", mfsActivity.walletCurrency));
                        // Passes true here, while the PIN_REQUIRED path at the end passes false.
                        mfsActivity.showPinStep(true);
                        return;
                    }
                    String validationCode = checkData.optString("validation_code", "");
                    String validationMessage = checkData.optString("validation_message", "");
                    // Upper-cased with Locale.US so the MYR comparison does not depend on the
                    // device locale. A missing key falls back to the activity's currency.
                    String walletCurrency = checkData.optString("wallet_currency", mfsActivity.walletCurrency).trim().toUpperCase(Locale.US);
                    // Example: validation_code insufficient_balance with wallet_currency " myr "
                    // gives the MYR message, and with any other currency, even an empty one, the
                    // BDT message. Other codes show validation_message, or the generic text when
                    // it is blank.
                    String message = "INSUFFICIENT_BALANCE".equalsIgnoreCase(validationCode) ? "MYR".equals(walletCurrency) ? "Insufficient MYR balance." : "Insufficient BDT balance." : validationMessage.trim().isEmpty() ? "This amount cannot be submitted." : validationMessage;
                    mfsActivity.showToast(message);
                    return;
                }
                // Reached when the check failed or returned no data.
                mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                return;
            case 0:
                // Send result; shows the receipt dialog on success
                mfsActivity.sending = false;
                mfsActivity.dismissDialog();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    // Only the send branch cancels the hold and clears the pending receipt before
                    // handing off an auth failure.
                    mfsActivity.cancelHold();
                    mfsActivity.clearPendingReceipt();
                    ApiErrorHandler.handleAuthFailure(mfsActivity, mfsActivity.accountStore, apiResponse);
                    return;
                }
                JSONObject sendData = apiResponse.data;
                if (apiResponse.success && sendData != null) {
                    // The pending receipt is cleared once the send succeeds with data, before the
                    // dialog is built.
                    mfsActivity.clearPendingReceipt();
                    Dialog dialog = new Dialog(mfsActivity);
                    // Back presses and outside taps do not close the receipt.
                    dialog.setCancelable(false);
                    LinearLayout dialogLayout = new LinearLayout(mfsActivity);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setPadding(mfsActivity.dp(24), mfsActivity.dp(24), mfsActivity.dp(24), mfsActivity.dp(24));
                    dialogLayout.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView titleLabel = mfsActivity.makeLabel(20, -1, StringUtils.concat(new StringBuilder(), mfsActivity.providerName, " Request Submitted"), true);
                    titleLabel.setGravity(Gravity.CENTER);
                    dialogLayout.addView(titleLabel, MfsActivity.paramsWithTopMargin(0));
                    mfsActivity.addDetailRow(dialogLayout, "Provider", mfsActivity.providerName);
                    mfsActivity.addDetailRow(dialogLayout, "Request ID", sendData.optString("request_id", ""));
                    mfsActivity.addDetailRow(dialogLayout, "Number", sendData.optString("receiver_number", mfsActivity.receiverNumber));
                    // Falls back to the amount parsed from the input when the response has no
                    // amount_bdt.
                    mfsActivity.addDetailRow(dialogLayout, "Amount", MfsActivity.formatAmount(sendData.optDouble("amount_bdt", mfsActivity.parseAmountInput()), "BDT"));
                    // The MYR row appears only for a MYR service whose response carries a positive
                    // amount_rm.
                    if (MfsActivity.isMyrService(sendData) && sendData.optDouble("amount_rm", 0.0d) > 0.0d) {
                        mfsActivity.addDetailRow(dialogLayout, "MYR Amount", MfsActivity.formatAmount(sendData.optDouble("amount_rm", MfsActivity.parseAmount(mfsActivity.amountMyrText)), "MYR"));
                    }
                    mfsActivity.addDetailRow(dialogLayout, "Fee", MfsActivity.formatFee(sendData));
                    mfsActivity.addDetailRow(dialogLayout, "Total Pay", MfsActivity.formatTotalPay(sendData));
                    // Whether the reference key is present decides the source. If it is present,
                    // even as an empty value, the truncated server value is used; if it is absent,
                    // the activity's trimmed reference is used. An empty result hides the row.
                    String reference = sendData.has("reference") ? MfsActivity.truncateReference(sendData.optString("reference", "")) : mfsActivity.reference.trim();
                    if (!reference.isEmpty()) {
                        mfsActivity.addDetailRow(dialogLayout, "Reference", reference);
                    }
                    String status = sendData.optString("status", "PENDING");
                    String statusCode = status == null ? "" : status.trim().toUpperCase(Locale.US);
                    String statusLabel = "Pending";
                    // Codes are matched after trimming and upper-casing. WAITING_ADMIN and PENDING
                    // show Pending, SUCCESSFUL and SUCCESS show Successful, and FAILED and
                    // PROCESSING get their own labels. A blank status stays Pending, and any other
                    // text is shown trimmed in its original case, so " queued " shows as queued.
                    if (!statusCode.equals("WAITING_ADMIN") && !statusCode.equals("PENDING")) {
                        if (!statusCode.equals("SUCCESSFUL") && !statusCode.equals("SUCCESS")) {
                            if (statusCode.equals("FAILED")) {
                                statusLabel = "Failed";
                            } else if (statusCode.equals("PROCESSING")) {
                                statusLabel = "Processing";
                            } else if (status != null && !status.trim().isEmpty()) {
                                statusLabel = status.trim();
                            }
                        } else {
                            statusLabel = "Successful";
                        }
                    }
                    mfsActivity.addDetailRow(dialogLayout, "Status", statusLabel);
                    // The receipt URL is used first. The tracking URL is tried only when
                    // validateUrl returns empty for the receipt URL, and the link may still be
                    // empty when it reaches the buttons.
                    String linkUrl = ApiUrlValidator.validateUrl(sendData.optString("receipt_url", ""));
                    if (linkUrl.isEmpty()) {
                        linkUrl = ApiUrlValidator.validateUrl(sendData.optString("tracking_url", ""));
                    }
                    TextView linkHint = mfsActivity.makeMutedLabel("This is your tracking link. You can open it or copy it for later.");
                    linkHint.setGravity(Gravity.CENTER);
                    linkHint.setPadding(mfsActivity.dp(10), mfsActivity.dp(10), mfsActivity.dp(10), 0);
                    dialogLayout.addView(linkHint, MfsActivity.paramsWithTopMargin(mfsActivity.dp(8)));
                    LinearLayout buttonRow = new LinearLayout(mfsActivity);
                    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                    buttonRow.setGravity(Gravity.CENTER);
                    dialogLayout.addView(buttonRow, MfsActivity.paramsWithTopMargin(mfsActivity.dp(16)));
                    View openButton = mfsActivity.smallButton("Open", true);
                    // Open and Copy share ShareLinkClickListener with the same link and differ
                    // only in the mode argument.
                    openButton.setOnClickListener(new ShareLinkClickListener(mfsActivity, linkUrl, 0));
                    // All four buttons have zero width and weight 1, so they split the row
                    // equally; each button after the first gets a 5 dp start margin.
                    buttonRow.addView(openButton, new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f));
                    View copyButton = mfsActivity.smallButton("Copy", false);
                    copyButton.setOnClickListener(new ShareLinkClickListener(mfsActivity, linkUrl, 1));
                    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    copyParams.setMarginStart(mfsActivity.dp(5));
                    buttonRow.addView(copyButton, copyParams);
                    View favoriteButton = mfsActivity.smallButton("Favorite", true);
                    // Favorite and Done share AddFavoriteNumberClickListener with this dialog and
                    // differ only in mode.
                    favoriteButton.setOnClickListener(new AddFavoriteNumberClickListener(mfsActivity, dialog, 0));
                    LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    favoriteParams.setMarginStart(mfsActivity.dp(5));
                    buttonRow.addView(favoriteButton, favoriteParams);
                    View doneButton = mfsActivity.smallButton("Done", false);
                    doneButton.setOnClickListener(new AddFavoriteNumberClickListener(mfsActivity, dialog, 1));
                    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, mfsActivity.dp(44), 1.0f);
                    doneParams.setMarginStart(mfsActivity.dp(5));
                    buttonRow.addView(doneButton, doneParams);
                    dialog.setContentView(dialogLayout);
                    dialog.show();
                    // Window attributes are changed after show; without a window the dialog keeps
                    // its default size.
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // A transparent window background leaves the card drawable as the only
                        // visible background.
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                        windowParams.copyFrom(window.getAttributes());
                        // The width is the smaller of 90% of the screen width and dp(430). On a
                        // 1080-pixel-wide screen, 90% is 972 px, and that value is used whenever
                        // dp(430) is larger.
                        windowParams.width = Math.min((int) (mfsActivity.getResources().getDisplayMetrics().widthPixels * 0.9f), mfsActivity.dp(430));
                        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(windowParams);
                        return;
                    }
                    return;
                }
                // Every send that does not succeed with data cancels the hold first.
                mfsActivity.cancelHold();
                // On a retryable failure with a stored submitResult, the first attempt sets
                // resultReady and posts MfsActionTask action 8 after 900 ms. A repeat finds
                // resultReady already set and shows the History notice instead, as does a missing
                // submitResult.
                if (FinancialRecoveryWorker.isRetryableFailure(apiResponse)) {
                    if (mfsActivity.resultReady || mfsActivity.submitResult == null) {
                        mfsActivity.showToast("Send money status is being confirmed automatically. Please check History before trying again.");
                        return;
                    } else {
                        mfsActivity.resultReady = true;
                        mfsActivity.mainHandler.postDelayed(new MfsActionTask(mfsActivity, 8), 900L);
                        return;
                    }
                }
                // Only failures that are not retryable clear the pending receipt.
                mfsActivity.clearPendingReceipt();
                // PIN_REQUIRED, compared without case, returns the user to the PIN step; every
                // other code only shows the error message.
                if (!"PIN_REQUIRED".equalsIgnoreCase(apiResponse.code)) {
                    mfsActivity.showToast(mfsActivity.errorMessage(apiResponse));
                    return;
                }
                String message = apiResponse.message;
                // All PIN state is reset, so a fresh PIN must be entered and verified before the
                // next send.
                mfsActivity.pin = "";
                mfsActivity.pinVerified = false;
                mfsActivity.pinProof = "";
                mfsActivity.biometricAuth = false;
                mfsActivity.showPinStep(false);
                // Uses the server message unless it is null or blank.
                mfsActivity.showToast((message == null || message.trim().isEmpty()) ? "Please enter your PIN again to confirm this request." : message);
                return;
        }
    }
}
