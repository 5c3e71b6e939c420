/*
 * Drives a phone-code check screen built entirely in code. onCreate reads the session values from
 * the launching intent, builds the views and starts a once-a-second countdown on the main-thread
 * handler. submitOtp validates the typed code locally, locks the controls with setLoading and
 * hands the request to the single background executor; dismissLoading unlocks them again. The
 * verifying and otpExpired flags are shared between the timer, the buttons and the submit path,
 * and showError, messageOrDefault and sessionErrorMessage turn failures into inline text.
 */
package com.solriro.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.EditorActionListener;
import app.callbacks.OtpVerifyClickListener;
import app.callbacks.OtpVerifyRunnable;
import app.callbacks.UiTask;
import app.core.AppSetup;
import app.core.DialogUi;
import app.session.SessionManager;

import com.solriro.app.base.ActivityHost;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import text.TextHelper;

/**
 * SMS OTP screen for the LOGIN, REGISTER and FORGOT purposes. The intent carries the pre-auth
 * token, the OTP request id, the masked phone, the validity in seconds and (for LOGIN) the PIN
 * that is stored locally once the OTP is accepted. Verify runs UiTask 7, resend OtpVerifyRunnable
 * 1; both answer through OtpResponseTask.
 */
public class OtpVerifyActivity extends ActivityHost {

    /** One background thread, so a verify and a resend can never overlap. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so the countdown and anything posted here run on the UI thread and
     * may touch views.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ApiClient sessionStore;
    /**
     * Supplies the device id sent with each verify request.
     */
    public SessionManager deviceInfo;

    public String purpose = "LOGIN";
    public String preAuthToken = "";
    public String otpRequestId = "";
    public String maskedPhone = "";
    public String loginPin = "";
    /**
     * Seconds left before the code lapses; the timer decrements it in place, so it always holds
     * the remaining time, not the original validity.
     */
    public int expiresIn = 300;

    /**
     * Set only by the timer in this class; while true, submitOtp refuses to send and setLoading
     * keeps Verify disabled.
     */
    public boolean otpExpired;
    public boolean verifying;

    public ScrollView scrollView;
    public TextView headerText;
    public TextView timerText;
    public TextView errorText;
    public EditText otpInput;
    public Button verifyButton;
    public Button resendButton;
    public Dialog loadingDialog;

    /**
     * Counts expiresIn down once a second. At zero the code is marked expired and Verify is
     * disabled until a resend restarts the chain (OtpResponseTask 0 removes and re-posts it).
     */
    public final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // A zero start, after the clamp in onCreate, lands here on the first tick, so the
            // screen opens already expired; returning without reposting ends the chain.
            if (expiresIn <= 0) {
                otpExpired = true;
                timerText.setText("OTP expired. Tap Resend OTP to get a new code.");
                verifyButton.setEnabled(false);
                return;
            }
            // The current value is shown before decrementing: 65 displays "1:05", and after "0:01"
            // the next tick finds 0 and expires.
            timerText.setText(String.format(Locale.US, "Code expires in %d:%02d", expiresIn / 60, expiresIn % 60));
            expiresIn--;
            handler.postDelayed(this, 1000L);
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSetup.apply(this);

        sessionStore = new ApiClient(this);
        deviceInfo = new SessionManager(this);

        Intent intent = getIntent();
        // Upper-casing lets "register" match the title checks in buildLayout; any purpose other
        // than REGISTER or FORGOT gets the login title.
        purpose = firstNonBlank(intent.getStringExtra("purpose"), "LOGIN").toUpperCase(Locale.US);
        preAuthToken = firstNonBlank(intent.getStringExtra("pre_auth_token"));
        otpRequestId = firstNonBlank(intent.getStringExtra("otp_request_id"));
        maskedPhone = firstNonBlank(intent.getStringExtra("masked_phone"));
        loginPin = intent.getStringExtra("login_pin") == null ? "" : intent.getStringExtra("login_pin");
        // Negative extras are clamped to 0, which makes the first timer tick expire the code at
        // once.
        expiresIn = Math.max(0, intent.getIntExtra("expires_in", 300));

        buildLayout();

        otpInput.setOnEditorActionListener(new EditorActionListener(2, this));
        verifyButton.setOnClickListener(new OtpVerifyClickListener(this, 0));
        resendButton.setOnClickListener(new OtpVerifyClickListener(this, 1));
        // When the keyboard opens, the verify button is scrolled back into view.
        otpInput.setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                scrollView.postDelayed(new OtpVerifyRunnable(this, 2), 250L);
            }
        });

        updateHeaderText();
        // Posted rather than run directly, so the first tick happens after onCreate returns, and
        // it shows the full starting time before any decrement.
        handler.post(timerRunnable);

        // Without a pre-auth token nothing on this screen can succeed.
        if (preAuthToken.isEmpty()) {
            showError("Verification session expired. Please start again.");
        }
    }

    @Override
    public final void onDestroy() {
        // Timer removal comes first so no tick runs against views of a destroyed screen;
        // shutdownNow then interrupts a verify or resend still running on the executor.
        handler.removeCallbacks(timerRunnable);
        DialogUi.dismissDialog(loadingDialog);
        executor.shutdownNow();
        super.onDestroy();
    }

    private void buildLayout() {
        int pad = dp(22);
        scrollView = new ScrollView(this);
        // Fill-viewport lets the short column stretch to the screen height, so the background
        // covers the whole window.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.parseColor("#061A33"));

        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, dp(48), pad, pad);
        scrollView.addView(column, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = new TextView(this);
        title.setText("REGISTER".equals(purpose) ? "Verify your phone"
                : "FORGOT".equals(purpose) ? "Confirm reset" : "Verify login");
        title.setTextColor(Color.WHITE);
        title.setTextSize(24f);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        column.addView(title);

        headerText = new TextView(this);
        headerText.setTextColor(Color.parseColor("#B8C7DC"));
        headerText.setTextSize(15f);
        column.addView(headerText, margins(dp(10)));

        otpInput = new EditText(this);
        otpInput.setHint("6 digit OTP");
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Number input plus a 6-character filter limits what can be typed; submitOtp still checks
        // the exact format.
        otpInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        otpInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        otpInput.setGravity(Gravity.CENTER);
        otpInput.setTextSize(22f);
        otpInput.setTextColor(Color.WHITE);
        otpInput.setHintTextColor(Color.parseColor("#7F93AE"));
        otpInput.setBackgroundResource(R.drawable.bg_input);
        column.addView(otpInput, sized(dp(56), dp(24)));

        timerText = new TextView(this);
        timerText.setTextColor(Color.parseColor("#B8C7DC"));
        timerText.setTextSize(13f);
        timerText.setGravity(Gravity.CENTER);
        column.addView(timerText, margins(dp(10)));

        errorText = new TextView(this);
        errorText.setTextColor(Color.parseColor("#FF6B6B"));
        errorText.setTextSize(14f);
        errorText.setGravity(Gravity.CENTER);
        errorText.setVisibility(View.GONE);
        column.addView(errorText, margins(dp(10)));

        verifyButton = new Button(this);
        verifyButton.setAllCaps(false);
        verifyButton.setText("Verify");
        verifyButton.setTextColor(Color.parseColor("#08203F"));
        verifyButton.setTypeface(verifyButton.getTypeface(), Typeface.BOLD);
        verifyButton.setBackgroundResource(R.drawable.bg_primary_button);
        column.addView(verifyButton, sized(dp(52), dp(20)));

        resendButton = new Button(this);
        resendButton.setAllCaps(false);
        resendButton.setText("Resend OTP");
        resendButton.setTextColor(Color.parseColor("#32E686"));
        resendButton.setBackgroundColor(Color.TRANSPARENT);
        column.addView(resendButton, sized(dp(48), dp(8)));

        setContentView(scrollView);
    }

    /**
     * Full width, content height, with only a top margin; used for the text rows.
     */
    private LinearLayout.LayoutParams margins(int top) {
        return sized(ViewGroup.LayoutParams.WRAP_CONTENT, top);
    }

    /**
     * Every row spans the full width; only its height and the gap above it vary.
     */
    private LinearLayout.LayoutParams sized(int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = top;
        return params;
    }

    public final int dp(int value) {
        // Adding 0.5 before truncating rounds to the nearest pixel: at density 2.75, dp(22) is
        // 60.5 + 0.5, giving 61.
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    public final void submitOtp() {
        // Checked first so a second tap during a pending request is silently dropped instead of
        // showing an error.
        if (verifying) {
            return;
        }
        // Tested before the format check, so an expired code shows the expiry message even when
        // the input is malformed.
        if (otpExpired) {
            showError(getString(R.string.auth_error_otp_expired));
            return;
        }
        String otp = TextHelper.readText(otpInput);
        // Exactly six ASCII digits; anything else is rejected before a request is made.
        if (!otp.matches("\\d{6}")) {
            showError("Please enter the 6 digit OTP.");
            return;
        }
        if (preAuthToken.isEmpty()) {
            showError("Verification session expired. Please start again.");
            return;
        }
        hideKeyboard();
        errorText.setVisibility(View.GONE);
        // Locking the controls before queueing sets verifying, so any further submitOtp call
        // returns at the first check until dismissLoading runs.
        setLoading(true);
        // A leftover dialog is closed before a new one is stored, so loadingDialog never loses
        // track of a visible dialog.
        DialogUi.dismissDialog(loadingDialog);
        loadingDialog = DialogUi.showProgressDialog(this, "Verifying OTP, please wait...");
        executor.execute(new UiTask(7, this, otp));
    }

    /**
     * The token and request id identify the OTP session; the device fields let the server bind
     * the resulting login to this device. The PIN is not sent: it was checked before the OTP was
     * requested and is only stored locally after success.
     */
    public final JSONObject buildVerifyPayload(String otp) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("pre_auth_token", preAuthToken);
        body.put("otp_request_id", otpRequestId);
        body.put("otp", otp);
        body.put("purpose", purpose);
        // The device id comes from deviceInfo, while the model name comes from a static
        // SessionManager call.
        body.put("device_id", deviceInfo.getDeviceId());
        body.put("device_name", SessionManager.deviceModel());
        body.put("app_version", "1.20");
        return body;
    }

    /** verifying is the re-entry guard for both buttons; Verify also stays off once expired. */
    public final void setLoading(boolean value) {
        verifying = value;
        // An expired code keeps Verify off even after loading ends, leaving Resend as the only way
        // forward.
        verifyButton.setEnabled(!value && !otpExpired);
        resendButton.setEnabled(!value);
        otpInput.setEnabled(!value);
    }

    public final void dismissLoading() {
        DialogUi.dismissDialog(loadingDialog);
        // Clearing the reference means a later dismissal, including the one in onDestroy, is not
        // applied to this dialog again.
        loadingDialog = null;
        setLoading(false);
    }

    /** Errors are shown inline under the input; a blank message falls back to the server error. */
    public final void showError(String message) {
        // Null, "" and whitespace-only messages all fall back to the generic server error; other
        // text is shown trimmed.
        String value = message == null || message.trim().isEmpty()
                ? getString(R.string.auth_error_server)
                : message.trim();
        errorText.setText(value);
        errorText.setVisibility(View.VISIBLE);
    }

    public final void updateHeaderText() {
        // When firstNonBlank passes over maskedPhone, the text reads "Enter the 6 digit code sent
        // to your phone."
        headerText.setText("Enter the 6 digit code sent to "
                + firstNonBlank(maskedPhone, "your phone") + ".");
    }

    public final void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // getSystemService may return null, so the call is skipped rather than failing.
        if (manager != null) {
            manager.hideSoftInputFromWindow(otpInput.getWindowToken(), 0);
        }
    }

    public final boolean isAccountBlocked(ApiResponse response) {
        return LoginActivity.isAccountRestricted(response);
    }

    public final String sessionErrorMessage(ApiResponse response) {
        String code = errorCodeOf(response);
        // Matching is by substring, so any code containing DEVICE_REPLACED or SESSION_REVOKED gets
        // the device message; every other code, including "", gets the session-expired message.
        return code.contains("DEVICE_REPLACED") || code.contains("SESSION_REVOKED")
                ? getString(R.string.auth_error_device_replaced)
                : getString(R.string.auth_error_session_expired);
    }

    /** Trimmed, upper-cased code; "" for a null response or code. */
    public static String errorCodeOf(ApiResponse response) {
        return LoginActivity.codeOf(response);
    }

    public static String firstNonBlank(String... values) {
        return LoginActivity.firstNonBlank(values);
    }

    /**
     * The server message when it is plain ASCII and not the client's generic "Request failed",
     * otherwise the fallback.
     */
    public static String messageOrDefault(String fallback, ApiResponse response) {
        String message = response == null || response.message == null ? "" : response.message.trim();
        // The comparison ignores case, so "REQUEST FAILED" also yields the fallback.
        if (message.isEmpty() || "Request failed".equalsIgnoreCase(message)) {
            return fallback;
        }
        for (int i = 0; i < message.length(); i++) {
            // A single character above 127, such as an accented letter, makes the whole server
            // message be replaced by the fallback; "Invalid OTP" passes through unchanged.
            if (message.charAt(i) > 127) {
                return fallback;
            }
        }
        return message;
    }
}
