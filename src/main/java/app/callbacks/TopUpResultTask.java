/*
 * Applies a finished top-up API call to TopUpActivity on the UI thread. The constructor captures
 * the activity, the ApiResponse and a mode, and run() updates the activity's flow state before
 * showing a dialog, switching step or building views. That state includes submitting, verifying,
 * pinVerified, pinProof, previewToken, previewData and requestId. Most branches dismiss loading
 * first and check app-authorization failure and ApiErrorHandler errors before looking at success.
 * The preview branch builds the review card with a hold-to-confirm view, and a successful submit
 * opens a success dialog whose two buttons are wired through TopUpDialogClickListener.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solriro.app.FinancialRecoveryWorker;
import com.solriro.app.R;
import com.solriro.app.TopUpActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.DialogUi;
import touch.ActionTouchListener;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles API results for the top-up flow on the UI thread.
 * Mode 0: submit result, 1: PIN verification, 2: restart at the PIN step, other: preview.
 */
public final class TopUpResultTask implements Runnable {
    /**
     * Any value other than 0, 1 or 2 takes the preview branch.
     */
    public final int mode;
    public final TopUpActivity activity;
    /**
     * Mode 1 null-checks the response before reading its success, code and message. The other
     * modes read its fields directly.
     */
    public final ApiResponse result;

    public TopUpResultTask(TopUpActivity activity, ApiResponse result, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                TopUpActivity activity = this.activity;
                ApiResponse response = this.result;
                // Data may be null; only the success branch below replaces it with an empty
                // object.
                JSONObject data = response.data;
                String message = response.message;
                // Cleared before any early return, so every outcome of a submit leaves submitting
                // false.
                activity.submitting = false;
                activity.dismissLoading();
                activity.restoreSubmitState();
                // App-authorization failure is tested before the generic handled-error path, so it
                // gets its own fixed dialog instead of ApiErrorHandler's handling.
                if (TopUpActivity.isAppAuthFailure(response)) {
                    activity.dismissLoading();
                    DialogUi.showErrorDialog(activity, "App authorization failed. Please update or contact support.");
                    return;
                }
                if (ApiErrorHandler.isHandledError(response)) {
                    activity.dismissLoading();
                    ApiErrorHandler.handle(
                        activity,
                        activity.rootContainer,
                        response
                    );
                    return;
                }
                if (!response.success) {
                    String code = response.code;
                    // The normalized code is used only by the recovery test. For example, "
                    // topup_already_submitted " becomes TOPUP_ALREADY_SUBMITTED, and a null code
                    // becomes empty and matches nothing. The later checks compare the raw code
                    // case-insensitively without trimming.
                    String normalizedCode = code == null ? "" : code.trim().toUpperCase(Locale.US);
                    // Uncertain submit outcomes: try to recover the request state first
                    if (data != null && data.optBoolean("retry_safe", false)
                        || "TOPUP_ALREADY_SUBMITTED".equals(normalizedCode)
                        || "TOPUP_SUBMIT_STATUS_UNKNOWN".equals(normalizedCode)
                        || "TOPUP_SUBMIT_RETRY_REQUIRED".equals(normalizedCode)
                        || "BACKEND_NON_JSON".equals(normalizedCode)
                        || "INVALID_JSON_RESPONSE".equals(normalizedCode)) {
                        // When tryAutoRecovery returns true the outcome is left to recovery and no
                        // dialog appears. When it returns false, the failure falls through to the
                        // checks below.
                        if (activity.tryAutoRecovery()) {
                            return;
                        }
                    }

                    // Runs before the code-specific checks, so any failure that
                    // FinancialRecoveryWorker counts as retryable gets the check-History message
                    // rather than a code-specific one.
                    if (FinancialRecoveryWorker.isRetryableFailure(response)) {
                        DialogUi.showErrorDialog(activity,
                            "Top-up status is being confirmed automatically. Please check History before trying again.");
                        return;
                    }
                    if ("TOPUP_SUBMIT_PROCESSING".equalsIgnoreCase(code)) {
                        // An empty server message falls back to the fixed wait-and-submit-again
                        // text.
                        DialogUi.showErrorDialog(activity, !message.isEmpty() ? message : "Your top-up request is still being finalized. Please wait and submit again.");
                        return;
                    }
                    if ("TOPUP_ALREADY_SUBMITTED".equalsIgnoreCase(code)) {
                        DialogUi.showErrorDialog(activity, "This top-up is already being finalized. Please wait a moment and submit again.");
                        return;
                    }
                    // Clears PIN text, verified flag, proof, biometric flag, preview token and
                    // preview data, then returns to the PIN step with showStepFour(false). The
                    // next confirmation therefore starts from a fresh PIN entry.
                    if ("PIN_REQUIRED".equalsIgnoreCase(code)) {
                        activity.dismissLoading();
                        activity.pinText = "";
                        activity.pinVerified = false;
                        activity.pinProof = "";
                        activity.biometricAuth = false;
                        activity.previewToken = "";
                        activity.previewData = null;
                        activity.showStepFour(false);
                        // Unlike the other branches, a null or whitespace-only message here also
                        // falls back to the fixed text.
                        DialogUi.showErrorDialog(activity, message == null || message.trim().isEmpty() ? "Please enter your PIN again to confirm this top-up." : message);
                    } else {
                        String knownError = TopUpActivity.knownErrorMessage(
                            code
                        );
                        // Codes with a known message are treated as final: after the message the
                        // flow resets to the start with resetToStart(false).
                        if (knownError != null) {
                            activity.dismissLoading();
                            DialogUi.showErrorDialog(activity, knownError);
                            activity.resetToStart(false);
                            return;
                        }

                        activity.dismissLoading();
                        // Unknown failure codes keep the user on the current step and show the
                        // server message, or a fixed text when it is empty.
                        DialogUi.showErrorDialog(activity, !message.isEmpty() ? message : "Top-up request could not be submitted.");
                    }
                } else {
                    // A success without data still shows the dialog, with status defaulting to
                    // PENDING and no Request ID line.
                    if (data == null) {
                        data = new JSONObject();
                    }

                    activity.dismissLoading();
                    String status = data.optString("status", "PENDING");
                    String requestId = data.optString("request_id", "");
                    Dialog dialog = new Dialog(activity);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    // Back presses and outside taps cannot close this dialog; its buttons are the
                    // way out.
                    dialog.setCancelable(false);
                    LinearLayout dialogLayout = new LinearLayout(
                        activity
                    );
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    dialogLayout.setPadding(
                        activity.dp(22),
                        activity.dp(22),
                        activity.dp(22),
                        activity.dp(22)
                    );
                    dialogLayout.setBackgroundResource(
                        R.drawable.bg_auth_modal_card
                    );
                    TextView titleView = activity.createTextView(
                        19,
                        Color.parseColor("#32E686"),
                        "Success",
                        true
                    );
                    titleView.setGravity(Gravity.CENTER);
                    dialogLayout.addView(
                        titleView,
                        TopUpActivity.marginParams(
                            activity.dp(12)
                        )
                    );
                    // Formats the amount in the currency derived from the selected country's code.
                    String amountText = TopUpActivity.formatAmount(
                        activity.amount,
                        TopUpActivity.currencyFor(
                            activity.selectedCountry.code
                        )
                    );
                    // Example: with status SUCCESS and request_id abc, the summary ends with
                    // "Status: SUCCESS" and "Request ID: abc" on separate lines. An empty
                    // request_id drops that line, and a null operator leaves the Operator value
                    // empty.
                    String summary =
                        "Top-up request submitted successfully.\n\nNumber: " + activity.phoneNumber + "\nCountry: " + activity.selectedCountry.name + "\nOperator: " + (activity.selectedOperator == null ? "" : activity.selectedOperator.label) + "\nAmount: " + amountText + "\nStatus: " + status + (requestId != null && !requestId.isEmpty() ? "\nRequest ID: " + requestId : "");
                    TextView summaryView = activity.createTextView(
                        14,
                        -1,
                        summary,
                        false
                    );
                    summaryView.setGravity(Gravity.CENTER);
                    summaryView.setLineSpacing(activity.dp(2), 1.0F);
                    dialogLayout.addView(
                        summaryView,
                        TopUpActivity.marginParams(
                            activity.dp(16)
                        )
                    );
                    View favoriteButton = activity.createPrimaryButton(
                        "Add Favorite Number"
                    );
                    // Both buttons get the same activity and dialog; only the mode argument, 1 for
                    // favorite and 2 for done, tells their listeners apart.
                    favoriteButton.setOnClickListener(
                        new TopUpDialogClickListener(
                            activity,
                            dialog,
                            1
                        )
                    );
                    dialogLayout.addView(
                        favoriteButton,
                        TopUpActivity.marginParams(
                            activity.dp(10)
                        )
                    );
                    View doneButton = activity.createSecondaryButton(
                        "Done"
                    );
                    doneButton.setOnClickListener(
                        new TopUpDialogClickListener(
                            activity,
                            dialog,
                            2
                        )
                    );
                    dialogLayout.addView(
                        doneButton,
                        TopUpActivity.marginParams(0)
                    );
                    dialog.setContentView(dialogLayout);
                    activity.showStyledDialog(dialog);
                }
            }

            case 1 -> {
                TopUpActivity activity = this.activity;
                ApiResponse response = this.result;
                activity.dismissLoading();
                // Re-enabled before the result is inspected, so the button is usable after every
                // outcome; it is skipped when the field is null.
                if (activity.submitButton != null) {
                    activity.submitButton.setEnabled(true);
                }

                if (ApiErrorHandler.isHandledError(response)) {
                    ApiErrorHandler.handle(
                        activity,
                        activity.rootContainer,
                        response
                    );
                } else if (response != null && response.success) {
                    // Called while pinText is still set, before pinVerified and pinProof are
                    // updated and proceedAfterPin continues the flow.
                    BiometricTxnHelper.prepareBiometricKey(
                        activity,
                        activity.apiClient,
                        activity.rootContainer,
                        activity.pinText
                    );
                    activity.pinVerified = true;
                    activity.biometricAuth = false;
                    JSONObject data = response.data;
                    // The proof is trimmed, and it becomes empty when data or pin_proof is
                    // missing; proceedAfterPin runs either way.
                    activity.pinProof =
                        data != null ? data.optString("pin_proof", "").trim() : "";
                    activity.proceedAfterPin();
                } else {
                    // A null response counts as a failure with an empty code, so it reaches the
                    // generic message below.
                    String errorCode = response != null
                            ? response.code
                            : "";
                    // WRONG_PIN and INVALID_PIN both show the same fixed text instead of the
                    // server message.
                    if ("WRONG_PIN".equalsIgnoreCase(errorCode) || "INVALID_PIN".equalsIgnoreCase(errorCode)) {
                        DialogUi.showErrorDialog(activity, "Incorrect PIN. Please try again.");
                    } else {
                        String message = response != null && !response.message
                            .isEmpty()
                            ? response.message
                            : "PIN could not be verified. Please try again.";
                        DialogUi.showErrorDialog(activity, message);
                    }
                }
            }

            case 2 -> {
                TopUpActivity activity = this.activity;
                ApiResponse response = this.result;
                // Cleared before any branch, so each outcome leaves verifying false.
                activity.verifying = false;
                activity.dismissLoading();
                if (activity.submitButton != null) {
                    activity.submitButton.setEnabled(true);
                }

                if (TopUpActivity.isAppAuthFailure(response)) {
                    DialogUi.showErrorDialog(activity, "App authorization failed. Please update or contact support.");
                } else if (ApiErrorHandler.isHandledError(response)) {
                    ApiErrorHandler.handle(
                        activity,
                        activity.rootContainer,
                        response
                    );
                } else if (!response.success) {
                    // The error is always shown first. If the code also has a known message, the
                    // flow additionally resets to the start.
                    DialogUi.showErrorDialog(activity,
                        activity.errorMessageFor(response)
                    );
                    String knownError = TopUpActivity.knownErrorMessage(
                        response.code
                    );
                    if (knownError != null) {
                        activity.resetToStart(false);
                    }
                } else {
                    // On success all PIN and preview state is cleared and the PIN step opens with
                    // showStepFour(true). The PIN_REQUIRED path of the submit branch passes false
                    // instead.
                    activity.pinText = "";
                    activity.pinVerified = false;
                    activity.pinProof = "";
                    activity.biometricAuth = false;
                    activity.previewToken = "";
                    activity.previewData = null;
                    activity.showStepFour(true);
                }
            }

            default -> {
                TopUpActivity activity = this.activity;
                ApiResponse response = this.result;
                activity.dismissLoading();
                if (TopUpActivity.isAppAuthFailure(response)) {
                    DialogUi.showErrorDialog(activity, "App authorization failed. Please update or contact support.");
                } else if (ApiErrorHandler.isHandledError(response)) {
                    ApiErrorHandler.handle(
                        activity,
                        activity.rootContainer,
                        response
                    );
                } else if (response.success
                    && response.data != null) {
                    activity.previewData = response.data;
                    activity.previewToken = response.data
                        .optString("preview_token", "");
                    // A blank preview token counts as a server error and no card is built.
                    // previewData and previewToken still hold the values from this response.
                    if (activity.previewToken.trim().isEmpty()) {
                        DialogUi.showErrorDialog(activity, "Server error. Top-up preview could not be loaded.");
                    } else {
                        // Each preview that is shown gets a fresh random request ID, and the
                        // fingerprint flag is reset.
                        activity.requestId = UUID.randomUUID().toString();
                        activity.fingerprintDone = false;
                        activity.showStepLabel("Step 5: Review and confirm.");
                        ScrollView bodyScroll = (ScrollView) activity.findViewById(R.id.topupBodyScroll);
                        if (bodyScroll != null) {
                            // Fill-viewport on the outer body stretches its content to at least
                            // the visible height.
                            bodyScroll.setFillViewport(true);
                        }

                        LinearLayout card = activity.createCardLayout();
                        card.setPadding(
                            activity.dp(18),
                            activity.dp(20),
                            activity.dp(18),
                            activity.dp(18)
                        );
                        TextView titleView = activity.createTextView(
                            23,
                            -1,
                            "Top-Up Preview",
                            true
                        );
                        titleView.setGravity(Gravity.CENTER);
                        card.addView(
                            titleView,
                            TopUpActivity.marginParams(
                                activity.dp(14)
                            )
                        );
                        ScrollView detailsScroll = new ScrollView(
                            activity
                        );
                        // The inner scroll keeps its content at natural height and draws into its
                        // padding, so the 8dp bottom padding adds space after the last row while
                        // scrolling.
                        detailsScroll.setFillViewport(false);
                        detailsScroll.setClipToPadding(false);
                        detailsScroll.setPadding(
                            0,
                            0,
                            0,
                            activity.dp(8)
                        );
                        LinearLayout detailsList = new LinearLayout(
                            activity
                        );
                        detailsList.setOrientation(LinearLayout.VERTICAL);
                        detailsList.addView(
                            activity.createDetailRow(
                                "Country",
                                activity.selectedCountry.name
                            ),
                            TopUpActivity.marginParams(
                                activity.dp(8)
                            )
                        );
                        detailsList.addView(
                            activity.createDetailRow(
                                "Number",
                                activity.phoneNumber
                            ),
                            TopUpActivity.marginParams(
                                activity.dp(8)
                            )
                        );
                        detailsList.addView(
                            activity.createDetailRow(
                                "Operator",
                                activity.selectedOperator != null ? activity.selectedOperator.label : ""
                            ),
                            TopUpActivity.marginParams(
                                activity.dp(8)
                            )
                        );
                        detailsList.addView(
                            activity.createDetailRow(
                                "Service Amount",
                                activity.valueOrFallback(
                                    "topup_amount_text",
                                    "topup_amount_bdt",
                                    TopUpActivity.formatAmount(
                                        activity.amount,
                                        TopUpActivity.currencyFor(activity.selectedCountry.code)
                                    )
                                )
                            ),
                            TopUpActivity.marginParams(
                                activity.dp(8)
                            )
                        );
                        // rate_snapshot is preferred, then rate, then 0.0. The Rate row appears
                        // only when rate_applicable is on and the value is finite and positive; a
                        // rate_snapshot of 0.0 hides the row even if rate is positive.
                        double rate = activity.previewData == null ? 0.0D : activity.previewData.optDouble("rate_snapshot", activity.previewData.optDouble("rate", 0.0D));
                        if (activity.isFlagEnabled("rate_applicable")
                            && Double.isFinite(rate)
                            && rate > 0.0D) {
                            detailsList.addView(
                                activity.createDetailRow(
                                    "Rate",
                                    activity.valueOrFallback(
                                        "rate_text",
                                        "rate_snapshot",
                                        "Rate unavailable"
                                    )
                                ),
                                TopUpActivity.marginParams(
                                    activity.dp(8)
                                )
                            );
                        }

                        // The Commission row is added only under its flag, with 0.00 passed as the
                        // fallback value.
                        if (activity.isFlagEnabled("commission_applicable")) {
                            detailsList.addView(
                                activity.createDetailRow("Commission", activity.valueOrFallback("commission_text", "commission_amount", "0.00")),
                                TopUpActivity.marginParams(activity.dp(8))
                            );
                        }

                        // Total Pay, Fee and Balance After rows are always added. The last row
                        // gets zero margin because it ends the list.
                        detailsList.addView(activity.createDetailRow("Total Pay", activity.valueOrFallback("total_pay_text", "total_pay", "Unavailable")), TopUpActivity.marginParams(activity.dp(8)));
                        detailsList.addView(activity.createDetailRow("Fee", activity.valueOrFallback("fee_text", "fee", "Unavailable")), TopUpActivity.marginParams(activity.dp(8)));
                        detailsList.addView(activity.createDetailRow("Balance After", activity.valueOrFallback("balance_after_text", "balance_after", "Unavailable")), TopUpActivity.marginParams(0));
                        detailsScroll.addView(detailsList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        // Height 0 with weight 1 gives the details scroll the card's leftover
                        // height above the hold container, so a long list scrolls inside the card.
                        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F);
                        card.addView(detailsScroll, scrollParams);
                        // The new hold view is stored on the activity, replacing any earlier one.
                        // Its touches go to ActionTouchListener with mode 2.
                        activity.holdButton = new HoldToConfirmView(
                            activity,
                            activity
                        );
                        activity.holdButton.setOnTouchListener(new ActionTouchListener(
                            2,
                            activity
                        ));
                        LinearLayout holdContainer = new LinearLayout(
                            activity
                        );
                        // The hold view sits 12dp below the details at a fixed height of 132dp.
                        holdContainer.setOrientation(LinearLayout.VERTICAL);
                        holdContainer.setPadding(
                            0,
                            activity.dp(12),
                            0,
                            0
                        );
                        holdContainer.addView(activity.holdButton,
                            new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                activity.dp(132)
                            )
                        );
                        card.addView(holdContainer,
                            new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                            )
                        );
                        ViewGroup activityContentContainer = activity.contentContainer;
                        ScrollView measuredScroll = (ScrollView) activity.findViewById(R.id.topupBodyScroll);
                        // Usable body height is the scroll view's height minus its top and bottom
                        // padding, or 0 when the view is not found.
                        int bodyHeight = measuredScroll == null ? 0 : measuredScroll.getHeight() - measuredScroll.getPaddingTop() - measuredScroll.getPaddingBottom();
                        // Fall back to the screen height when the body has not been laid out yet
                        if (bodyHeight <= activity.dp(360)) {
                            // The threshold is dp(360), so any measured body of 360dp or less is
                            // replaced, not only one that has not been laid out yet.
                            bodyHeight = activity.getResources().getDisplayMetrics().heightPixels - activity.dp(250);
                        }

                        // Example at density 1: a 300px body falls back, so on an 800px screen
                        // bodyHeight is 550 and cardHeight is max(420, 550) = 550. On a 640px
                        // screen bodyHeight is 390, so cardHeight becomes 420.
                        int cardHeight = Math.max(activity.dp(420), bodyHeight);
                        // The card is added to contentContainer without removing any of its
                        // existing children.
                        activityContentContainer.addView(
                            card,
                            new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                cardHeight
                            )
                        );
                    }
                } else {
                    // Any failure, or a success without data, shows errorMessageFor's text. The
                    // flow resets to the start only for codes that have a known message.
                    DialogUi.showErrorDialog(activity,
                        activity.errorMessageFor(response)
                    );
                    String knownError = TopUpActivity.knownErrorMessage(
                        response.code
                    );
                    if (knownError != null) {
                        activity.resetToStart(false);
                    }
                }
            }
        }
    }
}
