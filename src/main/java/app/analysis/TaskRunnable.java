/*
 * Runs one of several unrelated jobs chosen by an integer kind, using four untyped arguments that
 * each case casts to its own types. Kinds 2, 4 and 8 do blocking work: an add-money submit, a
 * reverse geocode and a support-ticket fetch. Kind 2 hands its outcome to the UI thread, and kind
 * 8 posts its completion through a main-thread handler. Kinds 3, 5, 6 and 9 handle a finished
 * ApiResponse by updating an activity's views and state. Kind 7 sends a package-local broadcast.
 * The caller must pair each kind with arguments of the expected types in the expected order.
 */
package app.analysis;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;


import com.solriro.app.AddMoneyActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.R;
import com.solriro.app.RegisterActivity;
import com.solriro.app.SupportFirebaseMessagingService;
import com.solriro.app.ToolsActivity;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.SupportPush;
import app.callbacks.AddMoneyResultTask;
import app.callbacks.AddMoneyTask;
import app.callbacks.Geocoding;
import app.callbacks.PendingFinancialRecovery;
import app.callbacks.ResultCallback2;
import app.callbacks.SupportTicketCache;
import com.solriro.app.base.ActivityHost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Values 2 through 9 select a branch in run. Any other value makes run return without doing
     * anything, because the switch has no default.
     */
    public final int kind;
    /**
     * The meaning of the four arguments changes with kind. A value of the wrong type fails with
     * ClassCastException only when run executes, not when the object is built.
     */
    public final Object firstArg;
    public final Object secondArg;
    public final Object thirdArg;
    public final Object fourthArg;

    /**
     * kind is the last parameter, after the four arguments it governs.
     */
    public TaskRunnable(Object firstArg, Object secondArg, Object thirdArg, Object fourthArg, int kind) {
        this.kind = kind;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.thirdArg = thirdArg;
        this.fourthArg = fourthArg;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Builds the add-money request body, records it as a pending recovery operation, posts
            // it, and hands the result to the UI thread. All failures end in the same AddMoneyTask
            // kind 3.
            case 2:
                AddMoneyActivity addMoneyActivity = (AddMoneyActivity) this.firstArg;
                String requestInput = (String) this.secondArg;
                String transactionId = (String) this.thirdArg;
                String senderNumber = (String) this.fourthArg;
                try {
                    JSONObject payload = addMoneyActivity.buildRequestBody(requestInput);
                    payload.put("transaction_id", transactionId);
                    payload.put("sender_number", senderNumber);
                    try {
                        // The pending id is stored on the activity before the post is sent, so it
                        // is already set when either result task runs on the UI thread.
                        addMoneyActivity.pendingRequestId = PendingFinancialRecovery.queueOperation(addMoneyActivity, "ADD_MONEY", "add_money/submit.php", payload);
                        ApiResponse addMoneyResponse = addMoneyActivity.authStore.post("add_money/submit.php", payload, 60000);
                        addMoneyActivity.runOnUiThread(new AddMoneyResultTask(addMoneyActivity, addMoneyResponse, 1));
                        return;
                    } catch (Exception e) {
                        addMoneyActivity.runOnUiThread(new AddMoneyTask(addMoneyActivity, 3));
                        return;
                    }
                } catch (Exception e) {
                    addMoneyActivity.runOnUiThread(new AddMoneyTask(addMoneyActivity, 3));
                    return;
                }
            // Handles the create-ticket response. The in-flight flag and the loading indicator are
            // cleared first, so both success and failure leave the form ready to resubmit.
            case 3:
                ContactUsActivity contactUsActivity = (ContactUsActivity) this.firstArg;
                ApiResponse apiResponse = (ApiResponse) this.secondArg;
                Button button = (Button) this.thirdArg;
                Dialog dialog = (Dialog) this.fourthArg;
                contactUsActivity.submitInFlight = false;
                contactUsActivity.dismissLoading();
                if (apiResponse.success) {
                    JSONObject ticketData = apiResponse.data;
                    // Null data or a missing ticket object gives an empty ticket id, which leads
                    // to the submitted dialog with an empty JSON object instead of opening a
                    // ticket.
                    JSONObject ticket = ticketData == null ? null : ticketData.optJSONObject("ticket");
                    String ticketId = ticket != null ? ContactUsActivity.optTrimmedString(ticket, "ticket_id", "") : "";
                    // The dismiss listener is removed first, so this programmatic dismiss does not
                    // run it.
                    dialog.setOnDismissListener(null);
                    dialog.dismiss();
                    // The activity's field is cleared only when it still points at this dialog, so
                    // a newer dialog reference is kept.
                    if (contactUsActivity.createTicketDialog == dialog) {
                        contactUsActivity.createTicketDialog = null;
                    }
                    contactUsActivity.resetDraft();
                    if (!ticketId.isEmpty()) {
                        contactUsActivity.openTicket(ticketId);
                        return;
                    } else {
                        contactUsActivity.showSubmittedDialog(ticket == null ? new JSONObject() : ticket);
                        return;
                    }
                }
                // Only reached on failure: the button is re-enabled and its label restored before
                // the error message is shown.
                button.setEnabled(true);
                button.setText("Create Ticket");
                contactUsActivity.showMessage(contactUsActivity.errorMessage(apiResponse));
                return;
            case 4:
                Geocoder geocoder = (Geocoder) this.firstArg;
                Location location = (Location) this.secondArg;
                ActivityHost activityHost = (ActivityHost) this.thirdArg;
                ResultCallback2 resultCallback = (ResultCallback2) this.fourthArg;
                // Starts as an empty list, so a geocoder exception or a null result still produces
                // a call to notifyResult.
                List addresses = Collections.EMPTY_LIST;
                try {
                    // Geocoder.getFromLocation blocks while it looks up the address, and at most
                    // one result is requested.
                    List<Address> fromLocation = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (fromLocation != null) {
                        addresses = fromLocation;
                    }
                } catch (Exception e) {
                }
                Geocoding.notifyResult(activityHost, resultCallback, Geocoding.countryCodeFrom(addresses));
                return;
            // Handles the registration location check. The progress indicator is dismissed before
            // any early return, so it is hidden even when the response is ignored.
            case 5:
                RegisterActivity registerActivity = (RegisterActivity) this.firstArg;
                String detailsFingerprint = (String) this.secondArg;
                ApiResponse locationResponse = (ApiResponse) this.thirdArg;
                Location verifiedLocation = (Location) this.fourthArg;
                registerActivity.dismissProgress();
                // A fingerprint that no longer matches the activity's current details means the
                // user changed them after the request was sent, so the stale response is dropped.
                if (registerActivity.isFinishing() || registerActivity.isDestroyed() || !detailsFingerprint.equals(registerActivity.detailsFingerprintOf())) {
                    return;
                }
                // Success needs both a successful response and non-null data. A successful
                // response without data falls through to the error message.
                if (locationResponse.success) {
                    JSONObject sessionData = locationResponse.data;
                    if (sessionData != null) {
                        registerActivity.applyRegisterSession(sessionData);
                        // Stores a copy of the verified location along with the fingerprint it was
                        // checked against, tying the verification to those details.
                        registerActivity.location = new Location(verifiedLocation);
                        registerActivity.locationFingerprint = detailsFingerprint;
                        registerActivity.clearVerificationSession();
                        registerActivity.populateReview();
                        registerActivity.updateSubmitEnabled();
                        return;
                    }
                }
                registerActivity.showError(registerActivity.friendlyError("Registration location could not be verified.", locationResponse));
                return;
            // Handles a KYC image upload response. A response whose token no longer matches the
            // activity's current kycToken is discarded.
            case 6:
                RegisterActivity uploadActivity = (RegisterActivity) this.firstArg;
                String kycToken = (String) this.secondArg;
                ApiResponse uploadResponse = (ApiResponse) this.thirdArg;
                Runnable onUploaded = (Runnable) this.fourthArg;
                uploadActivity.dismissProgress();
                if (uploadActivity.isFinishing() || uploadActivity.isDestroyed() || !kycToken.equals(uploadActivity.kycToken)) {
                    return;
                }
                if (!uploadResponse.success) {
                    uploadActivity.dismissProgress();
                    if (uploadActivity.isFinishing() || uploadActivity.isDestroyed()) {
                        return;
                    }
                    // An expired or mismatched registration session resets the verification
                    // session without showing an error.
                    if ("REGISTER_SESSION_EXPIRED".equals(RegisterActivity.errorCodeOf(uploadResponse)) || "KYC_SESSION_MISMATCH".equals(RegisterActivity.errorCodeOf(uploadResponse))) {
                        uploadActivity.resetVerificationSession();
                        return;
                    }
                    String errorCode = RegisterActivity.errorCodeOf(uploadResponse);
                    int httpStatus = uploadResponse.httpStatus;
                    // Checks run in this order, so a 404 whose code contains UNAUTHORIZED shows
                    // the authorization message. A 500 with code KYC_REQUIRED shows the
                    // document-and-selfie message.
                    if (httpStatus == 401 || httpStatus == 403 || errorCode.contains("UNAUTHORIZED") || errorCode.contains("AUTH_REQUIRED")) {
                        uploadActivity.showError("KYC upload is not authorized. Please restart registration and try again.");
                        return;
                    } else if (httpStatus == 404 || errorCode.contains("NOT_FOUND")) {
                        uploadActivity.showError("KYC upload service is not available. Please try again later.");
                        return;
                    } else if (errorCode.contains("KYC_REQUIRED")) {
                        uploadActivity.showError("Document photo and selfie are required.");
                        return;
                    } else {
                        uploadActivity.showError(uploadActivity.friendlyError("Verification image could not be uploaded.", uploadResponse));
                        return;
                    }
                }
                // Runs only after a successful upload, on the same thread as this runnable.
                onUploaded.run();
                return;
            // Relays a support push as a broadcast that carries the type, ticket id and message
            // id, each passed through SupportPush.trimOrEmpty.
            case 7:
                SupportFirebaseMessagingService messagingService = (SupportFirebaseMessagingService) this.firstArg;
                String pushType = (String) this.secondArg;
                String pushTicketId = (String) this.thirdArg;
                String pushMessageId = (String) this.fourthArg;
                // The result is discarded. The call throws NullPointerException when
                // messagingService is null.
                messagingService.getClass();
                Intent intent = new Intent("com.solriro.app.SUPPORT_PUSH");
                // Setting the package limits delivery to receivers in the app's own package.
                intent.setPackage(messagingService.getPackageName());
                intent.putExtra("type", SupportPush.trimOrEmpty(pushType));
                intent.putExtra("ticket_id", SupportPush.trimOrEmpty(pushTicketId));
                intent.putExtra("message_id", SupportPush.trimOrEmpty(pushMessageId));
                messagingService.sendBroadcast(intent);
                return;
            // Fetches one support ticket's details and merges them into SupportTicketCache. The
            // cleanup in the finally block runs whether the fetch succeeds, fails or throws.
            case 8:
                String detailsTicketId = (String) this.firstArg;
                String messageId = (String) this.secondArg;
                Context context = (Context) this.thirdArg;
                Runnable onComplete = (Runnable) this.fourthArg;
                try {
                    // Both ids are URL-encoded. For ticket "A 1" and message " 7 ", the path
                    // becomes support/details.php?ticket_id=A%201&message_id=7.
                    String detailsPath = "support/details.php?ticket_id=" + Uri.encode(detailsTicketId);
                    String trimmedMessageId = messageId == null ? "" : messageId.trim();
                    // A null or whitespace-only message id adds no message_id parameter.
                    if (!trimmedMessageId.isEmpty()) {
                        detailsPath = detailsPath + "&message_id=" + Uri.encode(trimmedMessageId);
                    }
                    // Exceptions from the request or the merge are swallowed. The cache is updated
                    // only for a successful response with non-null data.
                    ApiResponse detailsResponse = new ApiClient(context).get(detailsPath);
                    if (detailsResponse.success) {
                        JSONObject ticketDetails = detailsResponse.data;
                        if (ticketDetails != null) {
                            SupportTicketCache.mergeTicketUpdate(context, detailsTicketId, ticketDetails);
                        }
                    }
                } catch (Exception e) {
                } finally {
                    // Removing the key lets a later request for this ticket go ahead. The set is
                    // locked because HashSet is not thread-safe.
                    HashSet pendingKeys = SupportTicketCache.pendingKeys;
                    synchronized (pendingKeys) {
                        pendingKeys.remove(detailsTicketId);
                    }
                    // onComplete is posted to the main handler, so it runs on that handler's
                    // thread, and then the callbacks queued for this ticket are drained.
                    SupportTicketCache.mainHandler.post(onComplete);
                    SupportTicketCache.drainCallbacks(detailsTicketId);
                }
                return;
            // Renders a rate-calculation response as a card in resultContainer. The button is the
            // second argument.
            case 9:
                ToolsActivity toolsActivity = (ToolsActivity) this.firstArg;
                ApiResponse rateResponse = (ApiResponse) this.thirdArg;
                LinearLayout resultContainer = (LinearLayout) this.fourthArg;
                Pattern pattern = ToolsActivity.validCodePattern;
                // A finished activity or a tab other than "rate" returns before the button is
                // re-enabled, leaving it disabled.
                if (toolsActivity.isFinishing() || toolsActivity.isDestroyed() || !"rate".equals(toolsActivity.selectedTab)) {
                    return;
                }
                ((Button) this.secondArg).setEnabled(true);
                // A null response, a failed response, or a response with null data shows a status
                // message instead of the card.
                if (rateResponse == null || !rateResponse.success || rateResponse.data == null) {
                    String statusMessage;
                    // The server's message is used unless it is empty or the response is null. In
                    // those cases a fixed retry text is used.
                    if (rateResponse == null || (statusMessage = rateResponse.message).isEmpty()) {
                        statusMessage = "Rate could not be calculated. Please try again.";
                    }
                    toolsActivity.showStatus(resultContainer, statusMessage);
                    return;
                }
                resultContainer.removeAllViews();
                JSONObject rateData = rateResponse.data;
                // Each row is a label and a formatted value. Row 0 is always the receiver amount
                // and the last row is always "You pay", so the card can place them specially.
                ArrayList rows = new ArrayList();
                // optDouble defaults every missing amount to 0.0, so a partial response still
                // renders, with zeros.
                rows.add(new String[]{"Receiver gets", ToolsActivity.formatAmount(rateData.optDouble("amount_bdt", 0.0d), "BDT")});
                // For country code MY the list holds five rows in MYR plus the BDT receiver
                // amount. Otherwise it holds three rows, all in BDT.
                if ("MY".equals(rateData.optString("country_code", ""))) {
                    rows.add(new String[]{"Send amount", ToolsActivity.formatAmount(rateData.optDouble("amount_rm", 0.0d), "MYR")});
                    rows.add(new String[]{"Fee", ToolsActivity.formatAmount(rateData.optDouble("fee_rm", 0.0d), "MYR")});
                    rows.add(new String[]{"Rate", String.format(Locale.US, "RM 1 = BDT %.2f", Double.valueOf(rateData.optDouble("exchange_rate", 0.0d)))});
                    rows.add(new String[]{"You pay", ToolsActivity.formatAmount(rateData.optDouble("total_debit_rm", 0.0d), "MYR")});
                } else {
                    rows.add(new String[]{"Fee", ToolsActivity.formatAmount(rateData.optDouble("fee_bdt", 0.0d), "BDT")});
                    rows.add(new String[]{"You pay", ToolsActivity.formatAmount(rateData.optDouble("total_debit_bdt", 0.0d), "BDT")});
                }
                LinearLayout card = new LinearLayout(toolsActivity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setPadding(toolsActivity.dp(16), toolsActivity.dp(16), toolsActivity.dp(16), toolsActivity.dp(16));
                card.setBackground(toolsActivity.createRoundedBackground(toolsActivity.getColor(R.color.zpay_input), 18));
                String providerName = rateData.optString("provider_name", "");
                TextView headerText = toolsActivity.createText(12, toolsActivity.getColor(R.color.zpay_text_muted), !providerName.isEmpty() ? providerName + " receiver gets" : "Receiver gets", true);
                headerText.setGravity(Gravity.CENTER);
                card.addView(headerText, ToolsActivity.matchWidthParams());
                // The large centred amount repeats row 0's value.
                TextView amountText = toolsActivity.createText(26, -1, ((String[]) rows.get(0))[1], true);
                amountText.setGravity(Gravity.CENTER);
                amountText.setPadding(0, toolsActivity.dp(4), 0, toolsActivity.dp(12));
                card.addView(amountText, ToolsActivity.matchWidthParams());
                View divider = new View(toolsActivity);
                divider.setBackgroundColor(1084274397);
                // The height is 1 dp, giving a thin full-width line.
                card.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolsActivity.dp(1)));
                // Middle rows only; the first and last entries are shown separately
                for (int row = 1; row < rows.size() - 1; row++) {
                    // For MY the middle rows are Send amount, Fee and Rate. Otherwise only Fee is
                    // shown here.
                    LinearLayout rowLayout = new LinearLayout(toolsActivity);
                    rowLayout.setPadding(0, toolsActivity.dp(9), 0, toolsActivity.dp(9));
                    rowLayout.addView(toolsActivity.createText(14, toolsActivity.getColor(R.color.zpay_text_muted), ((String[]) rows.get(row))[0], false), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                    rowLayout.addView(toolsActivity.createText(14, -1, ((String[]) rows.get(row))[1], true));
                    card.addView(rowLayout, ToolsActivity.matchWidthParams());
                }
                LinearLayout totalRow = new LinearLayout(toolsActivity);
                totalRow.setGravity(Gravity.CENTER_VERTICAL);
                totalRow.setPadding(toolsActivity.dp(14), toolsActivity.dp(12), toolsActivity.dp(14), toolsActivity.dp(12));
                totalRow.setBackground(toolsActivity.createRoundedBackground(523429510, 14));
                totalRow.addView(toolsActivity.createText(15, -3538974, "You pay", true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
                // Reads the value from the last row, which is the MYR or BDT total debit depending
                // on the branch above.
                totalRow.addView(toolsActivity.createText(19, toolsActivity.getColor(R.color.zpay_green), ((String[]) rows.get(rows.size() - 1))[1], true));
                // matchWidthParams is called again for each view because setMargins changes the
                // returned params object, and a shared object would carry one view's margins to
                // the other.
                ViewGroup.MarginLayoutParams matchWidthParams = ToolsActivity.matchWidthParams();
                matchWidthParams.setMargins(0, toolsActivity.dp(6), 0, 0);
                card.addView(totalRow, matchWidthParams);
                ViewGroup.MarginLayoutParams matchWidthParams2 = ToolsActivity.matchWidthParams();
                matchWidthParams2.setMargins(0, toolsActivity.dp(16), 0, 0);
                resultContainer.addView(card, matchWidthParams2);
                // provider_enabled defaults to true, so the unavailable notice is added under the
                // card only when the response explicitly sets it to false.
                if (!rateData.optBoolean("provider_enabled", true)) {
                    StringBuilder unavailableText = new StringBuilder();
                    unavailableText.append(providerName);
                    unavailableText.append(" is currently unavailable.");
                    resultContainer.addView(toolsActivity.createText(14, toolsActivity.getColor(R.color.zpay_amber), unavailableText.toString(), false));
                    return;
                }
                return;
        }
    }
}
