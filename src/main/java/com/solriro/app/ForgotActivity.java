/*
 * Runs a seven-step account recovery screen: phone number, identity document, device fingerprint
 * or screen-lock check, OTP, new password, new PIN and a review page, each step being one of seven
 * layouts that showStepLayout switches between. Submit methods validate input on the UI thread,
 * open a progress dialog and hand the network work to helper tasks run on a single-thread
 * executor; handleResetResponse interprets a phone lookup reply, and applySessionData copies
 * session fields out of reply data. Shared fields carry the session between steps: the server
 * token, the OTP request id, the verification flags and the entered secrets. The busy flag is set
 * by showLoading and cleared by dismissProgress and by every step method, and every submit method
 * returns early while it is set. The country comes from phone number patterns first, then the
 * telephony network and SIM country, then the last known location.
 */
package com.solriro.app;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ScreenBackCallback;

import app.api.ApiClient;
import app.api.ApiResponse;

import androidx.biometric.BiometricManager;

import app.callbacks.CallbackDispatcher;
import app.callbacks.ForgotClickListener;
import app.callbacks.ForgotEditorActionListener;
import app.callbacks.ForgotFlowTask;
import app.callbacks.Geocoding;

import app.core.AppSetup;
import app.core.DialogUi;
import app.core.PermissionUtils2;

import focus.FocusChangeListener;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import app.session.SessionManager;

import util.ApkFileNames;
import support.ReloadCallback;

import app.scheduling.ActionRunnable;

import text.TextHelper;

import com.solriro.app.base.ActivityHost;

import widgets.IdentityTypeListener;

public class ForgotActivity extends ActivityHost {
    public static final int DEFAULT_ZERO = 0;

    /**
     * Tasks run one at a time in the order they were submitted, so requests are executed one after
     * another rather than in parallel; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public ApiClient appHelper;
    public SessionManager deviceInfo;

    public LinearLayout phoneStepLayout;
    public LinearLayout identityStepLayout;
    public LinearLayout biometricStepLayout;
    public LinearLayout otpStepLayout;
    public LinearLayout passwordStepLayout;
    public LinearLayout pinStepLayout;
    public LinearLayout previewStepLayout;

    public EditText phoneInput;
    public Spinner identityTypeSpinner;
    public EditText identityInput;
    public EditText otpInput;
    public EditText newPasswordInput;
    public EditText confirmPasswordInput;
    public EditText newPinInput;
    public EditText confirmPinInput;

    public TextView stepText;
    public TextView countryText;
    public TextView identityPhoneText;
    public TextView maskedPhoneText;
    public ImageView biometricIcon;
    public TextView biometricInfoText;

    public TextView previewAccountText;
    public TextView previewDocumentTypeText;
    public TextView previewDocumentNumberText;
    public TextView previewPasswordText;
    public TextView previewPinText;

    public TextView errorText;
    public ScrollView scrollView;

    public Button numberContinueButton;
    public Button identityContinueButton;
    public Button biometricContinueButton;
    public Button otpVerifyButton;
    public Button resendButton;
    public Button passwordContinueButton;
    public Button pinContinueButton;
    public Button previewEditButton;
    public Button previewResetButton;
    public ProgressBar progressBar;

    public Dialog progressDialog;

    /**
     * Number of the step on screen, 1 for phone through 7 for review; each step method sets it.
     */
    public int currentStep = 1;
    /**
     * True while a request is pending; setBusy mirrors it onto every action button's enabled
     * state.
     */
    public boolean busy;
    public boolean countryDetected;
    /**
     * Keeps detectCountry from starting reverse geocoding more than once per activity instance,
     * even if the first lookup found nothing.
     */
    public boolean locationRequested;
    /**
     * Set when a not-found reply triggers the retry with the other country, so a second not-found
     * ends in an error; submitPhone resets it for each new number.
     */
    public boolean identityChecking;

    public String phoneNumber = "";
    public String countryName = "";
    public String countryCode = "";
    public String dialCode = "";

    /**
     * Uppercase code sent to the server, "NID" or "PASSPORT"; set from the spinner in
     * verifyIdentity or from reply data in applySessionData.
     */
    public String documentType = "NID";
    public String documentNumber = "";

    /**
     * Session token from the phone lookup reply; while it is empty the later steps show "Session
     * expired" and send the user back to step 1.
     */
    public String forgotToken = "";
    public String otpRequestId = "";
    public String maskedPhone = "";
    /**
     * Seconds the OTP stays valid as last reported by the server, clamped to at least 0; a value
     * of 0 hides the validity note on the OTP step.
     */
    public int expiresInSeconds;
    public boolean biometricVerified;
    public boolean otpVerified;

    public String newPassword = "";
    public String confirmPassword = "";
    public String newPin = "";
    public String confirmPin = "";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSetup.apply(this);
        setContentView(R.layout.activity_forgot);

        appHelper = new ApiClient(this);
        deviceInfo = new SessionManager(this);

        phoneStepLayout = findViewById(R.id.forgotPhoneStep);
        identityStepLayout = findViewById(R.id.forgotIdentityStep);
        biometricStepLayout = findViewById(R.id.forgotBiometricStep);
        otpStepLayout = findViewById(R.id.forgotOtpStep);
        passwordStepLayout = findViewById(R.id.forgotPasswordStep);
        pinStepLayout = findViewById(R.id.forgotPinStep);
        previewStepLayout = findViewById(R.id.forgotPreviewStep);

        phoneInput = findViewById(R.id.forgotPhoneInput);
        identityTypeSpinner = findViewById(R.id.forgotIdentityTypeSpinner);
        identityInput = findViewById(R.id.forgotIdentityInput);
        otpInput = findViewById(R.id.forgotOtpInput);
        newPasswordInput = findViewById(R.id.forgotNewPasswordInput);
        confirmPasswordInput = findViewById(R.id.forgotConfirmPasswordInput);
        newPinInput = findViewById(R.id.forgotNewPinInput);
        confirmPinInput = findViewById(R.id.forgotConfirmPinInput);

        stepText = findViewById(R.id.forgotStepText);
        countryText = findViewById(R.id.forgotCountryDisplayText);
        identityPhoneText = findViewById(R.id.forgotIdentityPhoneText);
        maskedPhoneText = findViewById(R.id.forgotMaskedPhoneText);
        biometricIcon = findViewById(R.id.forgotBiometricIcon);
        biometricInfoText = findViewById(R.id.forgotBiometricInfoText);

        previewAccountText = findViewById(R.id.forgotPreviewAccountText);
        previewDocumentTypeText = findViewById(R.id.forgotPreviewDocumentTypeText);
        previewDocumentNumberText = findViewById(R.id.forgotPreviewDocumentNumberText);
        previewPasswordText = findViewById(R.id.forgotPreviewPasswordText);
        previewPinText = findViewById(R.id.forgotPreviewPinText);

        errorText = findViewById(R.id.forgotErrorText);
        scrollView = findViewById(R.id.forgotScrollView);

        numberContinueButton = findViewById(R.id.forgotNumberContinueButton);
        identityContinueButton = findViewById(R.id.forgotIdentityContinueButton);
        biometricContinueButton = findViewById(R.id.forgotBiometricContinueButton);
        otpVerifyButton = findViewById(R.id.forgotOtpVerifyButton);
        resendButton = findViewById(R.id.forgotResendButton);
        passwordContinueButton = findViewById(R.id.forgotPasswordContinueButton);
        pinContinueButton = findViewById(R.id.forgotPinContinueButton);
        previewEditButton = findViewById(R.id.forgotPreviewEditButton);
        previewResetButton = findViewById(R.id.forgotPreviewResetButton);
        progressBar = findViewById(R.id.forgotProgress);

        // The adapter order matters: position 0 is NID and position 1 is Passport, which
        // verifyIdentity and applySessionData map to "NID" and "PASSPORT".
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.item_spinner,
                new String[]{"NID", "Passport"}
        );
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown);
        identityTypeSpinner.setAdapter(adapter);
        identityTypeSpinner.setOnItemSelectedListener(new IdentityTypeListener(1, this));
        // Sets the hint for the default "NID" type before any reply can change the type.
        updateIdentityHint();

        // All buttons share one listener class, told apart only by the integer passed with the
        // activity; the editor action listeners below work the same way.
        numberContinueButton.setOnClickListener(new ForgotClickListener(this, 6));
        identityContinueButton.setOnClickListener(new ForgotClickListener(this, 7));
        biometricContinueButton.setOnClickListener(new ForgotClickListener(this, 8));
        otpVerifyButton.setOnClickListener(new ForgotClickListener(this, 0));
        resendButton.setOnClickListener(new ForgotClickListener(this, 1));
        passwordContinueButton.setOnClickListener(new ForgotClickListener(this, 2));
        pinContinueButton.setOnClickListener(new ForgotClickListener(this, 3));
        previewEditButton.setOnClickListener(new ForgotClickListener(this, 4));
        previewResetButton.setOnClickListener(new ForgotClickListener(this, 5));
        phoneInput.setOnEditorActionListener(new ForgotEditorActionListener(this, 0));
        identityInput.setOnEditorActionListener(new ForgotEditorActionListener(this, 1));
        otpInput.setOnEditorActionListener(new ForgotEditorActionListener(this, 2));
        confirmPasswordInput.setOnEditorActionListener(new ForgotEditorActionListener(this, 3));
        confirmPinInput.setOnEditorActionListener(new ForgotEditorActionListener(this, 4));
        // One focus listener instance is shared by all seven text inputs.
        FocusChangeListener inputFocusListener = new FocusChangeListener(2, this);
        phoneInput.setOnFocusChangeListener(inputFocusListener);
        identityInput.setOnFocusChangeListener(inputFocusListener);
        otpInput.setOnFocusChangeListener(inputFocusListener);
        newPasswordInput.setOnFocusChangeListener(inputFocusListener);
        confirmPasswordInput.setOnFocusChangeListener(inputFocusListener);
        newPinInput.setOnFocusChangeListener(inputFocusListener);
        confirmPinInput.setOnFocusChangeListener(inputFocusListener);
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 3));

        // Starting the flow has to come last: showPhoneStep calls setBusy and showStepLayout,
        // which touch every button and step layout, so all views must already be bound.
        showPhoneStep();
    }

    @Override
    public final void onDestroy() {
        // The progress dialog is dismissed so it does not outlive the activity window, and
        // shutdownNow drops queued tasks and interrupts a running one.
        DialogUi.dismissDialog(progressDialog);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 604 is the request code submitPhone uses when asking for the location permissions; any
        // other result is left to the superclass.
        if (requestCode != 604) {
            return;
        }

        // Either fine or coarse location counts, and one granted entry is enough; an empty result
        // array counts as denied.
        boolean allowed = false;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                allowed = true;
                break;
            }
        }

        if (allowed) {
            // With permission granted, detection runs again and can now read the last known
            // location; if the country is still unknown right away the user is asked to enable
            // location, otherwise a typed number is resubmitted.
            detectCountry(phoneInput.getText().toString().trim());
            if (!countryDetected) {
                showError("Please enable location to detect your country.");
                return;
            }
            if (!phoneInput.getText().toString().trim().isEmpty()) {
                submitPhone();
            }
            return;
        }

        // When the permission helper reports that another request would not help, the user is
        // pointed to system Settings instead of only seeing the error.
        if (PermissionUtils2.shouldOpenSettings(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            PermissionUtils2.showSettingsDialog(
                    this,
                    "Location permission needed",
                    "Allow location access in Settings so your account country can be verified."
            );
            return;
        }

        showError("Please allow location permission to continue.");
    }

    /**
     * The typed phone is kept when returning here, but detection reruns on it so the country line
     * matches the current text.
     */
    public final void showPhoneStep() {
        currentStep = 1;
        setBusy(false);
        showStepLayout(phoneStepLayout);
        detectCountry(phoneInput.getText().toString().trim());
        stepText.setText("Step 1: Enter your phone number.");
        hideKeyboard();
        focusInput(phoneInput);
        scrollToTop();
    }

    public final void submitPhone() {
        if (busy) {
            return;
        }

        String value = TextHelper.readText(phoneInput);
        if (value.isEmpty()) {
            showError("Please enter your phone number.");
            return;
        }

        // Detection runs on every submit because the number alone may decide the country: "+880
        // 1712-345678" normalizes to "8801712345678", which matches the Bangladesh pattern.
        detectCountry(value);
        if (!countryDetected) {
            // Permission is already granted yet no country was found, so asking again would not
            // help; the user is asked to turn location on instead.
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                showError("Please enable location to detect your country.");
                return;
            }

            if (PermissionUtils2.shouldOpenSettings(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                PermissionUtils2.showSettingsDialog(
                        this,
                        "Location permission needed",
                        "Allow location access in Settings so your account country can be verified."
                );
                return;
            }

            // The request is recorded through the permission helper before asking; the answer
            // arrives in onRequestPermissionsResult under code 604, which reruns detection and
            // resubmits.
            PermissionUtils2.markRequested(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    604
            );
            return;
        }

        // Validation uses the detected country's patterns, so a number in one country's format is
        // rejected while the other country is selected.
        if (!isPhoneValid(value)) {
            showError("Please enter a valid " + countryName + " phone number.");
            return;
        }

        // A new number starts a fresh session: token, OTP state, document number and secrets from
        // any earlier attempt are cleared so nothing carries over to another account, and
        // identityChecking is reset so the country retry is available again.
        phoneNumber = value;
        identityChecking = false;
        documentNumber = "";
        forgotToken = "";
        otpRequestId = "";
        maskedPhone = "";
        expiresInSeconds = 0;
        biometricVerified = false;
        otpVerified = false;
        newPassword = "";
        confirmPassword = "";
        newPin = "";
        confirmPin = "";
        hideKeyboard();
        clearError();
        showLoading("Checking number, please wait...");

        // The lookup runs off the UI thread; the dialog and busy flag stay until dismissProgress
        // is called, which handleResetResponse does first.
        executor.execute(new ForgotFlowTask(this, 5));
    }

    public final void handleResetResponse(ApiResponse response) {
        // Dismissed first so the buttons are re-enabled whichever branch follows; the retry branch
        // reopens the dialog through showLoading.
        dismissProgress();

        String status = normalizedStatus(response);
        // Code and message are compared in uppercase; a null message becomes an empty string.
        String message = response.message == null ? "" : response.message.toUpperCase(Locale.US);
        // Any one of these counts as an unknown account: HTTP 404, a code containing
        // ACCOUNT_NOT_FOUND or USER_NOT_FOUND, or a message containing "NOT FOUND" or "NOT
        // REGISTERED".
        if (response.httpStatus == 404
                || status.contains("ACCOUNT_NOT_FOUND")
                || status.contains("USER_NOT_FOUND")
                || message.contains("NOT FOUND")
                || message.contains("NOT REGISTERED")) {
            // Once the retry has set identityChecking, another not-found ends here, so the country
            // swap is attempted at most once per submitted number.
            if (identityChecking) {
                showError(getString(R.string.auth_error_account_not_found));
                return;
            }

            if (phoneNumber == null || phoneNumber.trim().isEmpty()) {
                showError(getString(R.string.auth_error_account_not_found));
                return;
            }

            // A local number starting with "01" is valid in both countries, so retry once with the other one.
            String rawPhone = normalizePhone(phoneNumber);
            if (rawPhone.startsWith("01")
                    && !rawPhone.startsWith("880")
                    && !rawPhone.startsWith("60")) {
                // Only Bangladesh and Malaysia swap with each other; any other country code gives
                // an empty fallback and no retry.
                String fallbackCountry = "BD".equals(countryCode)
                        ? "MY"
                        : "MY".equals(countryCode) ? "BD" : "";
                if (!fallbackCountry.isEmpty()) {
                    String previousCountry = countryCode;
                    setCountry(fallbackCountry);
                    // The number must also pass the other country's patterns; if it does not, the
                    // previous country is restored below so the country line and request fields
                    // stay as they were.
                    if (isPhoneValid(phoneNumber)) {
                        identityChecking = true;
                        clearError();

                        showLoading("Checking number, please wait...");
                        executor.execute(new ForgotFlowTask(this, 4));
                        return;
                    }
                    setCountry(previousCountry);
                }
            }

            showError(getString(R.string.auth_error_account_not_found));
            return;
        }

        // Blocked, rejected and under-review accounts are tested before success, so such a reply
        // shows the account message even when it is marked successful.
        if (isBlockedAccount(response)) {
            showError(accountErrorMessage(response));
            return;
        }

        // Success needs both the flag and a data object, and the token may arrive under any of
        // four keys; without a token the following steps could not reach the server.
        if (response.success && response.data != null) {
            applySessionData(response.data);
            if (forgotToken.isEmpty()) {
                showError("Session expired. Please start again.");
                return;
            }
            showIdentityStep();
            return;
        }

        showError(resolveErrorMessage(getString(R.string.auth_error_server), response));
    }

    public final void showIdentityStep() {
        currentStep = 2;
        setBusy(false);
        showStepLayout(identityStepLayout);
        stepText.setText("Step 2: Verify your NID or Passport.");
        // Shows the server's masked number when one was returned, otherwise the number as typed.
        identityPhoneText.setText("Account: " + firstNonBlank(maskedPhone, phoneNumber));
        hideKeyboard();
        focusInput(identityInput);
        scrollToTop();
    }

    public final void verifyIdentity() {
        if (busy) {
            return;
        }

        // Without a token the identity check cannot be tied to a session, so the user goes back to
        // step 1.
        if (forgotToken.isEmpty()) {
            showError("Session expired. Please start again.");
            showPhoneStep();
            return;
        }

        // Position 1 is the "Passport" entry of the adapter; every other position, including no
        // selection, maps to "NID".
        documentType = identityTypeSpinner.getSelectedItemPosition() == 1 ? "PASSPORT" : "NID";
        documentNumber = TextHelper.readText(identityInput);
        if (documentNumber.isEmpty()) {
            String label = "PASSPORT".equals(documentType) ? "Passport No" : "NID No";
            showError("Please enter your " + label + ".");
            return;
        }

        hideKeyboard();
        clearError();
        showLoading("Verifying identity, please wait...");
        executor.execute(new ForgotFlowTask(this, 2));
    }

    public final void showBiometricStep() {
        currentStep = 3;
        setBusy(false);
        showStepLayout(biometricStepLayout);
        stepText.setText("Step 3: Verify fingerprint or screen lock.");
        if (biometricIcon != null) {
            // The fingerprint icon is used only when strong biometrics are available now;
            // otherwise the screen-lock icon matches the text below, which also allows PIN,
            // pattern or password.
            if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS) {
                biometricIcon.setImageResource(R.drawable.ic_forgot_fingerprint);
                biometricIcon.setContentDescription("Fingerprint verification");
            } else {
                biometricIcon.setImageResource(R.drawable.ic_forgot_phone_lock);
                biometricIcon.setContentDescription("Phone screen lock verification");
            }
        }
        biometricInfoText.setText("Use your phone fingerprint, PIN, pattern or password. OTP will be sent only after this check.");
        // Clearing focus leaves no text field for the keyboard to attach to, since this step has
        // no input.
        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        hideKeyboard();
        scrollToTop();
    }

    /**
     * The resend flag is passed to the task unchanged; a first send and a resend go through the
     * same guards.
     */
    public final void sendOtp(boolean resend) {
        if (busy) {
            return;
        }

        // An OTP that is already verified skips sending and moves on, so returning to this step
        // cannot request another code.
        if (otpVerified) {
            showPasswordStep();
            return;
        }

        // An OTP is sent only after the device check has set biometricVerified; otherwise the user
        // is sent back to that step with an error.
        if (!biometricVerified) {
            showBiometricStep();
            showError("Please verify fingerprint or screen lock first.");
            return;
        }

        if (forgotToken.isEmpty()) {
            showError("Session expired. Please start again.");
            showPhoneStep();
            return;
        }

        clearError();
        showLoading("Sending OTP, please wait...");
        executor.execute(new ReloadCallback(1, this, resend));
    }

    public final void showOtpStep() {
        currentStep = 4;
        setBusy(false);
        showStepLayout(otpStepLayout);
        stepText.setText("Step 4: Verify the OTP sent to your phone.");
        String masked = "OTP sent to " + firstNonBlank(maskedPhone, phoneNumber);
        // Seconds are rounded up to whole minutes, with a minimum of 1: 90 s gives ceil(1.5) = 2
        // min, and 30 s gives 1 min.
        if (expiresInSeconds > 0) {
            int minutes = Math.max(1, (int) Math.ceil(expiresInSeconds / 60.0));
            masked += ". Valid for " + minutes + " min";
            masked += ".";
        }
        maskedPhoneText.setText(masked);
        // Once the OTP is verified, the button only continues and resend is hidden, matching
        // verifyOtp, which then goes straight to the password step.
        otpVerifyButton.setText(otpVerified ? "Continue" : "Verify");
        resendButton.setVisibility(otpVerified ? View.GONE : View.VISIBLE);
        hideKeyboard();
        focusInput(otpInput);
        scrollToTop();
    }

    public final void verifyOtp() {
        if (busy) {
            return;
        }

        if (otpVerified) {
            showPasswordStep();
            return;
        }

        String otp = TextHelper.readText(otpInput);
        // Exactly six digits are required; a 5- or 7-digit code, or one containing spaces, is
        // rejected before any request.
        if (!otp.matches("\\d{6}")) {
            showError("Please enter the 6 digit OTP.");
            return;
        }

        // Verification needs both the session token and the id of the OTP request returned when
        // the code was sent.
        if (forgotToken.isEmpty() || otpRequestId.isEmpty()) {
            showError("Session expired. Please start again.");
            showPhoneStep();
            return;
        }

        hideKeyboard();
        clearError();
        showLoading("Verifying OTP, please wait...");
        // The checked code is passed to the task by value, so later edits to the input do not
        // change what is verified.
        executor.execute(new ActionRunnable(23, this, otp));
    }

    public final void showPasswordStep() {
        currentStep = 5;
        setBusy(false);
        showStepLayout(passwordStepLayout);
        stepText.setText("Step 5: Set your new password.");
        hideKeyboard();
        focusInput(newPasswordInput);
        scrollToTop();
    }

    public final void submitPassword() {
        if (busy) {
            return;
        }

        // The password is read exactly as typed and is not sent here; it is only kept for the
        // review and reset steps.
        newPassword = newPasswordInput.getText().toString();
        confirmPassword = confirmPasswordInput.getText().toString();

        if (newPassword.isEmpty()) {
            showError("Password cannot be empty.");
            return;
        }

        // The length rule is shared with RegisterActivity's password check.
        if (!RegisterActivity.isValidPassword(newPassword)) {
            showError("Password must be 6 to 32 characters.");
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            showError("Confirm password does not match.");
            return;
        }

        hideKeyboard();
        showPinStep();
    }

    public final void showPinStep() {
        currentStep = 6;
        setBusy(false);
        showStepLayout(pinStepLayout);
        stepText.setText("Step 6: Set your new PIN.");
        hideKeyboard();
        focusInput(newPinInput);
        scrollToTop();
    }

    public final void submitPin() {
        if (busy) {
            return;
        }

        // The PIN must be exactly four digits and match its confirmation; like the password, it is
        // only stored for the review step.
        newPin = TextHelper.readText(newPinInput);
        confirmPin = TextHelper.readText(confirmPinInput);

        if (!newPin.matches("\\d{4}")) {
            showError("PIN must be 4 digits.");
            return;
        }

        if (!newPin.equals(confirmPin)) {
            showError("Confirm PIN does not match.");
            return;
        }

        hideKeyboard();
        showPreviewStep();
    }

    /**
     * Private, and reached only from submitPin after both secrets have passed validation.
     */
    private void showPreviewStep() {
        currentStep = 7;
        setBusy(false);
        showStepLayout(previewStepLayout);
        stepText.setText("Step 7: Review and reset.");

        // The review never shows secrets: the document number keeps only its last four characters,
        // the password is always eight stars and the PIN appears as stars.
        previewAccountText.setText("Account: " + firstNonBlank(maskedPhone, phoneNumber));
        previewDocumentTypeText.setText("Document Type: " + documentType);
        previewDocumentNumberText.setText(
                ("PASSPORT".equals(documentType) ? "Passport No" : "NID No")
                        + ": "
                        + ForgotActivity.maskedDocumentTail(documentNumber)
        );
        previewPasswordText.setText("Password: ********");
        previewPinText.setText("PIN: " + ForgotActivity.maskedPinStars(newPin));

        View focused = getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
        }
        hideKeyboard();
        scrollToTop();
    }

    /**
     * Input is trimmed and uppercased, so " bd" selects Bangladesh; anything other than BD or MY,
     * including null, clears all country fields and sets countryDetected to false, which callers
     * test afterwards.
     */
    public final void setCountry(String iso) {
        String value = iso == null ? "" : iso.trim().toUpperCase(Locale.US);

        if ("BD".equals(value)) {
            countryName = "Bangladesh";
            countryCode = "BD";
            dialCode = "+880";
            countryDetected = true;
        } else if ("MY".equals(value)) {
            countryName = "Malaysia";
            countryCode = "MY";
            dialCode = "+60";
            countryDetected = true;
        } else {
            countryName = "";
            countryCode = "";
            dialCode = "";
            countryDetected = false;
        }

        // The fields are already set at this point, so the country state is correct even when the
        // country view is absent.
        if (countryText == null) {
            return;
        }

        if (countryDetected) {
            countryText.setText("Country: " + countryName + " (" + dialCode + ")");
        } else {
            countryText.setText("Country not detected. Enable location.");
        }
    }

    /**
     * Sources are tried in order: the number pattern, then the telephony network country, then the
     * SIM country, each limited to BD or MY. For example, "+60 12-345 6789" normalizes to
     * "60123456789", which is 60 followed by 1[02-9] and seven digits, giving MY.
     */
    public final void detectCountry(String value) {
        String normalized = normalizePhone(value);
        String detected = "";

        if (normalized.matches("8801[3-9][0-9]{8}") || normalized.matches("01[3-9][0-9]{8}") || normalized.matches("1[3-9][0-9]{8}")) {
            detected = "BD";
        } else if (normalized.matches("60(11[0-9]{8}|1[02-9][0-9]{7})")
                || normalized.matches("0(11[0-9]{8}|1[02-9][0-9]{7})")
                || normalized.matches("(11[0-9]{8}|1[02-9][0-9]{7})")) {
            detected = "MY";
        }

        // The telephony lookup is wrapped so that a missing or failing service only leaves the
        // country undetected.
        if (detected.isEmpty()) {
            try {
                TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (manager != null) {
                    String value2 = manager.getNetworkCountryIso();
                    if (isSupportedCountry(value2)) {
                        detected = value2.trim().toUpperCase(Locale.US);
                    } else {
                        value2 = manager.getSimCountryIso();
                        if (isSupportedCountry(value2)) {
                            detected = value2.trim().toUpperCase(Locale.US);
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        }

        // setCountry runs even when every source came up empty, so an earlier detection is cleared
        // when the text no longer matches any source.
        setCountry(detected);
        if (!detected.isEmpty()) {
            return;
        }

        // Fall back to the most accurate last known location.
        Location location = null;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (manager != null) {
                    for (String provider : manager.getProviders(true)) {
                        Location temp = manager.getLastKnownLocation(provider);
                        // A smaller accuracy value means a tighter radius, so the fix with the
                        // smallest value among the enabled providers is kept.
                        if (temp != null && (location == null || temp.getAccuracy() < location.getAccuracy())) {
                            location = temp;
                        }
                    }
                }
            } catch (SecurityException ignored) {
            }
        }

        // Reverse geocoding reports through the supplied callback instead of a return value, so
        // countryDetected may still be false when this method returns.
        if (location != null && !locationRequested) {
            locationRequested = true;
            Geocoding.reverseGeocode(this, location, new CallbackDispatcher(2, this));
        }
    }

    /**
     * Returns false for null and for any code other than MY or BD; case and surrounding spaces are
     * ignored.
     */
    public static boolean isSupportedCountry(String iso) {
        if (iso == null) {
            return false;
        }
        String value = iso.trim().toUpperCase(Locale.US);
        return "MY".equals(value) || "BD".equals(value);
    }

    /**
     * Uses the same patterns as detectCountry, but only those of the current countryCode, so every
     * number is invalid while no country is set. BD accepts 880, 0 or no prefix before 1[3-9] and
     * eight digits; MY accepts 60, 0 or no prefix before 11 plus eight digits or 1[02-9] plus
     * seven digits.
     */
    public final boolean isPhoneValid(String phone) {
        String normalized = normalizePhone(phone);

        if ("BD".equals(countryCode)) {
            return normalized.matches("8801[3-9][0-9]{8}")
                    || normalized.matches("01[3-9][0-9]{8}")
                    || normalized.matches("1[3-9][0-9]{8}");
        }

        return "MY".equals(countryCode)
                && (normalized.matches("60(11[0-9]{8}|1[02-9][0-9]{7})")
                || normalized.matches("0(11[0-9]{8}|1[02-9][0-9]{7})")
                || normalized.matches("(11[0-9]{8}|1[02-9][0-9]{7})"));
    }

    /**
     * Every request body starts from these fields, so the phone, country and device identity
     * always reflect the current field values.
     */
    public final JSONObject buildPhoneJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("phone", phoneNumber);
        obj.put("country", countryName);
        obj.put("phone_country", countryCode);
        obj.put("country_code", dialCode);
        obj.put("device_id", deviceInfo.getDeviceId());
        obj.put("device_name", SessionManager.deviceModel());
        obj.put("app_version", "1.20");
        return obj;
    }

    /**
     * The same token is written under four key names, matching the four names applySessionData
     * accepts when reading it.
     */
    public final JSONObject buildBaseJson() throws JSONException {
        JSONObject obj = buildPhoneJson();
        obj.put("forgot_token", forgotToken);
        obj.put("reset_token", forgotToken);
        obj.put("pre_auth_token", forgotToken);
        obj.put("forgot_pre_token", forgotToken);
        return obj;
    }

    /**
     * Document type and number are likewise sent under four aliases each.
     */
    public final JSONObject buildIdentityJson() throws JSONException {
        JSONObject obj = buildBaseJson();
        obj.put("document_type", documentType);
        obj.put("identity_type", documentType);
        obj.put("id_type", documentType);
        obj.put("nid_or_passport_type", documentType);
        obj.put("document_number", documentNumber);
        obj.put("identity_number", documentNumber);
        obj.put("id_number", documentNumber);
        obj.put("nid_or_passport_number", documentNumber);
        return obj;
    }

    /**
     * Takes the secrets as parameters instead of reading the fields, and flags both the password
     * and the PIN for reset in a single request.
     */
    public final JSONObject buildResetJson(String password, String confirmPassword, String pin, String confirmPin) throws JSONException {
        JSONObject obj = buildBaseJson();
        obj.put("new_password", password);
        obj.put("confirm_password", confirmPassword);
        obj.put("password", password);
        obj.put("new_pin", pin);
        obj.put("confirm_pin", confirmPin);
        obj.put("pin", pin);
        obj.put("reset_type", "PASSWORD_PIN");
        obj.put("reset_password", true);
        obj.put("reset_pin", true);
        return obj;
    }

    /**
     * Each value comes from the first non-blank alias and falls back to the current field, so a
     * reply that omits a value leaves it unchanged rather than blank.
     */
    public final void applySessionData(JSONObject data) {
        if (data == null) {
            return;
        }

        forgotToken = firstNonBlank(data.optString("forgot_token", ""), data.optString("reset_token", ""), data.optString("pre_auth_token", ""), data.optString("forgot_pre_token", ""), forgotToken);
        otpRequestId = firstNonBlank(data.optString("otp_request_id", ""), data.optString("otp_id", ""), data.optString("request_id", ""), otpRequestId);
        // The verified flag keeps its current value unless the reply sends otp_verified
        // explicitly; a status of OTP_VERIFIED also sets it.
        otpVerified = data.optBoolean("otp_verified", otpVerified)
                || "OTP_VERIFIED".equals(data.optString("status", "").trim().toUpperCase(Locale.US));
        maskedPhone = firstNonBlank(data.optString("masked_phone", ""), data.optString("phone_masked", ""), maskedPhone, phoneNumber);

        String type = firstNonBlank(
                data.optString("identity_type", ""),
                data.optString("document_type", ""),
                data.optString("nid_or_passport_type", "")
        ).trim().toUpperCase(Locale.US);

        // Only the two known types are accepted, and the spinner is moved only when its position
        // differs, which avoids a redundant selection change.
        if ("NID".equals(type) || "PASSPORT".equals(type)) {
            documentType = type;
            if (identityTypeSpinner != null) {
                int index = "PASSPORT".equals(type) ? 1 : 0;
                if (identityTypeSpinner.getSelectedItemPosition() != index) {
                    identityTypeSpinner.setSelection(index);
                }
            }
            updateIdentityHint();
        }

        // Prefers expires_in_seconds, then remaining_seconds, then the old value; a negative
        // result becomes 0.
        expiresInSeconds = Math.max(0, data.optInt("expires_in_seconds", data.optInt("remaining_seconds", expiresInSeconds)));
    }

    public final void updateIdentityHint() {
        if (identityInput == null) {
            return;
        }
        identityInput.setHint("PASSPORT".equals(documentType) ? "Passport No" : "NID No");
    }

    /**
     * Called once the reset has succeeded: the spent token and every entered secret are dropped,
     * from the fields and from the typed inputs, so nothing of the finished recovery stays in
     * memory or on screen while the success dialog is shown.
     */
    public final void clearForm() {
        forgotToken = "";
        otpRequestId = "";
        documentNumber = "";
        biometricVerified = false;
        otpVerified = false;
        newPassword = "";
        confirmPassword = "";
        newPin = "";
        confirmPin = "";
        identityInput.setText("");
        otpInput.setText("");
        newPasswordInput.setText("");
        confirmPasswordInput.setText("");
        newPinInput.setText("");
        confirmPinInput.setText("");
    }

    /**
     * Values of four characters or fewer are fully hidden: "123" gives "****", and "AB1234567"
     * gives "******4567".
     */
    private static String maskedDocumentTail(String value) {
        String text = value == null ? "" : value.trim();
        if (text.length() <= 4) {
            return "****";
        }
        return "******" + text.substring(text.length() - 4);
    }

    /**
     * The number of stars follows the trimmed PIN length, clamped to 4..8, with 4 for a null or
     * blank PIN: "1234" gives "****", and a ten-character value gives eight stars.
     */
    private static String maskedPinStars(String pin) {
        int length = pin == null || pin.trim().isEmpty() ? 4 : pin.trim().length();
        int max = Math.min(Math.max(length, 4), 8);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < max; i++) {
            out.append("*");
        }
        return out.toString();
    }

    /**
     * Takes an IME action id and returns true only for Done, Next, Go or Send; any other id, such
     * as IME_ACTION_NONE, returns false.
     */
    public static boolean isRetryableStatus(int step) {
        return step == EditorInfo.IME_ACTION_DONE
                || step == EditorInfo.IME_ACTION_NEXT
                || step == EditorInfo.IME_ACTION_GO
                || step == EditorInfo.IME_ACTION_SEND;
    }

    /**
     * A null response or null code gives an empty string; otherwise the code is trimmed and
     * uppercased so the substring checks that use it are case-insensitive.
     */
    public static String normalizedStatus(ApiResponse response) {
        if (response == null || response.code == null) {
            return "";
        }
        return response.code.trim().toUpperCase(Locale.US);
    }

    /**
     * All tests are substring matches on the code, except FORBIDDEN, which must be the whole code.
     */
    public static boolean isBlockedAccount(ApiResponse response) {
        String status = normalizedStatus(response);
        return status.contains("ACCOUNT_REVIEW")
                || status.contains("ACCOUNT_BLOCKED")
                || status.contains("ACCOUNT_REJECTED")
                || status.equals("FORBIDDEN");
    }

    /**
     * The three substrings are tested in order; a plain FORBIDDEN code gets the general message.
     */
    public static String accountErrorMessage(ApiResponse response) {
        String status = normalizedStatus(response);
        if (status.contains("ACCOUNT_REVIEW")) {
            return "Your account is under review. Please contact support.";
        }
        if (status.contains("ACCOUNT_BLOCKED")) {
            return "Your account is blocked. Please contact support.";
        }
        if (status.contains("ACCOUNT_REJECTED")) {
            return "Your account registration was rejected. Please contact support.";
        }
        return "Account recovery is not available for this account.";
    }

    /**
     * Order matters because the tests are substring matches: blocked states first, then not-found,
     * session problems, identity, biometric and the OTP cases. For example,
     * IDENTITY_NOT_CONFIGURED gets the support message, while IDENTITY_MISMATCH gets the mismatch
     * one.
     */
    public final String resolveErrorMessage(String fallback, ApiResponse response) {
        if (response == null) {
            return fallback;
        }

        String status = normalizedStatus(response);
        if (isBlockedAccount(response)) {
            return accountErrorMessage(response);
        }
        if (status.contains("ACCOUNT_NOT_FOUND") || status.contains("USER_NOT_FOUND")) {
            return getString(R.string.auth_error_account_not_found);
        }
        if (status.contains("DEVICE_MISMATCH")) {
            return "This reset session is no longer valid. Please start again.";
        }
        if (status.contains("FORGOT_SESSION") || status.contains("PREAUTH")) {
            return "Session expired. Please start again.";
        }
        if (status.contains("IDENTITY")) {
            if (status.contains("NOT_CONFIGURED")) {
                return "Identity information is not configured for this account. Please contact support.";
            }
            return "Identity information does not match.";
        }
        if (status.contains("BIOMETRIC")) {
            return "Please verify fingerprint or screen lock first.";
        }
        if (status.contains("OTP_EXPIRED")) {
            return getString(R.string.auth_error_otp_expired);
        }
        if (status.contains("OTP_INVALID") || status.contains("WRONG_OTP") || status.contains("INVALID_OTP")) {
            return getString(R.string.auth_error_otp_invalid);
        }
        if (status.contains("OTP_STILL_VALID") || status.contains("OTP_ALREADY_SENT")) {
            return "Your current OTP is still valid. Please check your SMS.";
        }
        if (status.contains("OTP_LOCKED")) {
            return "Maximum OTP attempts exceeded. Please request a new OTP.";
        }
        if (status.contains("NETWORK_ERROR")) {
            return getString(R.string.auth_error_network);
        }
        String message = response.message;
        // With no code and no usable message, HTTP 5xx and 4xx each get a message that quotes the
        // status; any other status goes to the fallback.
        if (status.isEmpty() && (message == null || message.trim().isEmpty() || "Request failed".equalsIgnoreCase(message.trim()))) {
            if (response.httpStatus >= 500) {
                return ApkFileNames.concat(response.httpStatus, "Recovery service is temporarily unavailable (HTTP ", "). Please try again later.");
            }
            if (response.httpStatus >= 400) {
                return ApkFileNames.concat(response.httpStatus, "Recovery request was rejected (HTTP ", "). Please try again.");
            }
        } else if (message != null && !message.trim().isEmpty()) {
            // Only plain ASCII server messages are shown as they are.
            boolean ascii = true;
            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) > 127) {
                    ascii = false;
                    break;
                }
            }
            if (ascii) {
                return message.trim();
            }
        }
        return fallback;
    }

    /**
     * Returns the first value with non-space content, trimmed; if every value is null or blank,
     * the result is "".
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Removes whitespace, hyphens and parentheses, then one leading plus: "+60 (12) 345-6789"
     * becomes "60123456789". Null gives "".
     */
    public static String normalizePhone(String value) {
        String raw = value == null ? "" : value.replaceAll("[\\s\\-()]", "");
        return raw.startsWith("+") ? raw.substring(1) : raw;
    }

    /**
     * Layouts are compared by reference, so passing one of the seven shows it and hides the rest;
     * any stale inline error is cleared along with the switch.
     */
    public final void showStepLayout(LinearLayout visibleLayout) {
        phoneStepLayout.setVisibility(visibleLayout == phoneStepLayout ? View.VISIBLE : View.GONE);
        identityStepLayout.setVisibility(visibleLayout == identityStepLayout ? View.VISIBLE : View.GONE);
        biometricStepLayout.setVisibility(visibleLayout == biometricStepLayout ? View.VISIBLE : View.GONE);
        otpStepLayout.setVisibility(visibleLayout == otpStepLayout ? View.VISIBLE : View.GONE);
        passwordStepLayout.setVisibility(visibleLayout == passwordStepLayout ? View.VISIBLE : View.GONE);
        pinStepLayout.setVisibility(visibleLayout == pinStepLayout ? View.VISIBLE : View.GONE);
        previewStepLayout.setVisibility(visibleLayout == previewStepLayout ? View.VISIBLE : View.GONE);
        clearError();
    }

    /**
     * The scroll is posted to run 80 ms later instead of now, giving the visibility change time to
     * take effect.
     */
    public final void scrollToTop() {
        if (scrollView != null) {
            scrollView.postDelayed(new ForgotFlowTask(this, 0), 80L);
        }
    }

    /**
     * With no focused view, the scroll view's window token is used instead, since hiding the
     * keyboard needs only a token from this window.
     */
    public final void hideKeyboard() {
        View target = getCurrentFocus();
        if (target == null) {
            target = scrollView;
        }

        if (target != null) {
            InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(target.getWindowToken(), 0);
            }
        }
    }

    /**
     * Focus is posted 120 ms later, after the 80 ms scroll post, so the input gets focus once the
     * step is on screen.
     */
    public final void focusInput(EditText input) {
        if (input == null) {
            return;
        }
        input.postDelayed(new ActionRunnable(22, this, input), 120L);
    }

    /**
     * Errors are shown in a dialog and the inline error text is only cleared; a blank message
     * falls back to the generic server error string.
     */
    public final void showError(String message) {
        String value = message == null || message.trim().isEmpty() ? getString(R.string.auth_error_server) : message.trim();

        clearError();
        DialogUi.showErrorDialog(this, value);
    }

    public final void clearError() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    /**
     * Any earlier dialog is dismissed first, so only one progress dialog exists and progressDialog
     * always refers to the visible one.
     */
    public final void showLoading(String message) {
        setBusy(true);
        DialogUi.dismissDialog(progressDialog);
        progressDialog = DialogUi.showProgressDialog(this, message);
    }

    public final void dismissProgress() {
        DialogUi.dismissDialog(progressDialog);
        progressDialog = null;
        setBusy(false);
    }

    /**
     * Every action button follows the busy flag; the inline progress bar stays hidden in both
     * states because progress is shown through the dialog.
     */
    public final void setBusy(boolean value) {
        busy = value;
        numberContinueButton.setEnabled(!value);
        identityContinueButton.setEnabled(!value);
        biometricContinueButton.setEnabled(!value);
        otpVerifyButton.setEnabled(!value);
        resendButton.setEnabled(!value);
        passwordContinueButton.setEnabled(!value);
        pinContinueButton.setEnabled(!value);
        previewEditButton.setEnabled(!value);
        previewResetButton.setEnabled(!value);
        progressBar.setVisibility(View.GONE);
    }
}
