/*
 * Applies the result of one transfer-flow API call to a TransferActivity by running as a Runnable.
 * Kind 3 checks the recipient and opens the amount step, kind 1 checks the wallet and opens the
 * PIN step, and kind 2 records PIN verification. Kind 0 shows the confirmation outcome, kind 4
 * renders a receive QR, and any other kind builds the preview screen with its hold-to-confirm
 * control. The branches share state only through the activity's fields (currency, receiver data,
 * preview payload, tokens, flags), so each step relies on what earlier branches stored there. Each
 * branch dismisses the loading indicator before reading the response.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solriro.app.FinancialRecoveryWorker;
import com.solriro.app.R;
import com.solriro.app.TransferActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Handles one transfer API response; the kind selects which step it belongs to.
 */
public final class TransferResponseTask implements Runnable {
    /**
     * Screen whose fields and views every branch reads and changes; because views are created and
     * modified, run() has to execute on the UI thread.
     */
    public final TransferActivity activity;
    /**
     * Result being applied; the branches read its success flag, data object, code and message.
     */
    public final ApiResponse response;
    public final int kind;

    public TransferResponseTask(TransferActivity owner, ApiResponse status, int kind) {
        this.kind = kind;
        this.activity = owner;
        this.response = status;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        TransferActivity activity = this.activity;
        ApiResponse apiResponse = this.response;
        switch (kind) {
            case 3: // validate recipient
                // Cleared before any early return, so every outcome below, including errors,
                // leaves the recipient check flag reset.
                activity.checkingReceiver = false;
                activity.dismissLoading();
                // An auth failure goes to ApiErrorHandler together with the session store and ends
                // the branch; the same check opens the wallet, preview, QR and confirmation
                // branches too.
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    return;
                }
                // Data counts only when the call succeeded, so a successful call without data is
                // shown through messageForStatus like a failure.
                JSONObject recipientData = apiResponse.success ? apiResponse.data : null;
                if (recipientData == null) {
                    activity.showError(activity.messageForStatus(apiResponse));
                    return;
                }
                JSONObject recipient = recipientData.optJSONObject("recipient");
                // A missing recipient object, or can_transfer that is absent or false, blocks the
                // transfer.
                if (recipient == null || !recipient.optBoolean("can_transfer", false)) {
                    // The code comes from top-level validation_code, falling back to the
                    // recipient's reason. Either currency-mismatch code, compared
                    // case-insensitively, gets the currency message; any other code gets the
                    // generic unavailable message.
                    String validationCode = recipientData.optString("validation_code", recipient != null ? recipient.optString("reason", "") : "");
                    activity.showError(("TRANSFER_CURRENCY_MISMATCH".equalsIgnoreCase(validationCode) || "CURRENCY_MISMATCH".equalsIgnoreCase(validationCode)) ? "Transfers between different wallet currencies are not supported." : "This Quillwave account is not available for transfer.");
                    return;
                }
                // Candidates are passed in priority order: full name, then masked name, then a
                // fixed placeholder.
                activity.senderName = TransferActivity.firstNonBlank(recipient.optString("receiver_name", ""), recipient.optString("receiver_name_masked", ""), "Quillwave User");
                // The server phone replaces the stored one only when supplied; otherwise the
                // existing receiverPhone is passed as the fallback.
                activity.receiverPhone = TransferActivity.firstNonBlank(recipient.optString("receiver_phone", ""), activity.receiverPhone);
                // The last fallback masks receiverPhone, which was updated just above, so these
                // two assignments must stay in this order.
                activity.receiverMasked = TransferActivity.firstNonBlank(recipient.optString("receiver_phone_masked", ""), recipient.optString("receiver_account_masked", ""), TransferActivity.maskPhone(activity.receiverPhone));
                // Currency comes from wallet_currency, else sender_wallet_currency, else an empty
                // string.
                activity.setCurrency(recipientData.optString("wallet_currency", recipientData.optString("sender_wallet_currency", "")));
                // An empty currency stops the flow here, because later amounts are formatted with
                // activity.currency.
                if (activity.currency.isEmpty()) {
                    activity.showError("Your account currency could not be verified.");
                    return;
                } else {
                    activity.showAmountStep();
                    return;
                }
            default: // prepare preview
                activity.dismissLoading();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    return;
                }
                JSONObject preview = apiResponse.success ? apiResponse.data : null;
                if (preview == null) {
                    activity.showError(activity.messageForStatus(apiResponse));
                    return;
                }
                // Stored before the token check, so a preview rejected just below still remains in
                // previewPayload.
                activity.previewPayload = preview;
                // A missing or blank preview_token aborts before any preview UI is built.
                activity.previewId = preview.optString("preview_token", "").trim();
                if (activity.previewId.isEmpty()) {
                    activity.showError("Transfer preview could not be secured. Please try again.");
                    return;
                }
                // The preview's wallet_currency overrides the earlier currency only when present.
                activity.setCurrency(activity.previewPayload.optString("wallet_currency", activity.currency));
                // Old step content is cleared first; in QR mode the scroll layout and header are
                // switched back before the preview is drawn.
                activity.resetScreen();
                if (activity.qrMode) {
                    activity.configureScrollLayout(false);
                    activity.restoreHeader();
                }
                // Records step 4 and makes the outer scroll fill its viewport with its own touch
                // handler, since the card added below has a fixed height and an inner scroll of
                // its own.
                activity.currentStep = 4;
                activity.bodyScroll.setFillViewport(true);
                activity.bodyScroll.setOnTouchListener(new TransferTouchListener(activity, 0));
                // previewPayload was just set from non-null data, so payload is that object here;
                // the empty object covers only a null value.
                JSONObject payload = activity.previewPayload != null ? activity.previewPayload : new JSONObject();
                LinearLayout card = activity.createCardLayout();
                activity.bodyLayout = card;
                card.setPadding(activity.dp(18), activity.dp(10), activity.dp(18), activity.dp(18));
                // hasQrPayload decides both the title wording and whether the second row shows an
                // account or a phone.
                TextView previewTitle = activity.createTextView(23, -1, activity.hasQrPayload() ? "Transfer Preview" : "Quillwave Transfer Preview", true);
                previewTitle.setGravity(Gravity.CENTER);
                card.addView(previewTitle, TransferActivity.createTopMarginParams(activity.dp(4)));
                // The inner ScrollView later gets zero height with weight 1. It therefore takes
                // the space left between the title and the hold control and scrolls when the rows
                // overflow.
                ScrollView scrollView = new ScrollView(activity);
                scrollView.setFillViewport(false);
                scrollView.setClipToPadding(false);
                scrollView.setPadding(0, 0, 0, activity.dp(8));
                scrollView.setOnTouchListener(new ParentTouchListener(1));
                LinearLayout details = new LinearLayout(activity);
                details.setOrientation(LinearLayout.VERTICAL);
                // Receiver name comes from the preview, falling back to the name stored during
                // recipient validation.
                details.addView(activity.createDetailRow("Receiver", payload.optString("receiver_name", activity.senderName)), TransferActivity.createTopMarginParams(activity.dp(8)));
                if (activity.hasQrPayload()) {
                    String account;
                    if (!activity.hasQrPayload()) {
                        account = TransferActivity.firstNonBlank(payload.optString("receiver_phone", ""), activity.receiverPhone);
                    } else {
                        // Builds a masked value from the server's masked account or phone, or else
                        // masks the raw account or phone. The activity's receiverMasked still
                        // comes first, and a fixed text is used when everything is blank.
                        String maskedAccount = TransferActivity.firstNonBlank(payload.optString("receiver_account_masked", ""), payload.optString("receiver_phone_masked", ""));
                        if (maskedAccount.isEmpty()) {
                            maskedAccount = TransferActivity.maskPhone(TransferActivity.firstNonBlank(payload.optString("receiver_account", ""), payload.optString("receiver_phone", "")));
                        }
                        account = TransferActivity.firstNonBlank(activity.receiverMasked, maskedAccount, "Verified account");
                    }
                    details.addView(activity.createDetailRow("Account", account), TransferActivity.createTopMarginParams(activity.dp(8)));
                } else {
                    // Phone transfers show the preview's phone or, failing that, the activity's
                    // receiverPhone.
                    details.addView(activity.createDetailRow("Phone", payload.optString("receiver_phone", activity.receiverPhone)), TransferActivity.createTopMarginParams(activity.dp(8)));
                }
                // amountFromPayload supplies the Amount row and is also the last fallback for
                // Total Pay.
                details.addView(activity.createDetailRow("Amount", activity.amountFromPayload(payload)), TransferActivity.createTopMarginParams(activity.dp(8)));
                // A missing fee_text shows a zero fee formatted in the current currency.
                details.addView(activity.createDetailRow("Fee", payload.optString("fee_text", TransferActivity.formatAmount(0.0d, activity.currency))), TransferActivity.createTopMarginParams(activity.dp(8)));
                // Both total_pay_text and total_paid_text are accepted, checked in that order.
                details.addView(activity.createDetailRow("Total Pay", payload.optString("total_pay_text", payload.optString("total_paid_text", activity.amountFromPayload(payload)))), TransferActivity.createTopMarginParams(activity.dp(8)));
                // Balance After is left empty when the server omits it.
                details.addView(activity.createDetailRow("Balance After", payload.optString("balance_after_text", "")), TransferActivity.createTopMarginParams(activity.dp(10)));
                details.addView(activity.createLabel("Reference"));
                // References are capped at 80 characters.
                activity.memoInput = activity.createInputField(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, "Enter reference (optional)");
                activity.memoInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(80)});
                activity.memoInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
                // A memo entered earlier is restored with the cursor at its end, so rebuilding
                // this screen keeps the reference.
                if (!activity.memo.isEmpty()) {
                    activity.memoInput.setText(activity.memo);
                    activity.memoInput.setSelection(activity.memoInput.getText().length());
                }
                // Text, focus, click and Done-action listeners are attached; the focus and click
                // handlers also receive the inner scroll view.
                activity.memoInput.addTextChangedListener(new InputTextWatcher(activity, 1));
                activity.memoInput.setOnFocusChangeListener(new FocusChangeHandler(activity, scrollView, 6));
                activity.memoInput.setOnClickListener(new MultiActionClickListener(16, activity, scrollView));
                activity.memoInput.setOnEditorActionListener(new TransferEditorActionListener(activity, 2));
                details.addView(activity.memoInput, TransferActivity.createTopMarginParams(0));
                scrollView.addView(details, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                card.addView(scrollView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f));
                activity.holdButton = new HoldToConfirmView2(activity, activity);
                activity.holdButton.setOnTouchListener(new TransferTouchListener(activity, 1));
                LinearLayout holdContainer = new LinearLayout(activity);
                holdContainer.setOrientation(LinearLayout.VERTICAL);
                holdContainer.setPadding(0, activity.dp(12), 0, 0);
                // The hold control has a fixed dp(132) height and sits outside the inner scroll,
                // so it stays in the card while the details scroll.
                holdContainer.addView(activity.holdButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(132)));
                card.addView(holdContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A non-positive available height falls back to max(dp(420), display height minus
                // dp(320)). For example, with dp(420)=840, dp(320)=640 and a 2000px display, the
                // result is max(840, 1360) = 1360px.
                int previewH = activity.availableBodyHeight();
                if (previewH <= 0) previewH = Math.max(activity.dp(420), activity.getResources().getDisplayMetrics().heightPixels - activity.dp(320));
                activity.contentContainer.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, previewH));
                activity.resizeScrollBody();
                // Both tasks are queued on the views, so they run after this pass has added the
                // card: TransferTask 19 on the outer scroll, and a reset to the top on the inner
                // scroll.
                activity.bodyScroll.post(new TransferTask(activity, 19));
                scrollView.post(new ScrollTopTask(scrollView, 1));
                return;
            case 4: // fetch receive QR
                activity.dismissLoading();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    return;
                }
                // A null response, a failed call or missing data all take the message path below.
                JSONObject qrData = (apiResponse == null || !apiResponse.success || apiResponse.data == null) ? null : apiResponse.data;
                if (qrData == null) {
                    // Shows the server message when non-empty, else a fixed text. In QR mode the
                    // message goes to the QR placeholder instead of the error display.
                    String qrMessage = apiResponse != null ? apiResponse.message : "";
                    if (qrMessage.isEmpty()) qrMessage = "QR could not be loaded.";
                    if (activity.qrMode) activity.showQrUnavailable(qrMessage); else activity.showError(qrMessage);
                    return;
                }
                // The QR data is kept in userInfo before it is rendered.
                activity.userInfo = qrData;
                activity.showReceiveQr(qrData);
                return;
            case 0: // confirm transfer
                // Cleared first, so success and every failure below all release the in-flight
                // submit flag.
                activity.submitting = false;
                activity.dismissLoading();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    // On auth failure the hold control is reset and the pending payload is dropped
                    // before session handling takes over.
                    activity.resetHoldButton();
                    activity.clearPendingPayload();
                    ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    return;
                }
                JSONObject data = apiResponse.data;
                // Success needs both the flag and a data object. When a nested transfer object is
                // present, the receipt reads from it instead of from the top level.
                if (apiResponse.success && data != null) {
                    activity.clearPendingPayload();
                    JSONObject transfer = data.optJSONObject("transfer");
                    if (transfer != null) data = transfer;
                    Dialog dialog = new Dialog(activity);
                    // The receipt dialog is not cancelable, so it is closed through its buttons;
                    // the button listeners receive the dialog for that.
                    dialog.setCancelable(false);
                    LinearLayout content = new LinearLayout(activity);
                    content.setOrientation(LinearLayout.VERTICAL);
                    content.setPadding(activity.dp(24), activity.dp(24), activity.dp(24), activity.dp(24));
                    content.setBackgroundResource(R.drawable.bg_auth_modal_card);
                    TextView successTitle = activity.createTextView(20, -1, "Transfer Successful", true);
                    successTitle.setGravity(Gravity.CENTER);
                    content.addView(successTitle, TransferActivity.createTopMarginParams(0));
                    activity.addDetailRow(content, "Receiver", data.optString("receiver_name", activity.senderName));
                    // The Phone row and the Favorite button appear only for non-QR transfers.
                    if (!activity.hasQrPayload()) {
                        activity.addDetailRow(content, "Phone", data.optString("receiver_account", data.optString("receiver_phone", activity.receiverPhone)));
                    }
                    // Amount prefers server text, then a numeric amount, then the locally parsed
                    // amount. For example, with no amount_text but amount 25.5, formatAmount(25.5,
                    // currency) is shown.
                    activity.addDetailRow(content, "Amount", data.optString("amount_text", TransferActivity.formatAmount(data.optDouble("amount", activity.parseAmount()), activity.currency)));
                    activity.addDetailRow(content, "Fee", data.optString("fee_text", TransferActivity.formatAmount(0.0d, activity.currency)));
                    activity.addDetailRow(content, "Total Paid", data.optString("total_paid_text", data.optString("total_pay_text", TransferActivity.formatAmount(data.optDouble("total_paid", activity.parseAmount()), activity.currency))));
                    // A reference echoed by the server goes through truncateMemo even when empty.
                    // Otherwise the trimmed local memo is used, and an empty result hides the row.
                    String reference = data.has("reference") ? TransferActivity.truncateMemo(data.optString("reference", "")) : activity.memo.trim();
                    if (!reference.isEmpty()) activity.addDetailRow(content, "Reference", reference);
                    // Falls back to request_id when transfer_id is missing.
                    activity.addDetailRow(content, "Transfer ID", data.optString("transfer_id", data.optString("request_id", "")));
                    String status = data.optString("status", "SUCCESS");
                    if (status == null) status = "";
                    String normalizedStatus = status.trim().toUpperCase(Locale.US);
                    // SUCCESS, SUCCESSFUL and COMPLETED map to Successful, and FAILED and
                    // CANCELLED map to Failed. An explicit blank maps to Pending, and anything
                    // else is title-cased, so "processing" becomes "Processing". A missing status
                    // defaults to SUCCESS.
                    String statusLabel = (normalizedStatus.equals("SUCCESS") || normalizedStatus.equals("SUCCESSFUL") || normalizedStatus.equals("COMPLETED")) ? "Successful" : (normalizedStatus.equals("FAILED") || normalizedStatus.equals("CANCELLED")) ? "Failed" : normalizedStatus.isEmpty() ? "Pending" : normalizedStatus.charAt(0) + normalizedStatus.substring(1).toLowerCase(Locale.US);
                    activity.addDetailRow(content, "Status", statusLabel);
                    String receiptUrl = data.optString("receipt_url", "");
                    String trackingUrl = data.optString("tracking_url", "");
                    // The receipt URL wins. The tracking URL is tried only when validation of the
                    // receipt URL returns an empty string, and the result, possibly empty, goes to
                    // both Open and Copy.
                    String link = ApiUrlValidator.validateUrl(receiptUrl);
                    if (link.isEmpty()) link = ApiUrlValidator.validateUrl(trackingUrl);
                    TextView hint = activity.createHintText("This is your transfer tracking link.");
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(activity.dp(10), activity.dp(10), activity.dp(10), 0);
                    content.addView(hint, TransferActivity.createTopMarginParams(activity.dp(8)));
                    LinearLayout buttonRow = new LinearLayout(activity);
                    buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                    buttonRow.setGravity(Gravity.CENTER);
                    content.addView(buttonRow, TransferActivity.createTopMarginParams(activity.dp(16)));
                    View openButton = activity.createSmallButton("Open", true);
                    openButton.setOnClickListener(new ShareLinkClickListener(activity, link, 0));
                    buttonRow.addView(openButton, new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f));
                    View copyButton = activity.createSmallButton("Copy", false);
                    copyButton.setOnClickListener(new ShareLinkClickListener(activity, link, 1));
                    LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f);
                    copyParams.setMarginStart(activity.dp(5));
                    buttonRow.addView(copyButton, copyParams);
                    if (!activity.hasQrPayload()) {
                        View favoriteButton = activity.createSmallButton("Favorite", true);
                        // Favorite and Done share one listener class, told apart by 0 and 1, and
                        // both get the dialog.
                        favoriteButton.setOnClickListener(new AddFavoriteAccountClickListener(activity, dialog, 0));
                        LinearLayout.LayoutParams favoriteParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f);
                        favoriteParams.setMarginStart(activity.dp(5));
                        buttonRow.addView(favoriteButton, favoriteParams);
                    }
                    View doneButton = activity.createSmallButton("Done", false);
                    doneButton.setOnClickListener(new AddFavoriteAccountClickListener(activity, dialog, 1));
                    LinearLayout.LayoutParams doneParams = new LinearLayout.LayoutParams(0, activity.dp(44), 1.0f);
                    doneParams.setMarginStart(activity.dp(5));
                    buttonRow.addView(doneButton, doneParams);
                    dialog.setContentView(content);
                    dialog.show();
                    Window window = dialog.getWindow();
                    if (window != null) {
                        // After show(), the window gets a transparent background, so only the
                        // card's own background shows. Its width becomes min(90% of display width,
                        // dp(430)); for example, a 1000px display gives 900px unless dp(430) is
                        // smaller.
                        window.setBackgroundDrawable(new ColorDrawable(0));
                        WindowManager.LayoutParams attributes = new WindowManager.LayoutParams();
                        attributes.copyFrom(window.getAttributes());
                        attributes.width = Math.min((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9f), activity.dp(430));
                        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        window.setAttributes(attributes);
                        return;
                    }
                    return;
                }
                // Every failure path from here on first resets the hold control, so the user can
                // hold again.
                activity.resetHoldButton();
                // A retryable failure schedules at most one automatic follow-up. If one is already
                // flagged or no payload is stored, the user is told to check History; otherwise
                // the flag is set and TransferTask 10 runs after 900 ms on the main handler.
                if (FinancialRecoveryWorker.isRetryableFailure(apiResponse)) {
                    if (activity.hasPendingPayload || activity.pendingPayload == null) {
                        activity.showError("Transfer status is being confirmed automatically. Please check History before trying again.");
                        return;
                    }
                    activity.hasPendingPayload = true;
                    activity.mainHandler.postDelayed(new TransferTask(activity, 10), 900);
                    return;
                }
                // Non-retryable failures drop the pending payload. Only PIN_REQUIRED leads back to
                // the PIN step, and every other code shows the status message.
                activity.clearPendingPayload();
                if (!"PIN_REQUIRED".equalsIgnoreCase(apiResponse.code)) {
                    activity.showError(activity.messageForStatus(apiResponse));
                    return;
                }
                String pinMessage = apiResponse.message;
                // PIN text, preview readiness, confirm token and the QR pending flag are reset, so
                // the PIN step starts clean. The server message is shown when it is not blank.
                activity.pinText = "";
                activity.previewReady = false;
                activity.confirmToken = "";
                activity.qrPending = false;
                activity.showPinStep(false);
                activity.showError(pinMessage == null || pinMessage.trim().isEmpty() ? "Please enter your PIN again to confirm this transfer." : pinMessage);
                return;
            case 2: // verify PIN
                activity.dismissLoading();
                if (apiResponse == null || !apiResponse.success) {
                    String code = apiResponse == null ? "" : apiResponse.code;
                    // Wrong or invalid PIN codes are checked before auth failure. They clear both
                    // the stored and the typed PIN and refocus the field.
                    if ("WRONG_PIN".equalsIgnoreCase(code) || "INVALID_PIN".equalsIgnoreCase(code)) {
                        activity.pinText = "";
                        if (activity.pinInput != null) {
                            activity.pinInput.setText("");
                            activity.focusInput(activity.pinInput);
                        }
                        activity.showError("Incorrect PIN. Please try again.");
                    } else if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                        ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    } else {
                        String errorMessage = apiResponse != null ? apiResponse.message : "";
                        // A validation error whose message mentions pre_auth_token is reported as
                        // an expired session. Other failures show the server message or a fixed
                        // text.
                        if ("VALIDATION_ERROR".equalsIgnoreCase(code) && errorMessage.toLowerCase(Locale.US).contains("pre_auth_token")) {
                            activity.showError("Verification session expired. Please try again.");
                        } else {
                            activity.showError((apiResponse == null || apiResponse.message.isEmpty()) ? "PIN could not be verified. Please try again." : apiResponse.message);
                        }
                    }
                    return;
                }
                // On success the biometric key is prepared with the PIN still held in pinText,
                // before the flags and token are updated.
                BiometricTxnHelper.prepareBiometricKey(activity, activity.biometricHelper, activity.sessionStore, activity.pinText);
                activity.previewReady = true;
                activity.qrPending = false;
                JSONObject proofData = apiResponse.data;
                // confirmToken becomes the trimmed pin_proof, or an empty string when data is
                // missing.
                activity.confirmToken = proofData != null ? proofData.optString("pin_proof", "").trim() : "";
                activity.resetScrollTouch();
                return;
            case 1: // wallet check before the PIN step
                // Cleared before any return, so every outcome leaves the balance check flag reset.
                activity.checkingBalance = false;
                activity.dismissLoading();
                if (ApiErrorHandler.isAuthFailure(apiResponse)) {
                    ApiErrorHandler.handleAuthFailure(activity, activity.sessionStore, apiResponse);
                    return;
                }
                // Usable wallet data opens the PIN step after updating the currency, which keeps
                // its previous value when wallet_currency is absent.
                JSONObject walletData = (apiResponse == null || !apiResponse.success || apiResponse.data == null) ? null : apiResponse.data;
                if (walletData != null) {
                    activity.setCurrency(walletData.optString("wallet_currency", activity.currency));
                    activity.showPinStep(true);
                    return;
                } else {
                    activity.showError(activity.messageForStatus(apiResponse));
                    return;
                }
        }
    }
}
