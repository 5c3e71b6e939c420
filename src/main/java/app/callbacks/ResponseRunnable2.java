/*
 * Applies an ApiResponse to RegisterActivity for one registration step, chosen by mode. Modes 0, 1
 * and 2 and the default branch first dismiss the progress indicator, then stop if the activity is
 * finishing or destroyed; after that they either show an error or advance the activity to its next
 * step. Modes 3 and 4 both hand the response to handleRegisterResult. The code creates views and a
 * dialog, and Android requires that to happen on the main thread.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solriro.app.R;
import com.solriro.app.RegisterActivity;

import app.api.ApiResponse;
import core.ClickFeedback;

import org.json.JSONObject;

public final class ResponseRunnable2 implements Runnable {

    /**
     * mode selects the branch in run. Any value outside 0–4 falls into the default, email-check
     * branch.
     */
    public final int mode; public final RegisterActivity activity; public final ApiResponse response; public ResponseRunnable2(RegisterActivity activity, ApiResponse response, int mode) { this.mode = mode;

        this.activity = activity;
        this.response = response;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Progress is dismissed before the lifecycle check, so it closes even when the
                // activity is going away.
                activity.dismissProgress();

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // Phone-check result. On success, onPhoneChecked moves the flow on; on failure,
                // friendlyError builds the message, with the given text as the fallback.
                if (!response.success) {
                    activity.showError(activity.friendlyError("Phone number could not be checked.", response));
                } else {
                    activity.onPhoneChecked();
                }

                break;
            case 1:
                ApiResponse      response2               = this.response;

                activity.dismissProgress();

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // These specific cases are tested before the generic success flag, so their
                // messages take precedence over the friendlyError text.
                if (RegisterActivity.isDocumentAlreadyUsed(response2)) {
                    activity.showError("This NID/Passport is already used by another account.");
                } else if (RegisterActivity.isOtpExpired(response2)) {
                    activity.showError("Registration session expired. Please start again.");
                } else if (!response2.success) {
                    activity.showError(activity.friendlyError("Document information could not be verified. Please try again.", response2));
                } else {
                    JSONObject data = response2.data;

                    String registerToken = "";

                    // The register_token value is passed first and pre_auth_token second. When
                    // data is null, the token stays empty.
                    if (data != null) {
                        String primary = data.optString("register_token", "");
                        String fallback = data.optString("pre_auth_token", "");
                        registerToken = RegisterActivity.firstNonBlank(primary, fallback);
                    }

                    // Assigned even when empty, so a response without a token replaces any earlier
                    // token with "".
                    activity.kycToken = registerToken;

                    if (registerToken.isEmpty()) {
                        activity.showError("Identity verification response was incomplete. Please try again.");
                    } else {
                        // The details fingerprint is recorded only after a token has been
                        // obtained, just before the document step is shown.
                        activity.detailsFingerprint = activity.detailsFingerprintOf();
                        activity.showDocumentStep();
                    }
                }

                break;
            case 2:
                ApiResponse      response3               = this.response;

                activity.dismissProgress();

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                // An expired session clears the verification state and returns the user to the
                // review step, then shows an error telling them to request a new OTP there.
                if ("REGISTER_SESSION_EXPIRED".equals(RegisterActivity.errorCodeOf(response3))) {
                    activity.clearVerificationSession();
                    activity.showReviewStep();
                    activity.showError("Your OTP session expired. Please request a new OTP from the review page.");
                    return;
                }

                // The OTP-expired and OTP-invalid messages come from string resources and are
                // checked before the generic failure.
                if (RegisterActivity.isOtpExpired(response3)) {
                    activity.showError(activity.getString(R.string.auth_error_otp_expired));
                    return;
                }

                if (RegisterActivity.isOtpInvalid(response3)) {
                    activity.showError(activity.getString(R.string.auth_error_otp_invalid));
                    return;
                }

                if (!response3.success) {
                    activity.showError(activity.friendlyError("OTP could not be verified. Please try again.", response3));
                    return;
                }

                activity.dismissProgress();

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (!response3.success) {
                    activity.showError(activity.friendlyError("Registration could not be completed.", response3));
                    return;
                }

                String errorCode = RegisterActivity.errorCodeOf(response3);
                JSONObject data2 = response3.data;

                // Review is required when either boolean flag is true or account_status equals
                // "REVIEW" in any letter case, for example "review". A null data object counts as
                // no review.
                boolean reviewRequired = data2 != null && (
                        data2.optBoolean("review_required", false)
                                || data2.optBoolean("requires_admin_review", false)
                                || "REVIEW".equalsIgnoreCase(data2.optString("account_status", ""))
                );

                // The error code is also checked on success, so a code containing REVIEW or
                // PENDING chooses the under-review message even without the data flags.
                boolean reviewCode = errorCode.contains("REVIEW")
                        || errorCode.contains("PENDING");

                // Under review gives the submitted-for-review text; otherwise the user gets the
                // account-created text that asks them to log in.
                String finalMessage = reviewRequired || reviewCode
                        ? "Registration submitted. Your account is under review."
                        : "Your Lumen Wallet account has been created successfully.\nPlease login to continue.";

                ClickFeedback.playClickIfAvailable(activity);

                Dialog dialog = new Dialog(activity);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog is not cancelable, so the back key and taps outside it do not dismiss
                // it; only the OK button's listener acts on it.
                dialog.setCancelable(false);

                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setGravity(Gravity.CENTER_HORIZONTAL);
                // Padding and margins are given in dp and converted to pixels through the
                // activity.
                card.setPadding(activity.dpToPx(22), activity.dpToPx(22), activity.dpToPx(22), activity.dpToPx(22));
                card.setBackgroundResource(R.drawable.bg_auth_modal_card);

                TextView title = new TextView(activity);
                title.setText("Congratulations!");
                title.setTextColor(Color.parseColor("#32E686"));
                title.setTextSize(20f);
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setGravity(Gravity.CENTER);

                card.addView(title, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                ));

                TextView message = new TextView(activity);
                message.setText(finalMessage);
                message.setTextColor(Color.WHITE);
                message.setTextSize(15f);
                message.setGravity(Gravity.CENTER);

                LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                messageParams.topMargin = activity.dpToPx(12);
                card.addView(message, messageParams);

                Button okButton = new Button(activity);
                okButton.setAllCaps(false);
                okButton.setText("OK");
                okButton.setTextColor(Color.parseColor("#08203F"));
                okButton.setTextSize(15f);
                okButton.setTypeface(okButton.getTypeface(), Typeface.BOLD);
                okButton.setBackgroundResource(R.drawable.bg_primary_button);
                // The listener receives the dialog and action 3, so closing the dialog and what
                // happens next are left to it.
                okButton.setOnClickListener(new RegisterDialogListener(activity, dialog, 3));

                LinearLayout.LayoutParams okParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        activity.dpToPx(52)
                );

                okParams.topMargin = activity.dpToPx(18);
                card.addView(okButton, okParams);

                dialog.setContentView(card);
                // The dialog is shown through the activity's styling helper rather than by a
                // direct call to show.
                activity.showStyledDialog(dialog);

                break;
            case 3:
                // Modes 3 and 4 act the same way; the activity handles the whole response,
                // including progress and error display.
                activity.handleRegisterResult(response);
                break;
            case 4:
                activity.handleRegisterResult(response);
                break;
            default:
                // Email-check result. An already-registered email or an expired session gets its
                // own message before the generic failure; success moves to the identity step.
                activity.dismissProgress();

                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }

                if (RegisterActivity.isEmailAlreadyRegistered(response)) {
                    activity.showError("This email is already registered. Please login.");
                } else if (RegisterActivity.isOtpExpired(response)) {
                    activity.showError("Registration session expired. Please start again.");
                } else if (!response.success) {
                    activity.showError(activity.friendlyError("Email could not be verified. Please try again.", response));
                } else {
                    activity.showIdentityStep();
                }

                break;
        }
    }
}
