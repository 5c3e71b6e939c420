/*
 * Runs the sign-in screen. A phone number is first checked against the server, then the user
 * enters a password, and a later PIN step depends on an OTP token. A user with a complete stored
 * session goes straight to a PIN-only step that can also unlock by fingerprint. Background
 * requests run one at a time on a single-thread executor, and their results return to the handle
 * methods, which switch the visible step, show dialogs or open the home screen. Each launch first
 * runs a version check, and no button can be used until it shows that no update is required. The
 * flags formEnabled, loading, checkingVersion and updateRequired together decide whether buttons
 * are enabled.
 */
package com.solriro.app;

import androidx.biometric.BiometricManager;

import app.api.ApiClient;
import app.api.ApiResponse;

import app.callbacks.ActivityCallback;
import app.callbacks.AppException;
import app.callbacks.BiometricLoginTask;
import app.callbacks.FormTextWatcher;
import app.callbacks.LoginClickListener;
import app.callbacks.LoginEditorActionListener;
import app.callbacks.LoginRequestTask;
import app.callbacks.PendingFinancialRecovery;
import app.callbacks.UpdateProgressDialog;

import app.core.ApiErrorHandler;
import app.core.AppSetup;
import app.core.DialogUi;
import app.core.SupportPush;
import app.core.UpdateDownloader;

import app.session.SessionManager;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.ScreenBackCallback;

import com.solriro.app.base.ActivityHost;

import text.TextHelper;

import focus.FocusChangeListener;

import java.io.File;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends ActivityHost {

    public static final int DEFAULT_MODE = 0;

    /**
     * Every task this class submits goes through this one thread, so the version check, account
     * lookup, login calls and the download run strictly in submission order. A task queued behind
     * a slow request waits for it to finish. onDestroy calls shutdownNow, which interrupts the
     * running task and drops any queued ones.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public LinearLayout stepPinOnly;
    public LinearLayout stepPhone;
    public LinearLayout stepPassword;
    public LinearLayout stepPin;

    public TextView countryText;
    public TextView stepTitle;
    public TextView stepSubtitle;
    public TextView pinWelcomeText;
    public TextView errorText;

    public ScrollView scrollView;

    public EditText phoneInput;
    public EditText passwordInput;
    public EditText pinInput;
    public EditText pinOnlyInput;

    public Button phoneContinueButton;
    public Button passwordContinueButton;
    public Button pinContinueButton;
    public Button pinOnlyButton;

    public View registerButton;
    public View forgotButton;

    public ApiClient localStore;
    public SessionManager sessionStore;

    public Dialog loadingDialog;
    public Dialog currentDialog;
    public UpdateProgressDialog progressDialog;

    // 0 = PIN only, 1 = phone, 2 = password, 3 = PIN
    public int step = 1;

    /**
     * Per-attempt login state shared with the background tasks. checkAccount replaces phone and
     * clears userName and otpToken. handlePreauthExpired clears otpToken and otpPin. countryCode
     * starts as "MY" and is recomputed from the typed number before it is used.
     */
    public String phone = "";
    public String countryCode = "MY";
    public String otpToken = "";
    public String otpPin = "";
    public String userName = "";

    /**
     * Set only from the account-check response's device_trusted flag and cleared on every new
     * phone entry. Outside the PIN-only session, biometrics need this flag to be true.
     */
    public boolean deviceTrusted = false;
    /**
     * Limits the alternate-country lookup in handleCheckAccountResponse to one attempt per phone
     * entry, so a number unknown in both countries cannot loop between them.
     */
    public boolean countryRetried = false;
    /**
     * biometricPending blocks a second prompt from being scheduled while one is waiting, and
     * biometricShown blocks it once a prompt has appeared. showPhoneStep, showPasswordStep and
     * checkAccount clear both flags.
     */
    public boolean biometricPending = false;
    public boolean biometricShown = false;
    /**
     * True while the PIN step's button acts as an OTP resend instead of a PIN submit. Only
     * setRetryMode changes it, so the flag and the button label stay in step.
     */
    public boolean otpMode = false;
    /**
     * refreshButtons enables the form only when formEnabled is true and loading, checkingVersion
     * and updateRequired are all false. formEnabled starts false, so nothing can be pressed until
     * checkAppUpdate finds no required update.
     */
    public boolean loading = false;
    public boolean formEnabled = false;
    public boolean checkingVersion = false;
    public boolean updateRequired = false;

    /**
     * State of a pending forced update. apkUrl is non-empty only after it has passed the https
     * check in checkAppUpdate, and apkFile is cleared whenever a new download starts so a stale
     * file is never installed. awaitingInstallPermission is raised just before the unknown-sources
     * settings screen opens and is checked on the next onResume.
     */
    public String apkUrl = "";
    public String apkVersionName = "";
    public int apkVersionCode = 0;
    public File apkFile;
    public boolean downloading = false;
    public boolean awaitingInstallPermission = false;
    public boolean resumeFromStartup = false;

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // AppSetup.apply runs before setContentView, so whatever it configures is in place when
        // the layout is inflated.
        AppSetup.apply(this);
        setContentView(R.layout.activity_login);

        localStore = new ApiClient(this);
        sessionStore = new SessionManager(this);

        stepPinOnly = findViewById(R.id.loginPinOnlyStep);
        stepPhone = findViewById(R.id.loginPhoneStep);
        stepPassword = findViewById(R.id.loginPasswordStep);
        stepPin = findViewById(R.id.loginPinStep);

        countryText = findViewById(R.id.loginCountryDisplayText);
        stepTitle = findViewById(R.id.loginStepTitleText);
        stepSubtitle = findViewById(R.id.loginStepSubtitleText);
        pinWelcomeText = findViewById(R.id.loginPinWelcomeText);
        errorText = findViewById(R.id.loginError);

        scrollView = findViewById(R.id.loginScrollView);

        phoneInput = findViewById(R.id.loginPhoneInput);
        passwordInput = findViewById(R.id.loginPasswordInput);
        pinInput = findViewById(R.id.loginPinInput);
        pinOnlyInput = findViewById(R.id.loginPinOnlyInput);

        phoneContinueButton = findViewById(R.id.loginPhoneContinueButton);
        passwordContinueButton = findViewById(R.id.loginPasswordContinueButton);
        pinContinueButton = findViewById(R.id.loginPinContinueButton);
        pinOnlyButton = findViewById(R.id.loginPinOnlyButton);

        registerButton = findViewById(R.id.loginRegisterButton);
        forgotButton = findViewById(R.id.loginForgotButton);

        // The integer given to each listener selects its behaviour inside the shared listener
        // class. The same class serves several controls, so these numbers must stay paired with
        // the matching controls.
        phoneInput.addTextChangedListener(new FormTextWatcher(this, 1));

        phoneContinueButton.setOnClickListener(new LoginClickListener(this, 2));
        passwordContinueButton.setOnClickListener(new LoginClickListener(this, 3));
        pinContinueButton.setOnClickListener(new LoginClickListener(this, 4));
        pinOnlyButton.setOnClickListener(new LoginClickListener(this, 5));

        phoneInput.setOnEditorActionListener(new LoginEditorActionListener(this, 1));
        passwordInput.setOnEditorActionListener(new LoginEditorActionListener(this, 2));
        pinInput.setOnEditorActionListener(new LoginEditorActionListener(this, 3));
        pinOnlyInput.setOnEditorActionListener(new LoginEditorActionListener(this, 0));

        registerButton.setOnClickListener(new LoginClickListener(this, 0));
        forgotButton.setOnClickListener(new LoginClickListener(this, 1));

        // One focus listener instance is shared by all four inputs.
        FocusChangeListener focusListener = new FocusChangeListener(3, this);
        phoneInput.setOnFocusChangeListener(focusListener);
        passwordInput.setOnFocusChangeListener(focusListener);
        pinInput.setOnFocusChangeListener(focusListener);
        pinOnlyInput.setOnFocusChangeListener(focusListener);

        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 4));

        updateCountryDisplay();
        // Runs while formEnabled is still false, so every button starts disabled until the startup
        // version check enables the form.
        refreshButtons();
        SupportPush.requestNotificationPermission(this);
        SupportPush.createSupportChannel(getApplicationContext());
        Intent launchIntent = getIntent();
        // The support-push extras are trimmed before being checked. A ticket id is kept only if
        // the push type starts with SUPPORT_ (case-insensitive) and the id is 1 to 80 letters,
        // digits, underscores or hyphens. For example, "ab-12" passes and "ab 12" is rejected.
        if (launchIntent != null) {
            String pushType = SupportPush.trimOrEmpty(
                    launchIntent.getStringExtra("type")
            );
            String pushTicketId = SupportPush.trimOrEmpty(
                    launchIntent.getStringExtra("ticket_id")
            );
            // Only a well-formed support ticket id from a push notification is queued.
            if (!pushTicketId.isEmpty()
                    && pushType.toUpperCase(java.util.Locale.ROOT).startsWith("SUPPORT_")
                    && pushTicketId.matches("[A-Za-z0-9_-]{1,80}")) {
                String ticketId = pushTicketId.trim();
                if (!ticketId.isEmpty()) {
                    // The ticket id is stored in private support-push preferences under
                    // pending_ticket_id. A later successful login checks
                    // SupportPush.openPendingTicket before opening the home screen.
                    getApplicationContext().getSharedPreferences("zpay_support_push", Context.MODE_PRIVATE).edit()
                            .putString("pending_ticket_id", ticketId).apply();
                }
            }
        }

        // A non-blank message extra from the launching intent is shown as an error dialog as soon
        // as the screen opens.
        String reason = getIntent().getStringExtra("com.solriro.app.EXTRA_MESSAGE");
        if (reason != null && !reason.trim().isEmpty()) {
            showError(reason);
        }

        // With a complete stored session, the user only has to unlock. Step 0 shows the PIN-only
        // panel, greets the user by the stored name or else the stored phone, and hides the
        // subtitle and country line. An empty name falls back to "Welcome back".
        if (sessionStore.hasCompleteSession()) {
            step = 0;
            setLoading(false);
            showStep(stepPinOnly);

            String welcomeName = firstNonBlank(
                    sessionStore.getSecure("user_name"),
                    sessionStore.getSecure("user_phone")
            );

            stepTitle.setText(welcomeMessage(welcomeName));
            pinWelcomeText.setText(
                    canUseBiometric(true)
                            ? "Use fingerprint or enter your PIN"
                            : "Enter your PIN"
            );
            stepSubtitle.setVisibility(View.GONE);
            countryText.setVisibility(View.GONE);

            pinOnlyInput.requestFocus();
            // Usually does nothing yet, because formEnabled is still false. The prompt is
            // scheduled again from onResume or from checkAppUpdate's follow-up once the form is
            // enabled.
            scheduleBiometricPrompt(true);
        } else {
            showPhoneStep();
        }

        // Runs on both paths and last, so the version check overlays whichever step was just
        // chosen and keeps the form disabled until it answers.
        showStartupLoading();
    }

    @Override
    public final void onDestroy() {
        DialogUi.dismissDialog(loadingDialog);
        DialogUi.dismissDialog(currentDialog);

        // The update dialog is dismissed here along with the others so it does not outlive the
        // activity's window.
        if (progressDialog != null) {
            Dialog progressDialogValue = progressDialog.dialog;
            if (progressDialogValue.isShowing()) {
                progressDialogValue.dismiss();
            }
            progressDialog = null;
        }

        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Coming back from the unknown-sources settings screen: install at once if permission was
        // granted, otherwise show the permission request again on the visible update dialog. The
        // flag is cleared first so a later resume does not repeat this.
        if (awaitingInstallPermission) {
            awaitingInstallPermission = false;
            if (getPackageManager().canRequestPackageInstalls()) {
                installDownloadedApk();
            } else if (progressDialog != null && progressDialog.dialog.isShowing()) {
                progressDialog.showPermissionRequest(new ActivityCallback(this, 0));
            }
        }

        // When resumeFromStartup is set, the current dialog is dropped and the version check runs
        // again. The method returns so that no biometric prompt is scheduled before that check
        // finishes.
        if (resumeFromStartup) {
            resumeFromStartup = false;
            DialogUi.dismissDialog(currentDialog);
            currentDialog = null;
            showStartupLoading();
            return;
        }

        // Biometrics are offered on resume only on the two PIN steps. Step 0 allows an untrusted
        // device because a full session already exists. Step 3 requires the trusted-device,
        // OTP-token and same-phone conditions in canUseBiometric.
        if (formEnabled && !updateRequired) {
            if (step == 0) {
                scheduleBiometricPrompt(true);
                return;
            }
            if (step == 3) {
                scheduleBiometricPrompt(false);
            }
        }
    }

    /**
     * Compares the server's update info with this build, which is version code 21 named "1.20". A
     * missing or lower latest_version_code is clamped to 1, and a missing required flag counts as
     * false. An update is needed when required is true, the latest code is above 21, or the code
     * equals 21 and the latest name is newer.
     */
    public final void checkAppUpdate(JSONObject androidUpdate) {
        int latestCode = Math.max(1, androidUpdate.optInt("latest_version_code", 1));
        String latestName = androidUpdate.optString("latest_version_name", "").trim();
        boolean required;
        if (!androidUpdate.optBoolean("required", false)) {
            boolean updateAvailable;
            if (21 == latestCode) {
                // Same version code: compare the dotted version names numerically, part by part.
                String[] currentParts = "1.20".isEmpty() ? new String[0] : "1.20".split("\\.");
                String latestTrimmed = latestName == null ? "" : latestName.trim();
                String[] latestParts = latestTrimmed.isEmpty() ? new String[0] : latestTrimmed.split("\\.");
                int count = Math.max(currentParts.length, latestParts.length);
                int comparison = 0;
                boolean decided = false;
                for (int index = 0; index < count && !decided; index++) {
                    int currentNumber = 0;
                    if (index < currentParts.length) {
                        String part = currentParts[index];
                        String digits = part == null ? "" : part.replaceAll("[^0-9].*$", "");
                        try {
                            currentNumber = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                        } catch (NumberFormatException e) {
                            currentNumber = 0;
                        }
                    }
                    int latestNumber = 0;
                    if (index < latestParts.length) {
                        String part = latestParts[index];
                        String digits = part == null ? "" : part.replaceAll("[^0-9].*$", "");
                        try {
                            latestNumber = digits.isEmpty() ? 0 : Integer.parseInt(digits);
                        } catch (NumberFormatException e) {
                            latestNumber = 0;
                        }
                    }
                    if (currentNumber != latestNumber) {
                        comparison = Integer.compare(currentNumber, latestNumber);
                        decided = true;
                    }
                }
                // If every part is numerically equal, for example "1.20" against "1.020", the
                // trimmed names are compared case-insensitively as text. Here '2' sorts after '0',
                // so the result is positive and no update is offered.
                if (!decided) {
                    comparison = "1.20".compareToIgnoreCase(latestName == null ? "" : latestName.trim());
                }
                updateAvailable = comparison < 0;
            } else {
                updateAvailable = 21 < latestCode;
            }
            required = updateAvailable;
        } else {
            required = true;
        }

        // With no update needed, all leftover update state and dialogs are cleared and the form is
        // enabled. A callback is then posted to the scroll view, so it runs on the UI thread after
        // the current work finishes.
        if (!required) {
            DialogUi.dismissDialog(currentDialog);
            currentDialog = null;
            if (progressDialog != null) {
                Dialog progressDialogValue = progressDialog.dialog;
                if (progressDialogValue.isShowing()) {
                    progressDialogValue.dismiss();
                }
                progressDialog = null;
            }
            apkFile = null;
            apkUrl = "";
            apkVersionCode = 0;
            apkVersionName = "";
            downloading = false;
            awaitingInstallPermission = false;
            updateRequired = false;
            formEnabled = true;
            refreshButtons();
            scrollView.post(new ActivityCallback(this, 12));
            return;
        }

        // Only an absolute https URL with a non-empty host is accepted. A malformed string makes
        // URI.create throw and is treated like a rejected scheme. Either way the URL becomes empty
        // and the user sees the connection-error dialog instead of an update prompt.
        String rawUrl = androidUpdate.optString("update_url", "");
        String safeUrl = rawUrl == null ? "" : rawUrl.trim();
        try {
            URI uri = URI.create(safeUrl);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            if (!"https".equalsIgnoreCase(scheme) || host == null || host.isEmpty()) {
                safeUrl = "";
            }
        } catch (Exception e) {
            safeUrl = "";
        }

        if (safeUrl.isEmpty()) {
            showConnectionError();
            return;
        }

        // A blank server message is replaced by a built-in update notice. A known latest version
        // name is appended after a blank line.
        String message = androidUpdate.optString("message", "").trim();
        if (message.isEmpty()) {
            message = "A new version of Northwind Wallet is ready. Update now to continue.";
        }
        if (!latestName.isEmpty()) {
            message += "\n\nLatest version: " + latestName;
        }

        // The form is locked and the download target is recorded before the dialog appears. The
        // dialog's action uses callback selector 7, the same selector as the failure dialog's
        // retry in showInstallError.
        updateRequired = true;
        formEnabled = false;
        apkUrl = safeUrl;
        apkVersionCode = latestCode;
        apkVersionName = latestName;
        refreshButtons();

        DialogUi.dismissDialog(currentDialog);
        currentDialog = DialogUi.createActionDialog(
                this,
                "Update Required",
                message,
                "Update Now",
                false,
                new ActivityCallback(this, 7)
        );
    }

    /**
     * Does nothing while a download is running or when no https URL is recorded, so repeated taps
     * cannot start parallel downloads. A visible progress dialog is reused. Otherwise a new one is
     * created, and in both cases it is reset to 0% with its action button hidden.
     */
    public final void startApkDownload() {
        if (downloading || apkUrl.isEmpty()) {
            return;
        }

        DialogUi.dismissDialog(currentDialog);
        currentDialog = null;
        if (progressDialog == null || !progressDialog.dialog.isShowing()) {
            progressDialog = new UpdateProgressDialog(this);
        }
        UpdateProgressDialog updateDialog = progressDialog;
        Context dialogContext = updateDialog.context;
        updateDialog.titleView.setText(R.string.app_update_downloading_title);
        updateDialog.titleView.setTextColor(UpdateProgressDialog.COLOR_AMBER);
        updateDialog.messageView.setText(apkVersionName.isEmpty()
                ? dialogContext.getString(R.string.app_update_downloading_latest)
                : dialogContext.getString(R.string.app_update_downloading_version, apkVersionName));
        updateDialog.progressBar.setVisibility(View.VISIBLE);
        updateDialog.progressBar.setIndeterminate(false);
        updateDialog.progressBar.setProgress(0);
        updateDialog.percentView.setVisibility(View.VISIBLE);
        updateDialog.percentView.setText(dialogContext.getString(R.string.app_update_percent, Integer.valueOf(0)));
        updateDialog.retryAction = null;
        updateDialog.actionButton.setVisibility(View.GONE);

        // apkFile is cleared and downloading is raised before the task is queued, so
        // installDownloadedApk sees no file until the task provides one.
        apkFile = null;
        downloading = true;

        ActivityCallback downloadTask = new ActivityCallback(this, 9);
        executor.execute(downloadTask);
    }

    /**
     * Without a downloaded file this falls back to startApkDownload, which itself does nothing
     * while a download is in progress. Without install permission it only shows the permission
     * request. An AppException from building the intent shows its own message, and any other
     * exception shows a generic installer message.
     */
    public final void installDownloadedApk() {
        if (apkFile == null || !apkFile.isFile()) {
            startApkDownload();
            return;
        }

        if (!getPackageManager().canRequestPackageInstalls()) {
            if (progressDialog != null) {
                progressDialog.showPermissionRequest(new ActivityCallback(this, 0));
            }
            return;
        }

        try {
            Intent installIntent = UpdateDownloader.createInstallIntent(this, apkFile);
            if (progressDialog != null) {
                // The finished state is shown before the installer opens, so the dialog is already
                // updated when the user returns.
                progressDialog.showFinished(new ActivityCallback(this, 3));
            }
            startActivity(installIntent);
        } catch (AppException installError) {
            Log.w("NorthwindAuth", "Android update installer failed", installError);
            showInstallError(installError.getMessage());
        } catch (Exception unexpectedInstallError) {
            Log.w("NorthwindAuth", "Android package installer is unavailable", unexpectedInstallError);
            showInstallError("Android's package installer could not be opened on this device.");
        }
    }

    public final void showInstallError(String message) {
        // downloading is cleared before the lifecycle check, so a later attempt can start even if
        // this activity is closing and no dialog is shown.
        downloading = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (progressDialog == null || !progressDialog.dialog.isShowing()) {
            progressDialog = new UpdateProgressDialog(this);
        }
        progressDialog.showFailure(message, new ActivityCallback(this, 7));
    }

    /**
     * Disables the form and replaces the current dialog with a non-dismissable prompt for a
     * browser check. It also clears updateRequired, so only formEnabled keeps the buttons off.
     */
    public final void showSecurityCheck() {
        formEnabled = false;
        updateRequired = false;
        refreshButtons();
        DialogUi.dismissDialog(currentDialog);
        currentDialog = DialogUi.createActionDialog(
                this,
                "Security Verification Required",
                "Your network requires a quick security check. Verify in your browser, then return to Northwind Wallet.",
                "Verify in Browser",
                false,
                new ActivityCallback(this, 10)
        );
    }

    /**
     * The null check lets this run safely before onCreate has looked up the button.
     */
    public final void setRetryMode(boolean retry) {
        otpMode = retry;
        if (pinContinueButton != null) {
            pinContinueButton.setText(retry ? R.string.auth_action_retry_otp : R.string.auth_action_continue);
        }
    }

    /**
     * The PIN-only path needs exactly four ASCII digits, since \d in Java regex matches only 0 to
     * 9 by default. For example, "1234" passes, while "123" and "12a4" show an error. Both
     * formEnabled and loading are checked, so taps during a request or the version check are
     * ignored.
     */
    public final void submitPin() {
        if (!formEnabled || loading) {
            return;
        }

        String pin = TextHelper.text(pinOnlyInput);
        if (pin == null || !pin.matches("\\d{4}")) {
            showError("Please enter your 4 digit PIN.");
            return;
        }

        clearError();
        showLoading(getString(R.string.auth_loading_check_pin));
        LoginRequestTask verifyTask = new LoginRequestTask(this, pin, 1);
        executor.execute(verifyTask);
    }

    public final void submitOtp() {
        if (!formEnabled || loading) {
            return;
        }

        // In retry mode the button resends the OTP instead of checking the PIN. If the OTP token
        // is already gone, the PIN step is reset exactly as in handlePreauthExpired and the user
        // is sent back to the phone step.
        if (otpMode) {
            if (otpToken.isEmpty()) {
                otpToken = "";
                otpPin = "";
                pinInput.setText("");
                setRetryMode(false);
                showPhoneStep();
                showError("Login verification expired. Please start again.");
                return;
            }

            clearError();
            showLoading(getString(R.string.auth_loading_sending_otp));
            ActivityCallback resendTask = new ActivityCallback(this, 5);
            executor.execute(resendTask);
            return;
        }

        String pin = TextHelper.text(pinInput);
        if (pin == null || !pin.matches("\\d{4}")) {
            showError("Please enter your 4 digit PIN.");
            return;
        }

        // A valid PIN without an OTP token cannot be verified, so the user must start again from
        // the phone number.
        if (otpToken.isEmpty()) {
            showPhoneStep();
            showError("Login verification expired. Please start again.");
            return;
        }

        // Stored in the shared otpPin field before the verify task is queued on the executor.
        otpPin = pin;

        clearError();
        showLoading(getString(R.string.auth_loading_check_pin));
        ActivityCallback verifyTask = new ActivityCallback(this, 2);
        executor.execute(verifyTask);
    }

    public final void submitPassword() {
        if (!formEnabled || loading) {
            return;
        }

        // The password is not trimmed, and its length is counted in UTF-16 characters, so "abc12 "
        // with a trailing space passes the six-character minimum.
        String password = passwordInput.getText().toString();

        if (password.isEmpty()) {
            showError("Please enter your password.");
            return;
        }

        if (password.length() < 6) {
            showError("Password must be at least 6 characters.");
            return;
        }

        clearError();
        showLoading(getString(R.string.auth_loading_check_password));
        LoginRequestTask verifyTask = new LoginRequestTask(this, password, 0);
        executor.execute(verifyTask);
    }

    /**
     * Reads the token from session_token, or from token if that is absent. The name comes from
     * body.name, then user.name, then the name seen during the account check. The phone comes from
     * the body, then the user object, then the number typed, then the stored phone. If the session
     * cannot be saved, nothing else runs. Otherwise the locale, trusted cookie and PIN are
     * remembered, and the first argument is the one passed to rememberPin.
     */
    public final void handleLoginResponse(String password, JSONObject body) {
        String token = body.optString("session_token", body.optString("token", ""));
        if (token.isEmpty()) {
            showError("Login response did not include a session token.");
            return;
        }

        JSONObject user = body.optJSONObject("user");
        String name = firstNonBlank(
                body.optString("name", ""),
                user == null ? "" : user.optString("name", ""),
                userName
        );
        String resolvedPhone = firstNonBlank(
                body.optString("phone", ""),
                user == null ? "" : user.optString("phone", ""),
                phone,
                sessionStore.getSecure("user_phone")
        );

        if (!sessionStore.save(token, name, resolvedPhone)) {
            showError("Secure session storage is unavailable. Please try again.");
            return;
        }
        sessionStore.rememberProfileLocale(body);
        sessionStore.rememberTrustedCookie(body.optJSONObject("trusted_device_cookie"));
        sessionStore.rememberPin(password);
        // Runs only after the new session is saved. A pending support ticket takes priority over
        // the home screen: if one opens, this activity simply finishes.
        SupportPush.restoreSession(this);
        PendingFinancialRecovery.resumePendingOperations(this);
        if (SupportPush.openPendingTicket(this)) {
            finish();
            return;
        }
        Intent homeIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with NEW_TASK makes the home screen the top of the task, and finish() removes
        // the login screen so Back does not return to it.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
    }

    public final void checkAccount() {
        if (!formEnabled || loading) {
            return;
        }

        // The country is detected before the empty check, so countryCode always reflects the
        // current input, even for an input that is then rejected.
        String phoneValue = TextHelper.text(phoneInput);
        countryCode = detectCountry(phoneValue);
        if (phoneValue.isEmpty()) {
            showError("Please enter your phone number.");
            return;
        }

        if (!isValidPhone(phoneValue, countryCode)) {
            showError("Please enter a valid phone number.");
            return;
        }

        // A fresh lookup forgets everything from the previous number, including trust, the country
        // retry and the biometric flags. Only then is the request queued.
        phone = phoneValue;
        userName = "";
        otpToken = "";
        deviceTrusted = false;
        countryRetried = false;
        biometricPending = false;
        biometricShown = false;
        clearError();
        showLoading(getString(R.string.auth_loading_check_number));

        ActivityCallback accountTask = new ActivityCallback(this, 1);
        executor.execute(accountTask);
    }

    /**
     * The loading dialog is closed first so every outcome can show its own dialog. An
     * update-required answer takes precedence over everything else. A successful response that
     * does not indicate an existing account falls through to the not-found and error checks below.
     */
    public final void handleCheckAccountResponse(ApiResponse response) {
        JSONObject data = response.data;
        dismissLoadingDialog();

        if (handleUpdateRequired(response)) {
            return;
        }

        if (response.success) {
            String foundCode = codeOf(response);
            // An account counts as found if the code contains ACCOUNT_FOUND, USER_FOUND or EXISTS,
            // if any of the exists flags is true, or if the data carries a non-empty phone. The
            // server's phone and country then replace the typed ones, and the country is
            // upper-cased.
            boolean exists = foundCode.contains("ACCOUNT_FOUND")
                    || foundCode.contains("USER_FOUND")
                    || foundCode.contains("EXISTS")
                    || (data != null && (data.optBoolean("exists", false)
                    || data.optBoolean("account_exists", false)
                    || data.optBoolean("user_exists", false)
                    || !data.optString("phone", "").isEmpty()));

            if (exists) {
                userName = userNameFrom(data);
                if (data != null) {
                    phone = firstNonBlank(data.optString("phone", ""), phone);
                    countryCode = firstNonBlank(data.optString("phone_country", ""), countryCode).toUpperCase(Locale.US);
                    deviceTrusted = data.optBoolean("device_trusted", false);
                }
                showPasswordStep();
                return;
            }
        }

        String code = codeOf(response);
        String message = response.message == null ? "" : response.message.toUpperCase(Locale.US);
        boolean notFound = response.status == 404
                || code.contains("USER_NOT_FOUND")
                || code.contains("ACCOUNT_NOT_FOUND")
                || message.contains("NOT FOUND")
                || message.contains("NOT REGISTERED");

        if (notFound) {
            // A local number without a country prefix may belong to the other supported country.
            if (!countryRetried) {
                // Example: "01712345678" is detected as BD. If BD reports not found, the number
                // also matches Malaysia's 01 plus nine digits pattern, so the lookup is repeated
                // once as MY and the country line is updated. Numbers already carrying an 880 or
                // 60 prefix never reach this retry.
                String digits = phone == null ? "" : phone.replaceAll("\\D+", "");
                if (digits.startsWith("01") && !digits.startsWith("880") && !digits.startsWith("60")) {
                    String alternateCountry = "BD".equals(countryCode) ? "MY" : "BD";
                    if (isValidPhone(phone, alternateCountry)) {
                        countryRetried = true;
                        countryCode = alternateCountry;
                        countryText.setText("Country: " + ("BD".equals(alternateCountry)
                                ? "Bangladesh (+880)"
                                : "Malaysia (+60)"));
                        showLoading(getString(R.string.auth_loading_check_number));
                        ActivityCallback retryTask = new ActivityCallback(this, 11);
                        executor.execute(retryTask);
                        return;
                    }
                }
            }

            showError(getString(R.string.auth_error_account_not_found));
            return;
        }

        // Restriction codes are checked before session errors, so a blocked account sees its
        // specific message rather than a generic session one.
        if (isAccountRestricted(response)) {
            showError(accountRestrictionMessage(response));
            return;
        }

        if (handleSessionError(response)) {
            return;
        }

        showError(errorMessageFor(getString(R.string.auth_error_server), response));
    }

    /**
     * Entering the password step always leaves OTP retry mode and clears pending biometric flags.
     * The country line is hidden because the number has already been accepted.
     */
    public final void showPasswordStep() {
        step = 2;
        setRetryMode(false);
        biometricPending = false;
        biometricShown = false;
        setLoading(false);
        showStep(stepPassword);

        stepSubtitle.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.GONE);

        stepTitle.setText("Password");
        stepSubtitle.setText("Enter your password for " + phone + ".");

        passwordInput.requestFocus();
    }

    /**
     * Returning to the phone step resets device trust, the country retry and the biometric flags,
     * so no state from the previous attempt carries over. The phone input keeps its text, and the
     * country line is recomputed from it.
     */
    public final void showPhoneStep() {
        step = 1;
        setRetryMode(false);
        deviceTrusted = false;
        countryRetried = false;
        biometricPending = false;
        biometricShown = false;
        setLoading(false);
        showStep(stepPhone);

        stepSubtitle.setVisibility(View.VISIBLE);
        countryText.setVisibility(View.VISIBLE);

        stepTitle.setText("Login");
        stepSubtitle.setText("Enter your phone number to continue.");

        updateCountryDisplay();
        phoneInput.requestFocus();
    }

    /**
     * Views are compared by reference, so exactly one of the four panels is visible when one of
     * these fields is passed in. Any inline error is hidden on every switch.
     */
    public final void showStep(LinearLayout visibleStep) {
        stepPinOnly.setVisibility(visibleStep == stepPinOnly ? View.VISIBLE : View.GONE);
        stepPhone.setVisibility(visibleStep == stepPhone ? View.VISIBLE : View.GONE);
        stepPassword.setVisibility(visibleStep == stepPassword ? View.VISIBLE : View.GONE);
        stepPin.setVisibility(visibleStep == stepPin ? View.VISIBLE : View.GONE);
        clearError();
    }

    /**
     * Any previous loading dialog is dismissed before a new one is shown, so at most one loading
     * dialog is referenced at a time.
     */
    public final void showLoading(String message) {
        setLoading(true);

        DialogUi.dismissDialog(loadingDialog);
        loadingDialog = DialogUi.showProgressDialog(this, message);
    }

    public final void dismissLoadingDialog() {
        DialogUi.dismissDialog(loadingDialog);
        loadingDialog = null;
        setLoading(false);
    }

    public final void setLoading(boolean value) {
        loading = value;
        refreshButtons();
    }

    public final void refreshButtons() {
        boolean enabled = formEnabled && !checkingVersion && !loading && !updateRequired;

        phoneContinueButton.setEnabled(enabled);

        passwordContinueButton.setEnabled(enabled);

        pinContinueButton.setEnabled(enabled);

        pinOnlyButton.setEnabled(enabled);

        registerButton.setEnabled(enabled);

        forgotButton.setEnabled(enabled);
    }

    public final void clearError() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    /**
     * Errors appear in a dialog, not in errorText, which is only cleared here. A null or blank
     * message is replaced by the generic server error, and other messages are trimmed.
     */
    public final void showError(String message) {
        clearError();

        String errorMessage = message == null || message.trim().isEmpty()
                ? getString(R.string.auth_error_server)
                : message.trim();

        DialogUi.showErrorDialog(this, errorMessage);
    }

    /**
     * Blocks the form behind a non-dismissable retry dialog. This is also used when the update URL
     * fails the https check.
     */
    public final void showConnectionError() {
        formEnabled = false;
        updateRequired = false;
        refreshButtons();
        DialogUi.dismissDialog(currentDialog);
        currentDialog = DialogUi.createActionDialog(
                this,
                "Connection Required",
                "Northwind Wallet could not verify the latest app version. Check your internet connection and try again.",
                "Retry",
                false,
                new ActivityCallback(this, 8)
        );
    }

    public final void updateCountryDisplay() {
        // The displayed country follows detectCountry on the trimmed input, and anything other
        // than BD is shown as Malaysia.
        countryCode = detectCountry(phoneInput.getText().toString().trim());
        countryText.setText("Country: " + ("BD".equals(countryCode)
                ? "Bangladesh (+880)"
                : "Malaysia (+60)"));
    }

    /**
     * Does nothing if the form is not usable, a prompt is already waiting or has already been
     * shown, or biometrics are not allowed. Otherwise the prompt is posted 250 ms later onto the
     * PIN input for the current step: the PIN-only field when usePinSession is true, and the
     * OTP-step PIN field when it is false.
     */
    public final void scheduleBiometricPrompt(boolean usePinSession) {
        if (!formEnabled
                || checkingVersion
                || updateRequired
                || biometricPending
                || biometricShown
                || loading
                || !canUseBiometric(usePinSession)) {
            return;
        }
        biometricPending = true;
        (usePinSession ? pinOnlyInput : pinInput).postDelayed(new BiometricLoginTask(this, usePinSession, 0), 250L);
    }

    /**
     * Codes are matched as upper-cased substrings, and messages as upper-cased phrases. For
     * example, a code of "err_wrong_pin_3" matches.
     */
    public static boolean isWrongPin(ApiResponse response) {
        String code = codeOf(response);
        String message = response.message == null ? "" : response.message.toUpperCase(Locale.US);

        return code.contains("WRONG_PIN")
                || code.contains("INVALID_PIN")
                || code.contains("PIN_INVALID")
                || message.contains("WRONG PIN")
                || message.contains("INVALID PIN");
    }

    /**
     * Known codes map to localized strings in a fixed order, and account-not-found is checked
     * before password or PIN errors. A null response gives the fallback.
     */
    public final String errorMessageFor(String fallback, ApiResponse response) {
        if (response == null) {
            return fallback;
        }

        String code = codeOf(response);

        if (code.contains("ACCOUNT_NOT_FOUND") || code.contains("USER_NOT_FOUND")) {
            return getString(R.string.auth_error_account_not_found);
        }

        if (code.contains("WRONG_PASSWORD") || code.contains("INVALID_PASSWORD") || code.contains("PASSWORD_INVALID")) {
            return getString(R.string.auth_error_wrong_password);
        }

        if (code.contains("WRONG_PIN") || code.contains("INVALID_PIN") || code.contains("PIN_INVALID")) {
            return getString(R.string.auth_error_wrong_pin);
        }

        if (code.contains("OTP_EXPIRED")) {
            return getString(R.string.auth_error_otp_expired);
        }

        if (code.contains("OTP_INVALID")) {
            return getString(R.string.auth_error_otp_invalid);
        }

        if (code.contains("NETWORK_ERROR")) {
            return getString(R.string.auth_error_network);
        }

        // Server messages are shown only when they are plain ASCII.
        if (response.message != null && !response.message.trim().isEmpty()) {
            boolean ascii = true;
            for (int index = 0; index < response.message.length(); index++) {
                if (response.message.charAt(index) > 127) {
                    ascii = false;
                    break;
                }
            }
            return ascii ? response.message.trim() : fallback;
        }

        return fallback;
    }

    /**
     * A security-check requirement wins over session handling. For a session error, the stored
     * session is cleared before returning to the phone step. The message depends on whether the
     * code mentions DEVICE_REPLACED or SESSION_REVOKED.
     */
    public final boolean handleSessionError(ApiResponse response) {
        if (response != null && response.requiresSecurityCheck()) {
            showSecurityCheck();
            return true;
        }

        if (!ApiErrorHandler.isSessionError(response)) {
            return false;
        }

        sessionStore.clearSession();
        showPhoneStep();

        String code = codeOf(response);
        showError(code.contains("DEVICE_REPLACED") || code.contains("SESSION_REVOKED")
                ? getString(R.string.auth_error_device_replaced)
                : getString(R.string.auth_error_session_expired));
        return true;
    }

    /**
     * Unlike most checks here, the code must equal APP_UPDATE_REQUIRED exactly. checkingVersion is
     * cleared before checkAppUpdate, so the refreshButtons calls inside it can enable the form
     * when no update is actually needed. Update data without an android_update object is handled
     * as a connection error.
     */
    public final boolean handleUpdateRequired(ApiResponse response) {
        String code = codeOf(response);
        if (!"APP_UPDATE_REQUIRED".equals(code)) {
            return false;
        }

        JSONObject data = response.data;
        JSONObject androidUpdate = data == null ? null : data.optJSONObject("android_update");
        if (androidUpdate == null) {
            showConnectionError();
            return true;
        }

        checkingVersion = false;
        checkAppUpdate(androidUpdate);
        return true;
    }

    /**
     * Matches only the two exact codes. The PIN field, OTP token and PIN are cleared and retry
     * mode is left before the user returns to the phone step.
     */
    public final boolean handlePreauthExpired(ApiResponse response) {
        String code = response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
        if (!"PREAUTH_EXPIRED".equals(code) && !"PREAUTH_NOT_FOUND".equals(code)) {
            return false;
        }

        otpToken = "";
        otpPin = "";
        pinInput.setText("");
        setRetryMode(false);
        showPhoneStep();
        showError("Login verification expired. Please start again.");
        return true;
    }

    /**
     * The version name and code sent here are the same constants that checkAppUpdate and
     * showStartupLoading treat as the current build. The dial code comes from dialCodeFor, so any
     * country other than BD is sent as +60.
     */
    public final JSONObject buildLoginBody() throws JSONException {
        JSONObject body = new JSONObject();
        body.put("phone", phone);
        body.put("phone_country", countryCode);
        body.put("country_code", dialCodeFor(countryCode));
        body.put("device_id", sessionStore.getDeviceId());
        body.put("device_name", SessionManager.deviceModel());
        body.put("app_version", "1.20");
        body.put("app_version_code", 21);
        return body;
    }

    /**
     * Requires strong biometric hardware that can authenticate and a stored biometric setup. When
     * allowUntrustedDevice is false, the device must also be trusted, an OTP token must be
     * present, and the typed phone must match the stored phone digit for digit. For example, "+60
     * 12-345 6789" and "60123456789" match.
     */
    public final boolean canUseBiometric(boolean allowUntrustedDevice) {
        boolean hardwarePresent = BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS;
        boolean biometricReady = sessionStore.isBiometricReady();
        boolean trustedDevice = deviceTrusted;
        boolean noOtpToken = otpToken.trim().isEmpty();
        String currentDigits = phone == null ? "" : phone.replaceAll("\\D+", "");
        String trustedDigits = sessionStore.getSecure("user_phone").replaceAll("\\D+", "");
        boolean samePhone = !currentDigits.isEmpty() && currentDigits.equals(trustedDigits);

        return hardwarePresent
                && biometricReady
                && (allowUntrustedDevice
                || (trustedDevice && !noOtpToken && samePhone));
    }

    /**
     * Returns the first non-blank value from name, full_name, masked_name, then user.name. A null
     * body gives "".
     */
    public static String userNameFrom(JSONObject body) {
        if (body == null) {
            return "";
        }
        JSONObject user = body.optJSONObject("user");
        return firstNonBlank(
                body.optString("name", ""),
                body.optString("full_name", ""),
                body.optString("masked_name", ""),
                user == null ? "" : user.optString("name", "")
        );
    }

    /**
     * Null and blank entries are skipped and the winner is returned trimmed. If every entry is
     * blank, the result is "", never null.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    public static String welcomeMessage(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "Welcome back";
        }
        return "Welcome back, " + name.trim();
    }

    /**
     * FORBIDDEN must be the whole code, while the other restriction codes may appear anywhere
     * within it.
     */
    public static boolean isAccountRestricted(ApiResponse response) {
        String code = codeOf(response);
        return code.contains("ACCOUNT_REVIEW")
                || code.contains("ACCOUNT_BLOCKED")
                || code.contains("ACCOUNT_REJECTED")
                || code.equals("FORBIDDEN")
                || code.contains("USER_APP_ACCESS");
    }

    /**
     * Checks the same codes in the same order as isAccountRestricted. Any other restricted code,
     * including FORBIDDEN and USER_APP_ACCESS, gets the generic unavailable message.
     */
    public static String accountRestrictionMessage(ApiResponse response) {
        String code = codeOf(response);
        if (code.contains("ACCOUNT_REVIEW")) {
            return "Your account is under review. Please wait for admin approval.";
        }
        if (code.contains("ACCOUNT_BLOCKED")) {
            return "Your account is blocked. Please contact support.";
        }
        if (code.contains("ACCOUNT_REJECTED")) {
            return "Your account registration was rejected.";
        }
        return "This account is not available for app login.";
    }

    /** Too many tries: the server answers 429 or a rate-limit code and says when to try again. */
    public static boolean isRateLimited(ApiResponse response) {
        String code = codeOf(response);
        return response != null && (response.httpStatus == 429 || code.contains("RATE_LIMIT")
                || code.contains("TOO_MANY") || code.contains("LOCKED"));
    }

    public static String rateLimitMessage(ApiResponse response) {
        String message = response == null || response.message == null ? "" : response.message.trim();
        // The server's own wording is kept only if it is non-blank and entirely ASCII. Otherwise a
        // fixed wait-and-retry message is used.
        return message.isEmpty() || !message.matches("\\p{ASCII}*")
                ? "Too many attempts. Please wait a few minutes and try again."
                : message;
    }

    public final boolean handleAccountState(ApiResponse response) {
        if (!isAccountRestricted(response)) {
            return false;
        }
        showError(accountRestrictionMessage(response));
        return true;
    }

    public static boolean isRetryableStatus(int status) {
        return status == EditorInfo.IME_ACTION_DONE || status == EditorInfo.IME_ACTION_NEXT || status == EditorInfo.IME_ACTION_GO || status == EditorInfo.IME_ACTION_SEND;
    }

    /**
     * Null-safe normalization used by every code check here: trimmed and upper-cased with
     * Locale.US, so substring checks ignore case regardless of the device language.
     */
    public static String codeOf(ApiResponse response) {
        return response == null || response.code == null ? "" : response.code.trim().toUpperCase(Locale.US);
    }

    /**
     * Spaces, hyphens and brackets are removed first. Explicit 880 or 60 prefixes win. Next, an
     * 11-digit 01[3-9] local number means BD, and other 01 numbers of 10 or 11 digits mean MY. For
     * example, "0123456789" is MY, while "01712345678" is BD. Anything else follows the device
     * locale's country, defaulting to MY.
     */
    public static String detectCountry(String input) {
        String value = input == null ? "" : input.replaceAll("[\\s\\-()]", "");
        String digits = value == null ? "" : value.replaceAll("\\D+", "");

        if (value.startsWith("+880") || digits.startsWith("880")) {
            return "BD";
        }

        if (value.startsWith("+60") || digits.startsWith("60")) {
            return "MY";
        }

        if (digits.matches("01[3-9][0-9]{8}")) {
            return "BD";
        }

        if (digits.matches("011[0-9]{8}") || digits.matches("01[0-9]{8,9}")) {
            return "MY";
        }

        return "BD".equalsIgnoreCase(Locale.getDefault().getCountry()) ? "BD" : "MY";
    }

    public static String dialCodeFor(String country) {
        return "BD".equals(country) ? "+880" : "+60";
    }

    /**
     * A leading + is dropped before matching. BD accepts 01[3-9] plus eight digits, or the same
     * number after 880. Any other country uses the Malaysian rules: 01 plus eight or nine digits,
     * or 60 plus eight to eleven digits.
     */
    public static boolean isValidPhone(String input, String country) {
        String value = input == null ? "" : input.replaceAll("[\\s\\-()]", "");
        if (value.startsWith("+")) {
            value = value.substring(1);
        }

        if ("BD".equals(country)) {
            return value.matches("01[3-9][0-9]{8}") || value.matches("8801[3-9][0-9]{8}");
        }

        return value.matches("01[0-9]{8,9}")
                || value.matches("011[0-9]{8}")
                || value.matches("60[0-9]{8,11}");
    }

    /**
     * Installs at once when permission already exists. Otherwise the flag is raised before the
     * settings screen opens so onResume can resume the install. If the settings screen cannot
     * open, the flag is lowered again and the failure is shown on the progress dialog.
     */
    public static void openInstallSettings(LoginActivity activity) {
        if (activity.getPackageManager().canRequestPackageInstalls()) {
            activity.installDownloadedApk();
            return;
        }
        try {
            activity.awaitingInstallPermission = true;
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
            );
            activity.startActivity(intent);
        } catch (Exception errorInstance) {
            activity.awaitingInstallPermission = false;
            Log.w("NorthwindAuth", "Unknown-app install settings could not open", errorInstance);
            if (activity.progressDialog != null) {
                activity.progressDialog.showFailure("Android's installation permission screen could not be opened.", new ActivityCallback(activity, 0));
            }
        }
    }

    /**
     * The checkingVersion guard stops overlapping checks. The form is locked, and a
     * non-dismissable spinner dialog replaces the current dialog and is stored as currentDialog,
     * so a later checkAppUpdate or error dialog dismisses it.
     */
    public final void showStartupLoading() {
        if (checkingVersion || isFinishing() || isDestroyed()) {
            return;
        }
        formEnabled = false;
        updateRequired = false;
        checkingVersion = true;
        refreshButtons();
        DialogUi.dismissDialog(currentDialog);

        Dialog dialogInstance = DialogUi.createDialog(this, false);
        ViewGroup content = DialogUi.createContentLayout(this);
        ProgressBar progress = new ProgressBar(this);
        progress.setIndeterminateTintList(ColorStateList.valueOf(Color.parseColor("#32E686")));
        LinearLayout.LayoutParams progressSize = new LinearLayout.LayoutParams(
                DialogUi.dpToPx(this, 42),
                DialogUi.dpToPx(this, 42)
        );
        progressSize.gravity = Gravity.CENTER_HORIZONTAL;
        content.addView(progress, progressSize);

        TextView title = DialogUi.createTextView(
                this,
                DialogUi.normalizeTitle("Loading"),
                19,
                true,
                Color.WHITE
        );
        LinearLayout.LayoutParams titleSize = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        titleSize.topMargin = DialogUi.dpToPx(this, 14);
        content.addView(title, titleSize);

        TextView message = DialogUi.createTextView(
                this,
                DialogUi.normalizeMessage("Please wait a few seconds"),
                15,
                false,
                Color.parseColor("#C8D6EC")
        );
        LinearLayout.LayoutParams messageSize = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        messageSize.topMargin = DialogUi.dpToPx(this, 8);
        content.addView(message, messageSize);
        dialogInstance.setContentView(content);

        DialogUi.showDialog(dialogInstance, this);
        currentDialog = dialogInstance;
        // The request path carries this build's version code and the URL-encoded version name, and
        // it is sent through LoginRequestTask with selector 2.
        String runtimeRequest = "app/runtime.php?version_code=21&version_name=" + Uri.encode("1.20");
        LoginRequestTask versionTask = new LoginRequestTask(this, runtimeRequest, 2);
        executor.execute(versionTask);
    }

}
