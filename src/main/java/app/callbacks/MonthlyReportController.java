/*
 * Drives a dialog for verifying an email address and switching monthly report delivery on or off.
 * Each network call runs on a single-thread executor and carries the requestId and sessionToken
 * captured when it was submitted. onReportResult accepts an answer only while that id is still
 * current, the dialog is showing, the activity is alive and the stored session token is unchanged.
 * Successful responses are parsed by updateState into a MonthlyReportPreferences snapshot, which
 * refreshViews turns into visibility, enabled state and countdown text. The processing flag blocks
 * a second request until a result arrives, and close() makes every outstanding request stale.
 */
package app.callbacks;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.solriro.app.R;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.scheduling.ApiSession;
import app.session.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Monthly report dialog state and API operations.
public final class MonthlyReportController implements AutoCloseable {
    public final Activity activity;
    /**
     * Wraps the given ApiClient together with the session store; isRequestCurrent reads the live
     * session token from its sessionManager.
     */
    public final ApiSession apiClient;
    /**
     * Receives challenge responses after the dialog has been dismissed.
     */
    public final ResponseConsumer resultSink;
    /**
     * A single worker runs requests one at a time in submission order; close() stops it with
     * shutdownNow, which interrupts a running task.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ticks once a second while the dialog is open, so the retry and code-expiry countdowns stay
     * current. DialogDismissAction 0 and close() remove it.
     */
    public final Runnable uiCallback = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once the controller is closed or the dialog field is cleared, so
            // the loop ends by itself.
            if (closed || dialog == null) return;
            refreshViews();
            handler.postDelayed(this, 1000L);
        }
    };

    public Dialog dialog;
    public EditText codeInput;
    public TextView messageView;
    public MaterialSwitch deliverySwitch;
    public Button sendCodeButton;
    public Button verifyButton;
    public Button connectButton;
    /**
     * Last parsed server state; null means no report account is loaded, and refreshViews then
     * shows only the connect button and message.
     */
    public MonthlyReportPreferences state;
    /**
     * Set while a request is in flight; loadReport and requestOperation return early while it is
     * true, and onReportResult resets it.
     */
    public boolean processing;
    public boolean closed;
    /**
     * Generation counter compared with the id each request captured; in this class only close()
     * advances it.
     */
    public int requestId;
    /**
     * Session token a request is tied to; a result is discarded and the dialog dismissed if the
     * stored token no longer matches.
     */
    public String sessionToken;

    //constructor
    public MonthlyReportController(
            Activity activity,
            ApiClient apiClient,
            SessionManager sessionStore
    ) {
        this.activity = activity;
        this.apiClient = new ApiSession(apiClient, sessionStore);
        resultSink = new ResponseConsumer(activity, sessionStore);
    }

    @Override
    public final void close() {
        // closed and the id bump come first, so any result delivered afterwards fails
        // isRequestCurrent.
        closed = true;
        requestId++;
        // Passing null removes every pending callback and message, including the uiCallback
        // ticker.
        handler.removeCallbacksAndMessages(null);
        if (dialog != null) {
            dialog.dismiss();
        }
        executor.shutdownNow();
    }

    //load report
    public final void loadReport() {
        if (processing || dialog == null) {
            return;
        }
        // The id and token are captured now so the result can be matched against the state at
        // submit time.
        int id = requestId;
        String token = sessionToken;
        processing = true;
        showMessage(activity.getString(R.string.monthly_reports_loading), false);
        refreshViews();
        executor.execute(new MonthlyReportTask(this, token, id));
    }

    //request operation
    public final void requestOperation(String operation) {
        if (processing || state == null || dialog == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // send_code proceeds only for an available, unverified account under its daily limit whose
        // retry wait is exactly zero.
        if ("send_code".equals(operation)
                && (!state.available
                || state.verified
                || state.dailyLimitReached
                || state.remainingSeconds(state.retryAfterSeconds, now) != 0)) {
            return;
        }
        // verify also needs a pending code that has not yet expired.
        if ("verify".equals(operation)
                && (!state.available
                || state.verified
                || !state.codePending
                || state.remainingSeconds(state.codeExpiresInSeconds, now) <= 0)) {
            return;
        }
        // Blocked when unverified, or when delivery is off and the service is unavailable; this is
        // the same rule refreshViews uses to enable the delivery switch.
        if (("enable".equals(operation) || "disable".equals(operation))
                && (!state.verified || !state.enabled && !state.available)) {
            return;
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("operation", operation);
            // Six-digit verification code validation.
            if ("verify".equals(operation)) {
                String code = codeInput.getText().toString().trim();
                if (!code.matches("[0-9]{6}")) {
                    // An invalid code stops here without setting processing, so the user can
                    // correct it and try again.
                    showMessage(activity.getString(R.string.monthly_reports_code_format), true);
                    codeInput.requestFocus();
                    return;
                }
                payload.put("code", code);
            }
        } catch (Exception exception) {
            // If building the payload throws, nothing is sent and processing stays false.
            return;
        }
        int id = requestId;
        String token = sessionToken;
        processing = true;
        refreshViews();
        // ImageUpdateTask receives the payload, the captured token and id, and the operation name.
        executor.execute(new ImageUpdateTask(this, token, payload, id, operation));
    }

    //on report result
    public final void onReportResult(int id, ApiResponse response, String message, boolean success) {
        // Stale results are dropped without touching processing or the views.
        if (!isRequestCurrent(id)) return;
        // A challenge response closes the dialog and goes to resultSink; processing is left
        // unchanged on this path.
        if (ApiErrorHandler.isChallengeResponse(response)) {
            dialog.dismiss();
            resultSink.accept(response);
            return;
        }
        processing = false;
        try {
            // Null or unsuccessful responses jump to the catch below, which also catches any
            // IllegalArgumentException thrown from updateState.
            if (response == null || !response.success) {
                throw new IllegalArgumentException();
            }
            updateState(response.data);
            // An empty success message on an unavailable account is replaced by the paused text.
            showMessage(
                    message.isEmpty() && !state.available
                            ? activity.getString(R.string.monthly_reports_paused)
                            : message,
                    success
            );
        } catch (IllegalArgumentException exception) {
            // Clearing state returns the dialog to its connect-button view on the next
            // refreshViews.
            state = null;
            codeInput.getText().clear();
            // Show backend messages only for monthly-report error codes; anything else gets a generic message.
            String userMessage = response != null
                    && !response.success
                    && response.code != null
                    && response.code.startsWith("USER_REPORT_")
                    ? errorMessageFor(response)
                    : activity.getString(R.string.monthly_reports_unavailable);
            showMessage(userMessage, true);
        }
        // Runs on both paths so the spinner hides and controls re-enable.
        refreshViews();
    }

    //error message for
    public final String errorMessageFor(ApiResponse response) {
        // The server text is used only when the code has the USER_REPORT_ prefix and the message
        // is non-blank and at most 300 characters; a 301-character message, for example, falls
        // back to the unknown-error string.
        if (response != null) {
            String message = response.message;
            if (response.code != null
                    && response.code.startsWith("USER_REPORT_")
                    && message != null
                    && message.length() <= 300
                    && !message.trim().isEmpty()) {
                return message;
            }
        }
        return activity.getString(R.string.monthly_reports_unknown);
    }

    public final void showMessage(String message, boolean error) {
        messageView.setText(message);
        messageView.setTextColor(activity.getColor(error
                ? R.color.zpay_error
                : R.color.zpay_text_muted));
        // An empty string hides the view entirely, which is how callers clear it.
        messageView.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
        // Errors use an assertive live region so accessibility services announce them at once;
        // other text is polite.
        messageView.setAccessibilityLiveRegion(error
                ? View.ACCESSIBILITY_LIVE_REGION_ASSERTIVE
                : View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    public final void refreshViews() {
        if (dialog == null) return;
        long now = SystemClock.elapsedRealtime();
        boolean hasState = state != null;
        // INVISIBLE keeps the indicator's space reserved, so the layout does not shift when a
        // request starts or ends.
        dialog.findViewById(R.id.monthlyReportProgress)
                .setVisibility(processing ? View.VISIBLE : View.INVISIBLE);
        dialog.findViewById(R.id.monthlyReportAccount)
                .setVisibility(hasState ? View.VISIBLE : View.GONE);
        // Delivery switch is shown only after the address is verified.
        dialog.findViewById(R.id.monthlyReportToggleRow)
                .setVisibility(hasState && state.verified ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.monthlyReportCodeForm)
                .setVisibility(hasState && !state.verified && state.codePending ? View.VISIBLE : View.GONE);
        sendCodeButton.setVisibility(hasState && !state.verified ? View.VISIBLE : View.GONE);
        dialog.findViewById(R.id.monthlyReportQuota)
                .setVisibility(hasState && !state.verified ? View.VISIBLE : View.GONE);
        // The connect button stays visible but disabled while processing.
        connectButton.setVisibility(hasState ? View.GONE : View.VISIBLE);
        connectButton.setEnabled(!processing);
        codeInput.setEnabled(!processing);
        // Everything below reads state, so it must be non-null from here on.
        if (!hasState) {
            return;
        }
        ((TextView) dialog.findViewById(R.id.monthlyReportEmail)).setText(state.emailMasked);
        TextView verified = dialog.findViewById(R.id.monthlyReportVerified);
        verified.setText(state.verified
                ? R.string.monthly_reports_verified
                : R.string.monthly_reports_unverified);
        // Green once verified, amber otherwise.
        int accent = activity.getColor(state.verified ? R.color.zpay_green : R.color.zpay_amber);
        verified.setTextColor(accent);
        // Translucent tint for the status badge.
        GradientDrawable badge = new GradientDrawable();
        // Alpha 24 of 255, about 9 percent, over the accent's RGB gives a light tint behind the
        // status label.
        badge.setColor(Color.argb(24, Color.red(accent), Color.green(accent), Color.blue(accent)));
        // 6 dp converted to pixels; at density 2.75 that is 16.5, rounded to 17.
        badge.setCornerRadius(Math.round(6 * activity.getResources().getDisplayMetrics().density));
        verified.setBackground(badge);
        deliverySwitch.setChecked(state.enabled);
        deliverySwitch.setEnabled(!processing && state.verified && (state.enabled || state.available));
        ((TextView) dialog.findViewById(R.id.monthlyReportDelivery))
                .setText(state.enabled
                        ? R.string.monthly_reports_on
                        : R.string.monthly_reports_off);
        // Seconds left before another code may be requested, measured with the elapsedRealtime
        // reading taken above.
        int retry = state.remainingSeconds(state.retryAfterSeconds, now);
        // Requires not processing, available and no retry wait, plus either an unverified account
        // under its limit or a reached daily limit, in which case the label reads refresh.
        boolean canSend = !processing
                && state.available
                && ((state.available && !state.verified
                && !state.dailyLimitReached && retry == 0)
                || (state.dailyLimitReached && retry == 0));
        sendCodeButton.setEnabled(canSend);
        // Label priority: processing, then daily limit (waiting or refresh), then a retry
        // countdown, then resend or send; retry 75 shows 1:15 because 75 / 60 = 1 and 75 % 60 =
        // 15.
        sendCodeButton.setText(processing
                ? activity.getString(R.string.monthly_reports_processing)
                : state.dailyLimitReached
                ? activity.getString(retry > 0
                ? R.string.monthly_reports_daily_limit
                : R.string.monthly_reports_refresh)
                : retry > 0
                ? activity.getString(
                R.string.monthly_reports_retry,
                String.format(Locale.US, "%d:%02d", retry / 60, retry % 60)
        )
                : activity.getString(state.codePending
                ? R.string.monthly_reports_resend
                : R.string.monthly_reports_send_code));
        boolean canVerify = !processing && state.available && !state.verified && state.codePending
                && state.remainingSeconds(state.codeExpiresInSeconds, now) > 0;
        verifyButton.setEnabled(canVerify);
        // Same expiry value canVerify used; zero or below shows the expired text, and 9 seconds
        // shows 0:09.
        int expiry = state.remainingSeconds(state.codeExpiresInSeconds, now);
        ((TextView) dialog.findViewById(R.id.monthlyReportExpiry)).setText(expiry > 0
                ? activity.getString(
                R.string.monthly_reports_code_expiry,
                String.format(Locale.US, "%d:%02d", expiry / 60, expiry % 60)
        )
                : activity.getString(R.string.monthly_reports_code_expired));
        SimpleDateFormat queueFormat = new SimpleDateFormat(
                "MMM d, HH:mm",
                Locale.ENGLISH
        );
        // The reset time is always shown in the Asia/Kuala_Lumpur zone, not the device zone.
        queueFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kuala_Lumpur"));
        TextView quota = dialog.findViewById(R.id.monthlyReportQuota);
        // nextCodeRequestAt is in epoch seconds, so it is multiplied by 1000 for Date's
        // milliseconds.
        quota.setText(state.dailyLimitReached
                ? activity.getString(
                R.string.monthly_reports_reset,
                queueFormat.format(new Date(state.nextCodeRequestAt * 1000L))
        )
                : activity.getString(
                R.string.monthly_reports_remaining,
                state.remainingRequests
        ));
    }

    //update state
    public final void updateState(JSONObject data) {
        // Copies every top-level key of the response data into a map; null data yields an empty
        // map.
        HashMap<String, Object> values = new HashMap<>();
        if (data != null) {
            for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
                String key = keys.next();
                values.put(key, data.opt(key));
            }
        }
        long now = SystemClock.elapsedRealtime();
        // The snapshot is built with the current elapsedRealtime, the same clock that
        // remainingSeconds is later called with.
        MonthlyReportPreferences parsed = new MonthlyReportPreferences(values, now);
        // Clear the code input unless the same pending verification continues.
        if (state == null
                || !state.emailMasked.equals(parsed.emailMasked)
                || parsed.verified
                || !parsed.codePending) {
            codeInput.getText().clear();
        }
        state = parsed;
    }

    //is request current
    public final boolean isRequestCurrent(int id) {
        // Checks run in order: not closed and id current, dialog showing, activity alive, then
        // session token unchanged.
        if (!closed && id == requestId) {
            if (dialog != null && dialog.isShowing()) {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    if (sessionToken != null
                            && sessionToken.equals(apiClient.sessionManager.getString("session_token"))) {
                        return true;
                    }
                    // Reached only when everything matched except the session token, so a changed
                    // or cleared session also closes the dialog.
                    dialog.dismiss();
                }
            }
        }
        return false;
    }
}
