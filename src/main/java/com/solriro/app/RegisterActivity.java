/*
 * Runs a nine-step account registration screen whose whole view tree is built in code. It collects
 * a phone number with its country, name and email, identity document details, a document photo and
 * a selfie, a password and a PIN, then checks the device location and sends an SMS code that is
 * verified last. Each submit method validates input on the main thread, stores the accepted values
 * in fields, raises busy through showProgress and hands the request to the single background
 * executor; answers return to the main thread through the task classes. showStepLayout shows one
 * card and records its number in step, which back handling and permission results read. The
 * registration token, the OTP session, the upload flags and the verified location are cleared
 * together when the phone number or identity details change, and a location check counts only
 * while its fingerprint equals detailsFingerprintOf().
 */
package com.solriro.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ScreenBackCallback;

import app.api.ApiClient;
import app.api.ApiResponse;
import app.callbacks.BirthDateListener;
import app.callbacks.DialogDismissAction;
import app.callbacks.FormTextWatcher;
import app.callbacks.Geocoding;
import app.callbacks.LocationUpdateListener;
import app.callbacks.RegisterActionTask;
import app.callbacks.RegisterCallback;
import app.callbacks.RegisterClickListener;
import app.callbacks.RegisterDialogClickListener;
import app.callbacks.RegisterDialogListener;
import app.callbacks.RegisterEditorActionListener;
import app.callbacks.RegisterFocusListener;
import app.callbacks.RegisterTouchListener;
import app.callbacks.UiTask;
import app.core.AppSetup;
import app.core.DialogUi;
import app.core.PermissionUtils2;
import app.core.UriUtils;
import app.session.SessionManager;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import com.solriro.app.base.ActivityHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import text.TextHelper;

/**
 * Multi-step sign-up with KYC. The step field follows the back mapping in ScreenBackCallback kind 7:
 * 1 phone, 3 name and email, 5 identity (document type, number, date of birth), 4 document photo
 * (OCR applies here), 8 selfie, 6 password, 7 PIN, 9 review with the GPS location check, 2 SMS OTP.
 * Requests run on backgroundExecutor through RegisterActionTask, UiTask and TaskRunnable; their
 * results come back through ResponseRunnable2 and app.analysis.TaskRunnable.
 */
public class RegisterActivity extends ActivityHost {

    /** Location permission request code, shared by country detection and the review GPS check. */
    private static final int LOCATION_REQUEST = 605;

    /** One background thread runs every request in submission order. */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    // Named by the callers; galleryLauncher asks for the CAMERA permission (result kind 5) and
    // selfieLauncher opens the crop screen for the selfie (result kind 1).
    public final ActivityResultLauncher galleryLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new RegisterCallback(this, 5));
    /**
     * GetContent hands back the Uri of the content the user picked, or null when they back out, to
     * RegisterCallback kind 7. Every launcher is a field initialiser because
     * registerForActivityResult must be called before the activity reaches STARTED.
     */
    public final ActivityResultLauncher pickLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), new RegisterCallback(this, 7));
    public final ActivityResultLauncher selfieLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new RegisterCallback(this, 1));
    /**
     * Launched by openSelfieCamera with the SelfieCaptureActivity intent; its result goes to
     * RegisterCallback kind 0, while selfieCaptureUri still names the file that activity was told
     * to write.
     */
    public final ActivityResultLauncher selfieCameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new RegisterCallback(this, 0));
    /**
     * TakePicture writes into the Uri passed to launch (documentCameraUri) and reports only
     * whether it saved an image; the result goes to RegisterCallback kind 6.
     */
    public final ActivityResultLauncher documentCameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), new RegisterCallback(this, 6));
    /**
     * Launched by startDocumentCrop; the crop screen's result goes to RegisterCallback kind 8,
     * with documentCropUri still naming the image that was sent.
     */
    public final ActivityResultLauncher documentCropLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new RegisterCallback(this, 8));

    /** Fires once when no location fix arrived in time; it is a no-op once the request ended. */
    public final RegisterActionTask locationTimeout = new RegisterActionTask(this, 3);

    /**
     * Created in onCreate, so it is null before that; uploadKycImage sends its multipart uploads
     * through it.
     */
    public ApiClient documentHelper;
    /**
     * Supplies the device id that baseJson adds to every request body.
     */
    public SessionManager deviceInfo;

    /**
     * The outer scroller is the content view and holds the header plus the inner scroller; both
     * get their own touch listener kind and their own scroll reset task in showStepLayout.
     */
    public ScrollView outerScrollView;
    public ScrollView scrollView;

    /**
     * One card per step, all children of the inner scroller; showStepLayout keeps exactly one of
     * them visible.
     */
    public LinearLayout phoneStepLayout;
    public LinearLayout detailsStepLayout;
    public LinearLayout identityStepLayout;
    public LinearLayout documentStepLayout;
    public LinearLayout selfieStepLayout;
    public LinearLayout passwordStepLayout;
    public LinearLayout pinStepLayout;
    public LinearLayout reviewStepLayout;
    public LinearLayout otpStepLayout;

    /**
     * stepText shows the caption passed to showStepLayout; countryText changes only when
     * applyResult accepts a country.
     */
    public TextView stepText;
    public TextView countryText;
    public TextView errorText;
    public TextView documentTitleText;
    public TextView documentStatusText;
    public TextView selfieStatusText;
    public TextView reviewText;
    public TextView locationStatusText;
    public TextView maskedPhoneText;

    /**
     * The inputs hold what the user is typing; the matching String fields below receive a value
     * only after it has passed validation.
     */
    public EditText phoneInput;
    public EditText nameInput;
    public EditText emailInput;
    public EditText documentNumberInput;
    public EditText dobInput;
    public EditText passwordInput;
    public EditText confirmPasswordInput;
    public EditText pinInput;
    public EditText confirmPinInput;
    public EditText otpInput;

    /**
     * Starts on nidRadio; the listener in onCreate copies the choice into documentType, and
     * verifyDocumentNumber reads passportRadio again before storing it.
     */
    public RadioGroup documentTypeGroup;
    public RadioButton nidRadio;
    public RadioButton passportRadio;

    /**
     * Both previews stay GONE until a photo exists: documentFileUri for the document, selfieUri
     * for the selfie.
     */
    public ImageView documentPreviewImage;
    public ImageView selfiePreviewImage;

    /**
     * setBusy disables these while a request runs; documentVerifyButton, submitButton and
     * registerSubmitButton also depend on a photo or a verified location.
     */
    public Button phoneContinueButton;
    public Button emailContinueButton;
    public Button detailsContinueButton;
    public Button captureDocumentButton;
    public Button retakeDocumentButton;
    public Button documentVerifyButton;
    public Button captureSelfieButton;
    public Button retakeSelfieButton;
    public Button submitButton;
    public Button passwordContinueButton;
    public Button pinContinueButton;
    public Button verifyLocationButton;
    public Button editDetailsButton;
    public Button registerSubmitButton;
    public Button otpVerifyButton;
    public Button resendOtpButton;

    /**
     * At most one progress dialog is kept: showProgress dismisses the previous one before storing
     * the new one, and dismissProgress sets this back to null.
     */
    public Dialog progressDialog;

    /**
     * Holds the internal step number, not the position in the caption: the details step is 3 while
     * its caption says "Step 2 of 9". Compare step only against the values passed by the show
     * methods.
     */
    public int step = 1;
    /**
     * True from showProgress until dismissProgress or the next showStepLayout; each submit method
     * returns at once while it is set.
     */
    public boolean busy;

    /**
     * Empty until submitPhoneNumber accepts a number; verifyEmail sends the user back to the phone
     * step while it is still empty.
     */
    public String phoneNumber = "";
    /**
     * The country fields change only in applyResult, and only to Bangladesh or Malaysia; baseJson
     * sends all three of them, so they must be set before any request.
     */
    public String countryName = "";
    public String countryCode = "";
    public String dialCode = "";
    public boolean countryDetected;
    /** A reverse geocode for the country is in flight. */
    public boolean requestPending;

    /**
     * Accepted values from the details, identity, password and PIN steps; buildDocumentJson and
     * buildRegisterJson read them, and submitRegistration checks the password and PIN pairs again.
     */
    public String fullName = "";
    public String email = "";
    public String documentType = "NID";
    public String documentNumber = "";
    public String dateOfBirth = "";
    public String password = "";
    public String confirmPassword = "";
    public String pin = "";
    public String confirmPin = "";

    /** Registration session token from prepare_kyc; it authorises the uploads and later steps. */
    public String kycToken = "";
    /** OTP session: set when the OTP is sent, cleared by clearVerificationSession. */
    public String registerToken = "";
    /**
     * Filled by handleRegisterResult from the send answer and emptied by clearVerificationSession;
     * verifyOtp refuses to run while registerToken or otpRequestId is empty.
     */
    public String otpRequestId = "";
    public String maskedPhone = "";
    public int expiresInSeconds;

    /**
     * locationFingerprint records the details fingerprint for which location was verified;
     * updateSubmitEnabled and submitRegistration accept the check only while it equals
     * detailsFingerprintOf().
     */
    public String detailsFingerprint = "";
    public String locationFingerprint = "";
    /**
     * The verified position; submitRegistration passes a copy of it to the send task, and every
     * session reset sets it back to null.
     */
    public Location location;
    /**
     * True between refreshLocation starting updates and stopLocationUpdates; locationListener is
     * the listener registered with LocationManager meanwhile.
     */
    public boolean locationRequested;
    public LocationUpdateListener locationListener;
    /** Re-entry guard of FormTextWatcher's date-of-birth formatting (the name is historical). */
    public boolean locationChecked;
    /**
     * Set just before the date picker is shown and cleared by its dismiss action, so repeated taps
     * on the date field open only one picker.
     */
    public boolean dateDialogShown;

    /**
     * Set after a successful upload within the current registration session; cleared whenever a
     * new session is prepared or the old one is dropped.
     */
    public boolean documentUploaded;
    public boolean selfieUploaded;
    /**
     * documentFileUri is the photo shown in the preview and read by OCR, documentUri the copy that
     * is uploaded, documentCameraUri the camera's target file and documentCropUri the image
     * currently sent to cropping.
     */
    public Bitmap documentBitmap;
    public Uri documentUri;
    public Uri documentFileUri;
    public Uri documentCameraUri;
    public Uri documentCropUri;
    /**
     * selfieUri is the accepted selfie that is previewed and uploaded; selfieCameraUri and
     * selfieCaptureUri name the file the capture screen was asked to write.
     */
    public Bitmap selfieBitmap;
    public Uri selfieUri;
    public Uri selfieCameraUri;
    public Uri selfieCaptureUri;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // AppSetup runs before buildLayout, and buildLayout must come before the listener wiring
        // below because every view field is null until it has run.
        super.onCreate(savedInstanceState);
        AppSetup.apply(this);

        // Both helpers need the activity as context, so they are made here and not as field
        // initialisers.
        documentHelper = new ApiClient(this);
        deviceInfo = new SessionManager(this);

        buildLayout();

        // The integer picks which action the shared listener class runs for that view; the mapping
        // lives in RegisterClickListener, so renumbering a kind here changes what a tap does.
        phoneContinueButton.setOnClickListener(new RegisterClickListener(this, 0));
        passwordContinueButton.setOnClickListener(new RegisterClickListener(this, 1));
        pinContinueButton.setOnClickListener(new RegisterClickListener(this, 2));
        editDetailsButton.setOnClickListener(new RegisterClickListener(this, 3));
        registerSubmitButton.setOnClickListener(new RegisterClickListener(this, 4));
        verifyLocationButton.setOnClickListener(new RegisterClickListener(this, 5));
        selfiePreviewImage.setOnClickListener(new RegisterClickListener(this, 6));
        selfieStatusText.setOnClickListener(new RegisterClickListener(this, 7));
        captureSelfieButton.setOnClickListener(new RegisterClickListener(this, 8));
        retakeSelfieButton.setOnClickListener(new RegisterClickListener(this, 9));
        otpVerifyButton.setOnClickListener(new RegisterClickListener(this, 10));
        submitButton.setOnClickListener(new RegisterClickListener(this, 11));
        dobInput.setOnClickListener(new RegisterClickListener(this, 12));
        resendOtpButton.setOnClickListener(new RegisterClickListener(this, 13));
        emailContinueButton.setOnClickListener(new RegisterClickListener(this, 14));
        documentPreviewImage.setOnClickListener(new RegisterClickListener(this, 15));
        captureDocumentButton.setOnClickListener(new RegisterClickListener(this, 16));
        retakeDocumentButton.setOnClickListener(new RegisterClickListener(this, 17));
        documentStatusText.setOnClickListener(new RegisterClickListener(this, 18));
        documentVerifyButton.setOnClickListener(new RegisterClickListener(this, 19));
        detailsContinueButton.setOnClickListener(new RegisterClickListener(this, 20));

        // Keyboard actions on the last field of a step go through RegisterEditorActionListener;
        // the kind selects the step, and isRecoverableStatus lists the action ids that count as a
        // submit.
        phoneInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 0));
        otpInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 1));
        emailInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 2));
        documentNumberInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 3));
        confirmPasswordInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 4));
        confirmPinInput.setOnEditorActionListener(new RegisterEditorActionListener(this, 5));

        // All plain text inputs share one focus listener instance; the date field gets its own
        // kind, plus a FormTextWatcher (kind 2) that uses locationChecked as its re-entry guard.
        RegisterFocusListener focusListener = new RegisterFocusListener(this, 0);
        for (EditText input : new EditText[]{phoneInput, nameInput, emailInput, documentNumberInput,
                passwordInput, confirmPasswordInput, pinInput, confirmPinInput, otpInput}) {
            input.setOnFocusChangeListener(focusListener);
        }
        dobInput.setOnFocusChangeListener(new RegisterFocusListener(this, 1));
        dobInput.addTextChangedListener(new FormTextWatcher(this, 2));

        // Added after buildLayout has already checked nidRadio, so that initial check does not run
        // this listener; documentType starts as "NID" to match it.
        documentTypeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            documentType = checkedId == passportRadio.getId() ? "PASSPORT" : "NID";
            updateDocumentHint();
        });

        // Each scroller gets its own touch listener kind, because the inner scroller moves inside
        // the outer one.
        outerScrollView.setOnTouchListener(new RegisterTouchListener(this, 0));
        scrollView.setOnTouchListener(new RegisterTouchListener(this, 1));

        // Registered with this activity as lifecycle owner, so the callback is removed when the
        // activity is destroyed; kind 7 chooses the back target from step.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, 7));

        // Registration always starts at step 1; no earlier state is restored.
        showPhoneStep();
    }

    @Override
    public final void onDestroy() {
        // Location updates are removed and the progress dialog closed before the executor stops;
        // shutdownNow drops queued requests and interrupts the one that is running.
        stopLocationUpdates();
        DialogUi.dismissDialog(progressDialog);
        backgroundExecutor.shutdownNow();
        // The capture copies are private scratch files; they are useless once the flow ends.
        if (isFinishing()) {
            // isFinishing is false when the activity is destroyed only to be recreated, so the
            // files are deleted only when the screen really closes. documentCropUri is not in this
            // list; onDocumentCropCancelled deletes it.
            for (Uri uri : new Uri[]{documentUri, documentFileUri, documentCameraUri,
                    selfieUri, selfieCameraUri, selfieCaptureUri}) {
                UriUtils.deleteUri(this, uri);
            }
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled here; any other code is left to the superclass.
        if (requestCode != LOCATION_REQUEST) {
            return;
        }
        boolean allowed = false;
        // One granted entry is enough, so coarse access alone passes; an empty grantResults array,
        // as after a cancelled request, gives allowed false and shows the error.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_GRANTED) {
                allowed = true;
                break;
            }
        }
        if (!allowed) {
            showError("Please allow location permission to continue.");
            return;
        }
        // The review step asked for a GPS check; the phone step asked to detect the country.
        if (step == 9) {
            refreshLocation();
            return;
        }
        // On the phone step detection runs again now that permission exists. When it succeeds and
        // a number is typed, the submit resumes by itself; when a reverse geocode has started,
        // requestPending is true and no error is shown because its answer arrives later.
        String value = TextHelper.readText(phoneInput);
        detectCountry(value);
        if (countryDetected && !value.isEmpty()) {
            submitPhoneNumber();
        } else if (!countryDetected && !requestPending) {
            showError("Please enable location to detect your country.");
        }
    }

    // ------------------------------------------------------------------ layout

    private void buildLayout() {
        // Builds the whole tree; the order of the addView calls is the on-screen order, which
        // differs from the step numbers. Every view field used elsewhere is assigned here.
        int pad = dpToPx(20);
        outerScrollView = new ScrollView(this);
        outerScrollView.setFillViewport(true);
        outerScrollView.setBackgroundColor(Color.parseColor("#061A33"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, dpToPx(28), pad, dpToPx(12));
        outerScrollView.addView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView title = newText(root, "Create Account", 24f, "#FFFFFF");
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        stepText = newText(root, "", 14f, "#B8C7DC");
        countryText = newText(root, "Country not detected yet.", 13f, "#7F93AE");

        // The inner scroller holds the steps. Its height is bounded so it scrolls on its own,
        // which is what the review step (9) relies on; the outer one only moves the header.
        scrollView = new ScrollView(this);
        LinearLayout steps = new LinearLayout(this);
        steps.setOrientation(LinearLayout.VERTICAL);
        steps.setPadding(0, 0, 0, dpToPx(24));
        scrollView.addView(steps, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The inner scroller is at least 320 dp tall, otherwise the screen height minus 150 dp: on
        // a 2400 px screen at density 3 that is max(960, 2400 − 450) = 1950 px.
        int innerHeight = Math.max(dpToPx(320), getResources().getDisplayMetrics().heightPixels - dpToPx(150));
        LinearLayout.LayoutParams innerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, innerHeight);
        innerParams.topMargin = dpToPx(8);
        root.addView(scrollView, innerParams);

        phoneStepLayout = newStep(steps, "Your phone number");
        newText(phoneStepLayout, "We will check that this number is not registered yet.", 14f, "#B8C7DC");
        phoneInput = newInput(phoneStepLayout, "Phone number", InputType.TYPE_CLASS_PHONE, EditorInfo.IME_ACTION_DONE);
        phoneContinueButton = newButton(phoneStepLayout, "Continue", true);

        detailsStepLayout = newStep(steps, "Your name and email");
        // nameInput has no editor listener of its own; its NEXT action only moves focus to the
        // email field.
        nameInput = newInput(detailsStepLayout, "Full name (as on NID/Passport)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                EditorInfo.IME_ACTION_NEXT);
        emailInput = newInput(detailsStepLayout, "Email address",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, EditorInfo.IME_ACTION_DONE);
        emailContinueButton = newButton(detailsStepLayout, "Continue", true);

        identityStepLayout = newStep(steps, "Identity document");
        // The radio buttons get generated ids because check() and the checkedId comparison in
        // onCreate work by id.
        documentTypeGroup = new RadioGroup(this);
        documentTypeGroup.setOrientation(RadioGroup.HORIZONTAL);
        nidRadio = new RadioButton(this);
        nidRadio.setId(View.generateViewId());
        nidRadio.setText("NID");
        nidRadio.setTextColor(Color.WHITE);
        passportRadio = new RadioButton(this);
        passportRadio.setId(View.generateViewId());
        passportRadio.setText("Passport");
        passportRadio.setTextColor(Color.WHITE);
        documentTypeGroup.addView(nidRadio);
        documentTypeGroup.addView(passportRadio);
        // NID is checked by default, which matches the initial documentType "NID".
        documentTypeGroup.check(nidRadio.getId());
        identityStepLayout.addView(documentTypeGroup, topMargin(ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        documentNumberInput = newInput(identityStepLayout, "NID No",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, EditorInfo.IME_ACTION_DONE);
        dobInput = newInput(identityStepLayout, "Date of birth (DD/MM/YYYY)",
                InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE, EditorInfo.IME_ACTION_DONE);
        // Ten characters is exactly the length of DD/MM/YYYY, the format the picker and
        // normalizeDateInput produce.
        dobInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
        detailsContinueButton = newButton(identityStepLayout, "Verify Identity", true);

        documentStepLayout = newStep(steps, "Document photo");
        documentTitleText = newText(documentStepLayout, "", 14f, "#B8C7DC");
        // Preview heights are given in dp and converted by newPreview; the selfie preview is
        // taller than the document one.
        documentPreviewImage = newPreview(documentStepLayout, 190);
        documentStatusText = newText(documentStepLayout, "No document photo yet.", 13f, "#B8C7DC");
        captureDocumentButton = newButton(documentStepLayout, "Capture Document", false);
        retakeDocumentButton = newButton(documentStepLayout, "Change Photo", false);
        documentVerifyButton = newButton(documentStepLayout, "Upload Document Photo", true);

        selfieStepLayout = newStep(steps, "Selfie");
        newText(selfieStepLayout, "Take a clear selfie in good light, without glasses or a cap.", 14f, "#B8C7DC");
        selfiePreviewImage = newPreview(selfieStepLayout, 240);
        selfieStatusText = newText(selfieStepLayout, "No selfie yet.", 13f, "#B8C7DC");
        captureSelfieButton = newButton(selfieStepLayout, "Capture Selfie", false);
        retakeSelfieButton = newButton(selfieStepLayout, "Retake Selfie", false);
        submitButton = newButton(selfieStepLayout, "Upload Selfie", true);

        passwordStepLayout = newStep(steps, "Set a password");
        passwordInput = newInput(passwordStepLayout, "Password (6 to 32 characters)",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NEXT);
        confirmPasswordInput = newInput(passwordStepLayout, "Confirm password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
        passwordContinueButton = newButton(passwordStepLayout, "Continue", true);

        pinStepLayout = newStep(steps, "Set a 4 digit PIN");
        pinInput = newInput(pinStepLayout, "PIN",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, EditorInfo.IME_ACTION_NEXT);
        confirmPinInput = newInput(pinStepLayout, "Confirm PIN",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, EditorInfo.IME_ACTION_DONE);
        // The filters cap length only; submitPin's \d{4} check still rejects shorter entries such
        // as "123".
        pinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        confirmPinInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        pinContinueButton = newButton(pinStepLayout, "Continue", true);

        reviewStepLayout = newStep(steps, "Review");
        reviewText = newText(reviewStepLayout, "", 14f, "#FFFFFF");
        reviewText.setLineSpacing(0f, 1.25f);
        locationStatusText = newText(reviewStepLayout, "", 13f, "#B8C7DC");
        verifyLocationButton = newButton(reviewStepLayout, "Verify Location", false);
        editDetailsButton = newButton(reviewStepLayout, "Edit Details", false);
        registerSubmitButton = newButton(reviewStepLayout, "Register", true);

        otpStepLayout = newStep(steps, "Verify your phone");
        maskedPhoneText = newText(otpStepLayout, "", 14f, "#B8C7DC");
        otpInput = newInput(otpStepLayout, "6 digit OTP", InputType.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_DONE);
        // Six characters matches the \d{6} check in verifyOtp.
        otpInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        otpVerifyButton = newButton(otpStepLayout, "Verify and Register", true);
        resendOtpButton = newButton(otpStepLayout, "Resend OTP", false);

        // The inline error line sits below all step cards; showError and clearError keep it empty
        // and hidden.
        errorText = newText(steps, "", 14f, "#FF6B6B");
        errorText.setVisibility(View.GONE);

        setContentView(outerScrollView);
    }

    private LinearLayout newStep(LinearLayout parent, String title) {
        // Cards start GONE; only showStepLayout makes one visible. The heading is always the first
        // child, so later views appear below it.
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackgroundResource(R.drawable.bg_glass_card);
        int pad = dpToPx(18);
        card.setPadding(pad, pad, pad, pad);
        card.setVisibility(View.GONE);
        TextView heading = newText(card, title, 18f, "#FFFFFF");
        heading.setTypeface(heading.getTypeface(), Typeface.BOLD);
        parent.addView(card, topMargin(ViewGroup.LayoutParams.WRAP_CONTENT, 12));
        return card;
    }

    /**
     * setTextSize(float) takes sp, and the colour string is parsed on every call; each text gets a
     * 6 dp top margin.
     */
    private TextView newText(LinearLayout parent, String value, float sp, String color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(Color.parseColor(color));
        parent.addView(view, topMargin(ViewGroup.LayoutParams.WRAP_CONTENT, 6));
        return view;
    }

    private EditText newInput(LinearLayout parent, String hint, int inputType, int imeAction) {
        // setSingleLine keeps the keyboard showing the configured IME action instead of a newline
        // key, which the editor listeners depend on.
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setInputType(inputType);
        input.setImeOptions(imeAction);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.parseColor("#7F93AE"));
        input.setBackgroundResource(R.drawable.bg_input);
        input.setPadding(dpToPx(14), 0, dpToPx(14), 0);
        // Inputs have a fixed 52 dp height and buttons 50 dp, converted here because topMargin
        // expects pixels for the height.
        parent.addView(input, topMargin(dpToPx(52), 12));
        return input;
    }

    private Button newButton(LinearLayout parent, String label, boolean primary) {
        // Primary buttons get bold text and the primary background, all others the input
        // background; setAllCaps(false) keeps labels as written.
        Button button = new Button(this);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(15f);
        if (primary) {
            button.setTextColor(Color.parseColor("#08203F"));
            button.setTypeface(button.getTypeface(), Typeface.BOLD);
            button.setBackgroundResource(R.drawable.bg_primary_button);
        } else {
            button.setTextColor(Color.parseColor("#32E686"));
            button.setBackgroundResource(R.drawable.bg_input);
        }
        parent.addView(button, topMargin(dpToPx(50), 12));
        return button;
    }

    private ImageView newPreview(LinearLayout parent, int heightDp) {
        // CENTER_CROP fills the fixed-height box, cutting the image edges instead of letterboxing
        // it.
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setBackgroundResource(R.drawable.bg_input);
        image.setVisibility(View.GONE);
        parent.addView(image, topMargin(dpToPx(heightDp), 12));
        return image;
    }

    /**
     * height is already in pixels (or a LayoutParams constant), while marginDp is converted here;
     * all views are MATCH_PARENT wide.
     */
    private LinearLayout.LayoutParams topMargin(int height, int marginDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        params.topMargin = dpToPx(marginDp);
        return params;
    }

    // ------------------------------------------------------------------ steps

    /** Shows exactly one step card and resets both scrollers for it. */
    private void showStepLayout(int newStep, LinearLayout visible, String caption) {
        // step is stored before anything else so listeners and callbacks that read it during this
        // method already see the new step.
        step = newStep;
        for (LinearLayout layout : new LinearLayout[]{phoneStepLayout, detailsStepLayout, identityStepLayout,
                documentStepLayout, selfieStepLayout, passwordStepLayout, pinStepLayout, reviewStepLayout, otpStepLayout}) {
            layout.setVisibility(layout == visible ? View.VISIBLE : View.GONE);
        }
        stepText.setText(caption);
        clearError();
        // Opening a step ends busy, which also refreshes every button's enabled state; it does not
        // dismiss the progress dialog.
        setBusy(false);
        // The review step (9) posts scroll task kind 1 to the outer scroller and every other step
        // kind 2; the inner reset (kind 0) waits 80 ms so it runs after the new card is laid out.
        outerScrollView.post(new RegisterActionTask(this, newStep == 9 ? 1 : 2));
        scrollView.postDelayed(new RegisterActionTask(this, 0), 80L);
    }

    public final void showPhoneStep() {
        showStepLayout(1, phoneStepLayout, "Step 1 of 9: Phone number");
        focusInput(phoneInput);
    }

    public final void showDetailsStep() {
        // Internal step 3 appears to the user as step 2; captions and step values do not follow
        // the same order.
        showStepLayout(3, detailsStepLayout, "Step 2 of 9: Name and email");
        focusInput(nameInput);
    }

    public final void showIdentityStep() {
        showStepLayout(5, identityStepLayout, "Step 3 of 9: Identity document");
        // The hint is refreshed from documentType so returning to this step after a reset shows
        // the label for the stored document type.
        updateDocumentHint();
        focusInput(documentNumberInput);
    }

    public final void showDocumentStep() {
        showStepLayout(4, documentStepLayout, "Step 4 of 9: Document photo");
        // The photo and selfie steps have no input field, so the keyboard is closed instead of
        // focusing one.
        hideKeyboard();
        updateDocumentHint();
        updateDocumentPreview();
    }

    public final void showSelfieStep() {
        showStepLayout(8, selfieStepLayout, "Step 5 of 9: Selfie");
        hideKeyboard();
        updateSelfiePreview();
    }

    public final void showPasswordStep() {
        showStepLayout(6, passwordStepLayout, "Step 6 of 9: Password");
        focusInput(passwordInput);
    }

    public final void showPinStep() {
        showStepLayout(7, pinStepLayout, "Step 7 of 9: PIN");
        focusInput(pinInput);
    }

    public final void showReviewStep() {
        showStepLayout(9, reviewStepLayout, "Step 8 of 9: Review and verify location");
        hideKeyboard();
        // The summary is rebuilt each time the review opens, so edits made on earlier steps show
        // up; updateSubmitEnabled then decides whether Register can be tapped.
        populateReview();
        updateSubmitEnabled();
    }

    private void showOtpStep() {
        showStepLayout(2, otpStepLayout, "Step 9 of 9: Verify OTP");
        // Falls back to the plain phone number when the server sent no masked form.
        String text = "OTP sent to " + firstNonBlank(maskedPhone, phoneNumber);
        if (expiresInSeconds > 0) {
            // Minutes round up: 90 seconds shows "2 min".
            text += ". Valid for " + Math.max(1, (int) Math.ceil(expiresInSeconds / 60.0)) + " min";
        }
        maskedPhoneText.setText(text + ".");
        // The field is emptied on every opening, including after a resend, so an old code is never
        // submitted again.
        otpInput.setText("");
        focusInput(otpInput);
    }

    // ------------------------------------------------------------------ phone and country

    public final void submitPhoneNumber() {
        if (busy) {
            return;
        }
        // readText's value is used for the empty check, detection and validation, so all three see
        // the same text.
        String value = TextHelper.readText(phoneInput);
        if (value.isEmpty()) {
            showError("Please enter your phone number.");
            return;
        }
        // Detection runs on every submit, so a number of the other supported country can switch
        // countryCode before validation.
        detectCountry(value);
        // Without a country the number cannot be validated; permission is requested when missing,
        // and onRequestPermissionsResult resumes this submit once it is granted.
        if (!countryDetected) {
            if (hasLocationPermission()) {
                showError("Please enable location to detect your country.");
            } else {
                requestLocationPermission();
            }
            return;
        }
        // Validation uses the detected country: a valid Malaysian number is rejected while the
        // country is Bangladesh.
        if (!LoginActivity.isValidPhone(value, countryCode)) {
            showError("Please enter a valid " + countryName + " phone number.");
            return;
        }
        // A different number starts a new registration, so nothing from the earlier attempt
        // (tokens, uploads, verified location) can carry over.
        if (!value.equals(phoneNumber)) {
            clearVerificationSession();
            kycToken = "";
            detailsFingerprint = "";
            locationFingerprint = "";
            location = null;
            documentUploaded = false;
            selfieUploaded = false;
        }
        // Stored before the background check so the task and baseJson send the accepted number.
        phoneNumber = value;
        hideKeyboard();
        clearError();
        showProgress(getString(R.string.auth_loading_check_number));
        // RegisterActionTask kind 8 runs the number check on the background thread; busy stays set
        // from showProgress while it runs.
        backgroundExecutor.execute(new RegisterActionTask(this, 8));
    }

    public final void onPhoneChecked() {
        // Moves straight to the name and email step; no other state is changed here.
        showDetailsStep();
    }

    /**
     * The number's own pattern decides first, then the network and SIM country. Failing both, a
     * last known location is reverse geocoded; its answer arrives later through applyResult.
     */
    public final void detectCountry(String value) {
        // The number's own pattern wins: a value valid for BD gives "BD" at once without reading
        // the network or SIM country.
        String detected = "";
        if (value != null && !value.trim().isEmpty()) {
            if (LoginActivity.isValidPhone(value, "BD")) {
                detected = "BD";
            } else if (LoginActivity.isValidPhone(value, "MY")) {
                detected = "MY";
            }
        }
        if (detected.isEmpty()) {
            try {
                TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                if (manager != null) {
                    // Network and SIM codes may arrive lower case, such as "my"; isValidResult and
                    // applyResult upper-case them, so they are accepted.
                    if (isValidResult(manager.getNetworkCountryIso())) {
                        detected = manager.getNetworkCountryIso();
                    } else if (isValidResult(manager.getSimCountryIso())) {
                        detected = manager.getSimCountryIso();
                    }
                }
            } catch (Exception ignored) {
            }
        }
        if (!detected.isEmpty()) {
            applyResult(detected);
            return;
        }
        // The location lookup runs only as a last resort: not when a country is already set
        // (applyResult never clears countryDetected), not while a geocode is pending, and not
        // without permission.
        if (countryDetected || requestPending || !hasLocationPermission()) {
            return;
        }
        Location best = null;
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            if (manager != null) {
                // Among the enabled providers the last known location with the smallest accuracy
                // radius wins; providers with no cached location are skipped.
                for (String provider : manager.getProviders(true)) {
                    Location candidate = manager.getLastKnownLocation(provider);
                    if (candidate != null && (best == null || candidate.getAccuracy() < best.getAccuracy())) {
                        best = candidate;
                    }
                }
            }
        } catch (SecurityException ignored) {
        }
        if (best != null) {
            // requestPending is set before the call so a second submit during the lookup does not
            // start another geocode; RegisterCallback kind 8 receives the answer.
            requestPending = true;
            Geocoding.reverseGeocode(this, best, new RegisterCallback(this, 8));
        }
    }

    /** Sets the account country; callers pass only codes accepted by isValidResult. */
    public final void applyResult(String code) {
        // Null or unknown codes return before any field changes, so an earlier detected country
        // stays in place.
        String value = code == null ? "" : code.trim().toUpperCase(Locale.US);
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
            return;
        }
        countryText.setText("Country: " + countryName + " (" + dialCode + ")");
    }

    public static boolean isValidResult(String code) {
        // Only Bangladesh and Malaysia count; the comparison ignores case and surrounding spaces.
        if (code == null) {
            return false;
        }
        String value = code.trim().toUpperCase(Locale.US);
        return "BD".equals(value) || "MY".equals(value);
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse access is enough for detection and for the review check.
        return checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks once; after a permanent denial it offers the app settings (dialog click kind 0). */
    private void requestLocationPermission() {
        if (PermissionUtils2.shouldOpenSettings(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            new AlertDialog.Builder(this)
                    .setTitle("Location permission needed")
                    .setMessage("Allow location access in Settings so your registration country can be verified.")
                    .setPositiveButton("Open Settings", new RegisterDialogClickListener(this, 0))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        // The request is marked first, then made; its result comes back to
        // onRequestPermissionsResult under LOCATION_REQUEST.
        PermissionUtils2.markRequested(this, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, LOCATION_REQUEST);
    }

    // ------------------------------------------------------------------ personal details

    public final void verifyEmail() {
        if (busy) {
            return;
        }
        // The details step needs an accepted phone number because baseJson sends it with the email
        // check.
        if (phoneNumber.isEmpty()) {
            showPhoneStep();
            showError("Please verify your phone number first.");
            return;
        }
        // The name is normalised before checking, so "o'neil  smith" becomes "O'neil Smith"; the
        // email is lower-cased before matching.
        String name = normalizeName(TextHelper.readText(nameInput));
        String mail = TextHelper.readText(emailInput).toLowerCase(Locale.US);
        if (!isPlausibleName(name)) {
            showError("Please enter your full name as shown on your NID or Passport.");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
            showError("Please enter a valid email address.");
            return;
        }
        // Stored before the request so the background task reads the accepted name and email;
        // RegisterActionTask kind 10 is the email check.
        fullName = name;
        email = mail;
        hideKeyboard();
        clearError();
        showProgress("Checking email, please wait...");
        backgroundExecutor.execute(new RegisterActionTask(this, 10));
    }

    public final void verifyDocumentNumber() {
        if (busy) {
            return;
        }
        // The identity step needs the name and email from the step before, because
        // buildDocumentJson sends them together.
        if (fullName.isEmpty() || email.isEmpty()) {
            showDetailsStep();
            showError("Please enter your name and email first.");
            return;
        }
        String type = passportRadio.isChecked() ? "PASSPORT" : "NID";
        // Spaces and hyphens are removed and letters upper-cased: "1234-567 890" becomes
        // "1234567890", ten digits, which passes the NID rule; a passport needs 6 to 12 letters or
        // digits.
        String number = TextHelper.readText(documentNumberInput).replaceAll("[\\s-]", "").toUpperCase(Locale.US);
        if ("PASSPORT".equals(type) ? !number.matches("[A-Z0-9]{6,12}") : !number.matches("\\d{10}|\\d{13}|\\d{17}")) {
            showError("PASSPORT".equals(type)
                    ? "Please enter a valid Passport No."
                    : "NID No must have 10, 13 or 17 digits.");
            return;
        }
        String dob = normalizeDateInput(TextHelper.readText(dobInput));
        if (dob.isEmpty()) {
            showError("Please enter your date of birth as DD/MM/YYYY.");
            return;
        }
        // Adds 18 years to the birth date and compares with now: someone born on this day 18 years
        // ago gets midnight today, which is not after the current time, so they pass.
        Calendar adult = Calendar.getInstance();
        adult.setTime(parseDisplayDate(dob));
        adult.add(Calendar.YEAR, 18);
        if (adult.after(Calendar.getInstance())) {
            showError("You must be at least 18 years old to register.");
            return;
        }
        // Accepted values are stored only after every check has passed, so a rejected entry leaves
        // the previous values as they were.
        documentType = type;
        documentNumber = number;
        dateOfBirth = dob;
        // A new KYC session is prepared, so earlier uploads and OTP state belong to the old one.
        documentUploaded = false;
        selfieUploaded = false;
        clearVerificationSession();
        hideKeyboard();
        clearError();
        showProgress("Verifying identity, please wait...");
        // RegisterActionTask kind 9 prepares the registration session on the background thread.
        backgroundExecutor.execute(new RegisterActionTask(this, 9));
    }

    public final void updateDocumentHint() {
        // Uses the stored documentType, not the radio state, so the hint always matches the value
        // the identity step last accepted or selected.
        boolean passport = "PASSPORT".equals(documentType);
        documentNumberInput.setHint(passport ? "Passport No" : "NID No");
        documentTitleText.setText(passport
                ? "Photograph the photo page of your passport."
                : "Photograph the front side of your NID card.");
    }

    // ------------------------------------------------------------------ document photo

    public final void showDocumentSourceChooser() {
        if (busy) {
            return;
        }
        // The chosen index goes to RegisterDialogClickListener kind 1; index 0 is "Take photo" and
        // 1 is "Choose from gallery", in array order.
        new AlertDialog.Builder(this)
                .setTitle("Document photo")
                .setItems(new String[]{"Take photo", "Choose from gallery"}, new RegisterDialogClickListener(this, 1))
                .show();
    }

    /** The camera app writes into a private capture file shared through the app's FileProvider. */
    public final void openDocumentCamera() {
        try {
            File directory = UriUtils.getCaptureDir(this);
            // exists() is checked first because mkdirs() returns false for a directory that
            // already exists.
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Capture directory unavailable");
            }
            // A time-stamped name gives each capture its own file; the previous camera target is
            // deleted before the new Uri replaces it.
            File file = new File(directory, "document_camera_" + System.currentTimeMillis() + ".jpg");
            UriUtils.deleteUri(this, documentCameraUri);
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws and the catch shows the gallery hint.
            documentCameraUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            documentCameraLauncher.launch(documentCameraUri);
        } catch (Exception exception) {
            // Cleared so onDestroy and later captures do not refer to a file the camera never
            // received.
            documentCameraUri = null;
            showError("Camera could not be opened. Please choose a photo from the gallery.");
        }
    }

    public final void startDocumentCrop(Uri uri) {
        // Remembered before launching so a cancel or launch failure can delete the image that was
        // sent to cropping.
        documentCropUri = uri;
        try {
            Intent intent = new Intent(this, RegisterCropActivity.class);
            intent.setData(uri);
            intent.putExtra("crop_mode", "DOCUMENT");
            // The read grant lets the crop screen open content Uris, such as a gallery pick,
            // through this activity's permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            documentCropLauncher.launch(intent);
        } catch (Exception exception) {
            onDocumentCropCancelled();
            showError("Could not open the crop screen. Please choose the photo again.");
        }
    }

    public final void onDocumentCropCancelled() {
        // Only the app's own capture files are deleted; a picked gallery image is left alone.
        UriUtils.deleteUri(this, documentCropUri);
        documentCropUri = null;
        // documentFileUri is not touched, so a photo accepted earlier stays in the preview and can
        // still be uploaded.
        documentStatusText.setText(documentFileUri == null
                ? "No document photo selected. Tap Capture Document to try again."
                : "Photo unchanged. Tap the preview to change it.");
        updateDocumentPreview();
        retakeDocumentButton.setVisibility(documentFileUri == null ? View.GONE : View.VISIBLE);
    }

    public final void updateDocumentPreview() {
        // The preview follows documentFileUri, while the upload button follows documentUri and
        // busy.
        boolean hasPhoto = documentFileUri != null;
        documentPreviewImage.setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        captureDocumentButton.setVisibility(hasPhoto ? View.GONE : View.VISIBLE);
        if (!hasPhoto) {
            retakeDocumentButton.setVisibility(View.GONE);
        }
        documentVerifyButton.setEnabled(!busy && documentUri != null);
        // Once the document is uploaded the button reads Continue, because uploadDocumentPhoto
        // then only moves on to the selfie step.
        documentVerifyButton.setText(documentUploaded ? "Continue" : "Upload Document Photo");
    }

    /** ML Kit reads the cropped photo; the answer goes to RegisterCallback onSuccess/onFailure. */
    public final void scanDocumentText() {
        // Without a cropped photo there is nothing to read, so no progress is shown and no
        // callback runs.
        if (documentFileUri == null) {
            return;
        }
        showProgress("Reading document, please wait...");
        // One callback object receives both success and failure, and the catch sends construction
        // errors to the same onFailure.
        RegisterCallback callback = new RegisterCallback(this, 8);
        try {
            InputImage image = InputImage.fromFilePath(this, documentFileUri);
            TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
            recognizer.process(image)
                    .addOnSuccessListener(callback)
                    .addOnFailureListener(callback)
                    .addOnCompleteListener(task -> recognizer.close());
        } catch (Exception exception) {
            // No recogniser (or an unreadable file) is treated like unreadable text.
            callback.onFailure(exception);
        }
    }

    public final void showDocumentNotReadDialog() {
        // Showing a dialog on a finishing or destroyed activity fails, so the method returns
        // without touching the UI.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        documentStatusText.setText("Details could not be read automatically. Please check your details.");
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the user has to pick one of the two buttons; each listener gets the
        // dialog so it can close it (kind 1 uploads anyway, kind 2 chooses again).
        dialog.setCancelable(false);
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dpToPx(22);
        card.setPadding(pad, pad, pad, pad);
        card.setBackgroundResource(R.drawable.bg_auth_modal_card);
        TextView title = newText(card, "Document Not Read", 19f, "#FFB020");
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        TextView message = newText(card, "We could not read the details from this photo. You can upload it anyway or choose a clearer photo.", 15f, "#FFFFFF");
        message.setGravity(Gravity.CENTER);
        Button upload = newButton(card, "Upload Anyway", true);
        upload.setOnClickListener(new RegisterDialogListener(this, dialog, 1));
        Button again = newButton(card, "Choose Again", false);
        again.setOnClickListener(new RegisterDialogListener(this, dialog, 2));
        dialog.setContentView(card);
        showStyledDialog(dialog);
    }

    public final void uploadDocumentPhoto() {
        if (busy) {
            return;
        }
        if (documentUri == null) {
            showError("Please capture your document photo first.");
            return;
        }
        // A document uploaded in this session is not sent twice; the button only moves on to the
        // selfie step.
        if (documentUploaded) {
            showSelfieStep();
            return;
        }
        // RegisterActionTask kind 11 runs only after a successful upload for the same token.
        uploadKycImage("DOCUMENT", documentUri, new RegisterActionTask(this, 11));
    }

    // ------------------------------------------------------------------ selfie

    /** SelfieCaptureActivity writes into a file it checks to lie directly in the capture dir. */
    public final void openSelfieCamera() {
        if (busy) {
            return;
        }
        try {
            File directory = UriUtils.getCaptureDir(this);
            if (!directory.exists() && !directory.mkdirs()) {
                throw new IOException("Capture directory unavailable");
            }
            File file = new File(directory, "selfie_capture_" + System.currentTimeMillis() + ".jpg");
            // A plain file Uri is enough here because the app's own capture screen writes to the
            // absolute path in the extra; both fields keep it so a cancel can delete the raw file.
            selfieCameraUri = Uri.fromFile(file);
            selfieCaptureUri = selfieCameraUri;
            Intent intent = new Intent(this, SelfieCaptureActivity.class);
            intent.putExtra("selfie_output_path", file.getAbsolutePath());
            selfieCameraLauncher.launch(intent);
        } catch (Exception exception) {
            // Cleared so a later cancel does not refer to a capture that never started.
            selfieCameraUri = null;
            showError("Could not open the selfie camera. Please try again.");
        }
    }

    public final void onSelfieCancelled() {
        // The empty or unused raw capture is dropped; an accepted selfie stays.
        if (selfieCaptureUri != null && !selfieCaptureUri.equals(selfieUri)) {
            UriUtils.deleteUri(this, selfieCaptureUri);
        }
        selfieCaptureUri = null;
        selfieCameraUri = null;
        // selfieUri is unchanged, so an accepted selfie stays previewed and uploadable after a
        // cancelled retake.
        selfieStatusText.setText(selfieUri == null
                ? "No selfie captured. Tap Capture Selfie to try again."
                : "Selfie unchanged. Tap the preview to capture again.");
        retakeSelfieButton.setVisibility(selfieUri == null ? View.GONE : View.VISIBLE);
        updateSelfiePreview();
    }

    public final void updateSelfiePreview() {
        boolean hasSelfie = selfieUri != null;
        selfiePreviewImage.setVisibility(hasSelfie ? View.VISIBLE : View.GONE);
        captureSelfieButton.setVisibility(hasSelfie ? View.GONE : View.VISIBLE);
        if (!hasSelfie) {
            retakeSelfieButton.setVisibility(View.GONE);
        }
        // Upload needs a selfie and no running request; the retake button is shown by the capture
        // and cancel paths, not here.
        submitButton.setEnabled(!busy && hasSelfie);
    }

    // ------------------------------------------------------------------ images

    /** Bounded decode: power-of-two sampling first, then an exact scale to maxSide. */
    public final Bitmap decodeScaledBitmap(Uri uri, int maxSide) throws IOException {
        // The first pass reads only the image size; the stream is opened again for the real decode
        // because the first pass consumed it.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Image not readable");
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // A stream that is not an image leaves the bounds non-positive, which is reported as
        // unreadable.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Image not readable");
        }
        int longest = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        // Doubles the sample while the halved size still reaches maxSide: 4000 × 3000 with maxSide
        // 1600 gives sample 2 (4000 / 4 = 1000 is below 1600), so about 2000 × 1500 is decoded.
        while (longest / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Image not readable");
            }
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        if (bitmap == null) {
            throw new IOException("Image decode failed");
        }
        int side = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (side <= maxSide) {
            return bitmap;
        }
        // The exact scale finishes the job: 2000 × 1500 with maxSide 1600 gives scale 0.8 and 1600
        // × 1200.
        float scale = maxSide / (float) side;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // createScaledBitmap can return its input when the size does not change, so the source is
        // recycled only when a new bitmap was made.
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * JPEG upload copy whose long side fits maxLong and short side fits maxShort, written to the
     * capture directory as prefix_time.jpg. The given bitmap is left untouched.
     */
    public final Uri compressToFile(Bitmap bitmap, String prefix, int maxLong, int maxShort) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Both limits apply and the image is never enlarged: 3000 × 2000 with maxLong 1600 and
        // maxShort 1200 gives min(0.533, 0.6) = 0.533, so 1600 × 1067.
        float scale = Math.min(1f, Math.min(maxLong / (float) Math.max(width, height), maxShort / (float) Math.min(width, height)));
        Bitmap output = scale < 1f
                ? Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), true)
                : bitmap;
        File directory = UriUtils.getCaptureDir(this);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Capture directory unavailable");
        }
        File file = new File(directory, prefix + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // JPEG quality 88; a false return from compress becomes an IOException so callers can
            // report a failed copy.
            if (!output.compress(Bitmap.CompressFormat.JPEG, 88, stream)) {
                throw new IOException("Image could not be encoded");
            }
        } finally {
            // Only the scaled temporary bitmap is recycled; the caller's bitmap stays usable.
            if (output != bitmap) {
                output.recycle();
            }
        }
        // A file Uri is returned, which this app's ContentResolver can open directly for the
        // upload.
        return Uri.fromFile(file);
    }

    /** Proves the upload copy can be read back in full before it replaces the previous one. */
    public final void readUriFully(Uri uri) throws IOException {
        long total = 0;
        try (InputStream input = getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IOException("Image not readable");
            }
            byte[] buffer = new byte[8192];
            int read;
            // Reads to the end and counts bytes; a missing stream or zero bytes throws, so a
            // truncated or empty copy is caught before use.
            while ((read = input.read(buffer)) != -1) {
                total += read;
            }
        }
        if (total == 0) {
            throw new IOException("Image file is empty");
        }
    }

    /**
     * Multipart upload of one KYC image under the current registration token. The result goes to
     * app.analysis.TaskRunnable case 6, which drops it if the token changed meanwhile and runs
     * onUploaded on success.
     */
    public final void uploadKycImage(String kind, Uri uri, Runnable onUploaded) {
        if (busy) {
            return;
        }
        if (kycToken.isEmpty()) {
            showIdentityStep();
            showError("Your verification session expired. Please verify your details again.");
            return;
        }
        if (uri == null) {
            showError("SELFIE".equals(kind) ? "Please capture your selfie first." : "Please capture your document photo first.");
            return;
        }
        // The token is captured at call time; the answer handler compares it with kycToken and
        // drops results that belong to an older session.
        final String token = kycToken;
        hideKeyboard();
        clearError();
        showProgress("SELFIE".equals(kind) ? "Uploading selfie, please wait..." : "Uploading document photo, please wait...");
        backgroundExecutor.execute(() -> {
            try {
                JSONObject body = baseJson();
                // Sends the captured token under both field names, over the same values baseJson
                // already added, so the upload is tied to the session that was current when it
                // started.
                body.put("register_token", token);
                body.put("pre_auth_token", token);
                body.put("kyc_type", kind);
                ApiResponse response = documentHelper.postWithAttachment("auth/user_register_upload_kyc.php",
                        body, "image", uri, "image/jpeg", kind.toLowerCase(Locale.US) + ".jpg", 60000);
                runOnUiThread(new app.analysis.TaskRunnable(this, token, response, onUploaded, 6));
            } catch (Exception exception) {
                // Any exception while building or sending the request goes to RegisterActionTask
                // kind 12 on the UI thread.
                runOnUiThread(new RegisterActionTask(this, 12));
            }
        });
    }

    // ------------------------------------------------------------------ password and PIN

    public final void submitPassword() {
        if (busy) {
            return;
        }
        // Read untrimmed: spaces are part of the password.
        String value = passwordInput.getText().toString();
        String confirm = confirmPasswordInput.getText().toString();
        // Empty is checked separately only to give its own message; isValidPassword counts
        // characters, so "abc" fails as too short.
        if (value.isEmpty()) {
            showError("Password cannot be empty.");
            return;
        }
        if (!isValidPassword(value)) {
            showError("Password must be 6 to 32 characters.");
            return;
        }
        if (!value.equals(confirm)) {
            showError("Confirm password does not match.");
            return;
        }
        // The password step sends nothing; the pair is kept for buildRegisterJson and checked
        // again in submitRegistration.
        password = value;
        confirmPassword = confirm;
        hideKeyboard();
        showPinStep();
    }

    public final void submitPin() {
        if (busy) {
            return;
        }
        // Unlike the password, the PIN is read through readText; the \d{4} pattern rejects letters
        // and any other length.
        String value = TextHelper.readText(pinInput);
        String confirm = TextHelper.readText(confirmPinInput);
        if (!value.matches("\\d{4}")) {
            showError("PIN must be 4 digits.");
            return;
        }
        if (!value.equals(confirm)) {
            showError("Confirm PIN does not match.");
            return;
        }
        pin = value;
        confirmPin = confirm;
        hideKeyboard();
        showReviewStep();
    }

    // ------------------------------------------------------------------ review and location

    public final void populateReview() {
        boolean passport = "PASSPORT".equals(documentType);
        // Shows only the last four characters: "1234567890" becomes "******7890", while a value of
        // four or fewer characters shows "****".
        String number = documentNumber.length() <= 4 ? "****" : "******" + documentNumber.substring(documentNumber.length() - 4);
        reviewText.setText("Phone: " + phoneNumber
                + "\nCountry: " + firstNonBlank(countryName, "Not detected")
                + "\nName: " + fullName
                + "\nEmail: " + email
                + "\nDocument: " + (passport ? "Passport" : "NID") + " " + number
                + "\nDate of birth: " + dateOfBirth
                + "\nDocument photo: " + (documentUploaded ? "Uploaded" : "Missing")
                + "\nSelfie: " + (selfieUploaded ? "Uploaded" : "Missing")
                + "\nPassword: ********"
                + "\nPIN: ****");
    }

    /** Register is allowed only after a location check made for exactly the current details. */
    public final void updateSubmitEnabled() {
        // A non-null location is also needed because the status line formats its accuracy.
        boolean verified = location != null && !locationFingerprint.isEmpty()
                && locationFingerprint.equals(detailsFingerprintOf());
        registerSubmitButton.setEnabled(!busy && verified);
        // The button is dimmed whenever the check is missing or stale, independent of busy.
        registerSubmitButton.setAlpha(verified ? 1f : 0.5f);
        verifyLocationButton.setText(verified ? "Check Location Again" : "Verify Location");
        locationStatusText.setText(verified
                ? String.format(Locale.US, "Location verified (accuracy %.0f m).", location.getAccuracy())
                : "Verify your current location to continue.");
    }

    public final void refreshLocation() {
        if (busy) {
            return;
        }
        // Without permission the request is made, and onRequestPermissionsResult calls this method
        // again on step 9.
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (manager == null) {
            showError("Please enable location to detect your country.");
            return;
        }
        // Any earlier listener and timeout are removed first, so only one request is active at a
        // time.
        stopLocationUpdates();
        clearError();
        showProgress("Checking your location, please wait...");
        locationRequested = true;
        locationListener = new LocationUpdateListener(this);
        boolean started = false;
        Location recent = null;
        try {
            // GPS and network are both tried; every enabled provider gets updates with no time or
            // distance limit, delivered on the main looper so the listener runs on the UI thread.
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    manager.requestLocationUpdates(provider, 0L, 0f, locationListener, Looper.getMainLooper());
                    started = true;
                    Location last = manager.getLastKnownLocation(provider);
                    // A cached position counts only if isFreshLocation accepts it; among those,
                    // the smaller accuracy radius wins.
                    if (last != null && isFreshLocation(last, System.currentTimeMillis())
                            && (recent == null || last.getAccuracy() < recent.getAccuracy())) {
                        recent = last;
                    }
                }
            }
        } catch (SecurityException exception) {
            // Losing permission between the check and the request ends up here and is handled like
            // having no enabled provider.
            started = false;
        }
        if (!started) {
            stopLocationUpdates();
            dismissProgress();
            showError("Please enable location to detect your country.");
            return;
        }
        // A fresh cached fix is used at once; otherwise the first update or the timeout decides.
        if (recent != null) {
            locationListener.onLocationChanged(recent);
            return;
        }
        // Without a usable cached position, locationTimeout runs after 30 seconds unless
        // stopLocationUpdates removes it first.
        scrollView.postDelayed(locationTimeout, 30000L);
    }

    public final void stopLocationUpdates() {
        // Can be called when nothing is running; it then only clears the flags. scrollView is null
        // before buildLayout, which is why it is checked.
        locationRequested = false;
        if (scrollView != null) {
            scrollView.removeCallbacks(locationTimeout);
        }
        if (locationListener != null) {
            try {
                LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
                if (manager != null) {
                    // Removal failures are ignored, and the listener reference is dropped either
                    // way so a later request starts clean.
                    manager.removeUpdates(locationListener);
                }
            } catch (Exception ignored) {
            }
            locationListener = null;
        }
    }

    /** The note passed on is the details fingerprint, compared again when the answer arrives. */
    public final void verifyLocation(Location fix) {
        showProgress("Verifying your location, please wait...");
        // The fingerprint is taken when the position is sent, so details changed while the check
        // runs make its answer not match.
        backgroundExecutor.execute(new app.callbacks.TaskRunnable(this, fix, detailsFingerprintOf()));
    }

    /** At most two minutes old (one minute of clock skew allowed) and no coarser than 2 km. */
    public static boolean isFreshLocation(Location fix, long nowMillis) {
        if (fix == null) {
            return false;
        }
        // Age is measured from the position's own timestamp: 90 s old passes, 3 minutes old fails,
        // and a timestamp 30 s in the future (age −30000) still passes; accuracy 2500 m fails, and
        // no accuracy value passes.
        long age = nowMillis - fix.getTime();
        return age >= -60000L && age <= 120000L && (!fix.hasAccuracy() || fix.getAccuracy() <= 2000f);
    }

    /** Everything the server checked in the prechecks; a change invalidates a location check. */
    public final String detailsFingerprintOf() {
        // Fields are joined with "|", so "0171…|BD|Anna Maria|…" changes whenever any one of the
        // seven values changes.
        return phoneNumber + "|" + countryCode + "|" + fullName + "|" + email + "|"
                + documentType + "|" + documentNumber + "|" + dateOfBirth;
    }

    public final void applyRegisterSession(JSONObject data) {
        if (data == null) {
            return;
        }
        // optString returns its fallback only when the key is absent or null; the first non-blank
        // of the two token fields and the old kycToken wins, so an answer without a token keeps
        // the current one.
        kycToken = firstNonBlank(data.optString("register_token", ""), data.optString("pre_auth_token", ""), kycToken);
        maskedPhone = firstNonBlank(data.optString("masked_phone", ""), maskedPhone);
        // country_code is read first; phone_country is used only when country_code is absent, and
        // an unsupported code leaves the country unchanged.
        String country = data.optString("country_code", data.optString("phone_country", ""));
        if (isValidResult(country)) {
            applyResult(country);
        }
    }

    /** Drops the OTP session only; the registration (KYC) session stays. */
    public final void clearVerificationSession() {
        registerToken = "";
        otpRequestId = "";
        expiresInSeconds = 0;
        // otpInput is null before buildLayout, which is why it is checked.
        if (otpInput != null) {
            otpInput.setText("");
        }
    }

    /** The server no longer knows the registration session: identity must be verified again. */
    public final void resetVerificationSession() {
        // Clears everything the old session earned, including the verified location, and opens the
        // identity step so a new session is prepared.
        clearVerificationSession();
        kycToken = "";
        detailsFingerprint = "";
        locationFingerprint = "";
        location = null;
        documentUploaded = false;
        selfieUploaded = false;
        showIdentityStep();
        showError("Your verification session expired. Please verify your details again.");
    }

    // ------------------------------------------------------------------ OTP

    public final void submitRegistration() {
        if (busy) {
            return;
        }
        // Checks run in flow order and each failure opens the step that owns the missing piece;
        // the location check keeps the user on the review step.
        if (kycToken.isEmpty()) {
            showIdentityStep();
            showError("Your verification session expired. Please verify your details again.");
            return;
        }
        if (!documentUploaded) {
            showDocumentStep();
            showError("Please upload your document photo first.");
            return;
        }
        if (!selfieUploaded) {
            showSelfieStep();
            showError("Please upload your selfie first.");
            return;
        }
        if (!isValidPassword(password) || !password.equals(confirmPassword)) {
            showPasswordStep();
            showError("Please set your password again.");
            return;
        }
        if (!pin.matches("\\d{4}") || !pin.equals(confirmPin)) {
            showPinStep();
            showError("Please set your PIN again.");
            return;
        }
        if (location == null || !locationFingerprint.equals(detailsFingerprintOf())) {
            showError("Please verify your current location first.");
            return;
        }
        hideKeyboard();
        clearError();
        showProgress(getString(R.string.auth_loading_sending_otp));
        // new Location(location) hands the task a copy, so later changes to the field do not
        // affect the request; UiTask 16 sends the OTP request.
        backgroundExecutor.execute(new UiTask(16, this, new Location(location)));
    }

    /** Send and resend answers (ResponseRunnable2 modes 3 and 4). */
    public final void handleRegisterResult(ApiResponse response) {
        dismissProgress();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        // Session errors are checked first because they reset the flow; document and email
        // conflicts come next, before the generic failure message.
        String code = errorCodeOf(response);
        if ("REGISTER_SESSION_EXPIRED".equals(code) || "KYC_SESSION_MISMATCH".equals(code)) {
            resetVerificationSession();
            return;
        }
        if (isDocumentAlreadyUsed(response)) {
            showError("This NID/Passport is already used by another account.");
            return;
        }
        if (isEmailAlreadyRegistered(response)) {
            showError("This email is already registered. Please login.");
            return;
        }
        // An OTP that is still valid is not an error: the step opens with the current code.
        boolean stillValid = code.contains("OTP_ALREADY_SENT") || code.contains("OTP_STILL_VALID");
        // A failed answer still proceeds when its code says an OTP is already valid, but only if
        // it carries data.
        if ((!response.success && !stillValid) || response.data == null) {
            showError(friendlyError("OTP could not be sent. Please try again.", response));
            return;
        }
        JSONObject data = response.data;
        // Each value takes the first non-blank of several server keys, then the previous value;
        // the token falls back to kycToken as last resort.
        registerToken = firstNonBlank(data.optString("register_token", ""), data.optString("pre_auth_token", ""), registerToken, kycToken);
        otpRequestId = firstNonBlank(data.optString("otp_request_id", ""), data.optString("otp_id", ""), data.optString("request_id", ""), otpRequestId);
        maskedPhone = firstNonBlank(data.optString("masked_phone", ""), data.optString("phone_masked", ""), maskedPhone, phoneNumber);
        // Both keys missing gives 300 seconds; negative values become 0, in which case showOtpStep
        // omits the validity text.
        expiresInSeconds = Math.max(0, data.optInt("expires_in_seconds", data.optInt("expires_in", 300)));
        // Without a token or request id the code could not be verified later, so the OTP step is
        // not opened.
        if (registerToken.isEmpty() || otpRequestId.isEmpty()) {
            showError("OTP session could not be started. Please try again.");
            return;
        }
        showOtpStep();
    }

    public final void verifyOtp() {
        if (busy) {
            return;
        }
        String otp = TextHelper.readText(otpInput);
        // The OTP format is checked before the session, so a malformed code never sends the user
        // away from this step.
        if (!otp.matches("\\d{6}")) {
            showError("Please enter the 6 digit OTP.");
            return;
        }
        if (registerToken.isEmpty() || otpRequestId.isEmpty()) {
            showReviewStep();
            showError("Your OTP session expired. Please request a new OTP from the review page.");
            return;
        }
        hideKeyboard();
        clearError();
        showProgress("Verifying OTP, please wait...");
        // UiTask 15 sends the code with the current OTP session.
        backgroundExecutor.execute(new UiTask(15, this, otp));
    }

    // ------------------------------------------------------------------ request bodies

    /** Phone, country and device; the registration token once prepare_kyc issued one. */
    public final JSONObject baseJson() throws JSONException {
        JSONObject body = new JSONObject();
        // country carries the name and country_code the dial code, while phone_country carries the
        // two-letter code.
        body.put("phone", phoneNumber);
        body.put("country", countryName);
        body.put("phone_country", countryCode);
        body.put("country_code", dialCode);
        body.put("device_id", deviceInfo.getDeviceId());
        body.put("device_name", SessionManager.deviceModel());
        body.put("app_version", "1.20");
        if (!kycToken.isEmpty()) {
            body.put("register_token", kycToken);
            body.put("pre_auth_token", kycToken);
        }
        return body;
    }

    public final JSONObject buildDocumentJson() throws JSONException {
        JSONObject body = baseJson();
        body.put("name", fullName);
        body.put("email", email);
        body.put("document_type", documentType);
        body.put("document_number", documentNumber);
        // The displayed DD/MM/YYYY date is sent as yyyy-MM-dd: "05/03/1990" becomes "1990-03-05".
        body.put("date_of_birth", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(parseDisplayDate(dateOfBirth)));
        return body;
    }

    public final JSONObject buildRegisterJson() throws JSONException {
        // Built on buildDocumentJson, so the final request repeats every identity field along with
        // the password and PIN pairs.
        JSONObject body = buildDocumentJson();
        body.put("password", password);
        body.put("confirm_password", confirmPassword);
        body.put("pin", pin);
        body.put("confirm_pin", confirmPin);
        return body;
    }

    // ------------------------------------------------------------------ errors and progress

    /**
     * Specific codes first, then a plain-ASCII server message, then HTTP wording, then the
     * fallback.
     */
    public final String friendlyError(String fallback, ApiResponse response) {
        if (response == null) {
            return fallback;
        }
        // The checks run in order and the first substring that matches wins:
        // "LOCATION_COUNTRY_MISMATCH" gives the country message because COUNTRY is tested before
        // LOCATION.
        String code = errorCodeOf(response);
        if (code.contains("ALREADY_REGISTERED") || code.contains("PHONE_EXISTS") || code.contains("USER_EXISTS") || code.contains("PHONE_ALREADY")) {
            return "This phone number is already registered. Please login.";
        }
        if (code.contains("INVALID_PHONE") || code.contains("PHONE_INVALID")) {
            return "Please enter a valid phone number.";
        }
        if (code.contains("COUNTRY")) {
            return "Registration is not available for your current country.";
        }
        if (code.contains("LOCATION")) {
            return "Your current location could not be verified for registration.";
        }
        if (code.contains("OTP_EXPIRED") || code.contains("EXPIRED_OTP")) {
            return getString(R.string.auth_error_otp_expired);
        }
        if (code.contains("OTP_INVALID") || code.contains("WRONG_OTP") || code.contains("INVALID_OTP")) {
            return getString(R.string.auth_error_otp_invalid);
        }
        if (code.contains("OTP_LOCKED")) {
            return "Maximum OTP attempts exceeded. Please request a new OTP.";
        }
        if (code.contains("OTP_STILL_VALID") || code.contains("OTP_ALREADY_SENT")) {
            return "Your current OTP is still valid. Please check your SMS.";
        }
        if (code.contains("SESSION") || code.contains("PREAUTH")) {
            return "Registration session expired. Please start again.";
        }
        if (code.contains("NETWORK_ERROR")) {
            return getString(R.string.auth_error_network);
        }
        String message = response.message;
        // With no code and no useful message the HTTP status decides: 503 gives the unavailable
        // text, 404 the rejected text, and 200 falls through to the fallback. "Request failed"
        // counts as no message.
        if (code.isEmpty() && (message == null || message.trim().isEmpty() || "Request failed".equalsIgnoreCase(message.trim()))) {
            if (response.httpStatus >= 500) {
                return "Registration service is temporarily unavailable (HTTP " + response.httpStatus + "). Please try again later.";
            }
            if (response.httpStatus >= 400) {
                return "Registration request was rejected (HTTP " + response.httpStatus + "). Please try again.";
            }
        } else if (message != null && !message.trim().isEmpty() && !"Request failed".equalsIgnoreCase(message.trim())) {
            // A message with any non-ASCII character is replaced by the fallback; otherwise the
            // trimmed server text is shown as it is.
            for (int i = 0; i < message.length(); i++) {
                if (message.charAt(i) > 127) {
                    return fallback;
                }
            }
            return message.trim();
        }
        return fallback;
    }

    /** Errors appear in a dialog; the inline error text is always cleared. */
    public final void showError(String message) {
        // A blank message falls back to the generic server error string; the inline text is
        // cleared even when no dialog can be shown.
        String value = message == null || message.trim().isEmpty() ? getString(R.string.auth_error_server) : message.trim();
        clearError();
        if (isFinishing() || isDestroyed()) {
            return;
        }
        DialogUi.showErrorDialog(this, value);
    }

    public final void clearError() {
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }

    public final void showProgress(String message) {
        // busy is set before the dialog appears, and any earlier dialog is dismissed so only one
        // progress dialog is on screen.
        setBusy(true);
        DialogUi.dismissDialog(progressDialog);
        progressDialog = DialogUi.showProgressDialog(this, message);
    }

    public final void dismissProgress() {
        // Dismisses before clearing busy, then setBusy refreshes every button.
        DialogUi.dismissDialog(progressDialog);
        progressDialog = null;
        setBusy(false);
    }

    /** busy is the re-entry guard of every submit; buttons follow it. */
    private void setBusy(boolean value) {
        busy = value;
        for (Button button : new Button[]{phoneContinueButton, emailContinueButton, detailsContinueButton,
                captureDocumentButton, retakeDocumentButton, captureSelfieButton, retakeSelfieButton,
                passwordContinueButton, pinContinueButton, verifyLocationButton, editDetailsButton,
                otpVerifyButton, resendOtpButton}) {
            button.setEnabled(!value);
        }
        // These two need a photo as well as no running request, and updateSubmitEnabled applies
        // the location rule to Register.
        documentVerifyButton.setEnabled(!value && documentUri != null);
        submitButton.setEnabled(!value && selfieUri != null);
        updateSubmitEnabled();
    }

    public final void hideKeyboard() {
        // Without a focused view the inner scroller's window token is used; any attached view of
        // the window carries the same token.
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

    /** Posted so it runs after the new step is laid out (UiTask 14: focus and keyboard). */
    private void focusInput(EditText input) {
        input.postDelayed(new UiTask(14, this, input), 120L);
    }

    /** UiTask 17 scrolls so the field's step button is visible too. */
    public final void scrollToView(View view) {
        if (scrollView != null && view != null) {
            scrollView.post(new UiTask(17, this, view));
        }
    }

    public final void showStyledDialog(Dialog dialog) {
        // The width is 88 % of the screen: on a 1080 px wide screen that is 950 px. The
        // transparent background lets the card's own drawable show.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88f), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    public final void showDatePicker() {
        // Also blocked while busy, so the date cannot change during the identity request.
        if (dateDialogShown || busy) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        // Opens 18 years back from today, or on the date already typed when it is valid, so the
        // common case needs no scrolling.
        int year = calendar.get(Calendar.YEAR) - 18;
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String current = normalizeDateInput(TextHelper.readText(dobInput));
        if (!current.isEmpty()) {
            calendar.setTime(parseDisplayDate(current));
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerDialog dialog = new DatePickerDialog(this, new BirthDateListener(this), year, month, day);
        // The picker cannot go past the current moment; verifyDocumentNumber still checks the
        // 18-year rule.
        dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // DialogDismissAction clears dateDialogShown, so the picker can open again.
        dialog.setOnDismissListener(new DialogDismissAction(2, this));
        // Set before show so a second tap in the same frame is ignored.
        dateDialogShown = true;
        dialog.show();
    }

    public final int dpToPx(int dp) {
        // Adding 0.5 before the cast rounds to nearest: 20 dp at density 2.625 is 52.5, which
        // becomes 53 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ------------------------------------------------------------------ static helpers

    public static boolean isValidPassword(String value) {
        // Length is counted in UTF-16 units, and null is invalid, so submitRegistration also
        // rejects a password that was never set.
        return value != null && value.length() >= 6 && value.length() <= 32;
    }

    /** IME actions that submit a step: GO, SEND, NEXT and DONE. */
    public static boolean isRecoverableStatus(int actionId) {
        return actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_DONE;
    }

    public static String errorCodeOf(ApiResponse response) {
        // Both helpers delegate to LoginActivity so the two screens read codes and pick fallbacks
        // in the same way.
        return LoginActivity.codeOf(response);
    }

    public static String firstNonBlank(String... values) {
        return LoginActivity.firstNonBlank(values);
    }

    private static String upperMessage(ApiResponse response) {
        // Null responses and messages become "", so the contains checks below need no null
        // handling.
        return response == null || response.message == null ? "" : response.message.toUpperCase(Locale.US);
    }

    /** Any expiry (OTP or registration session) by code or message. */
    public static boolean isOtpExpired(ApiResponse response) {
        return errorCodeOf(response).contains("EXPIRED") || upperMessage(response).contains("EXPIRED");
    }

    public static boolean isOtpInvalid(ApiResponse response) {
        // Codes use underscores while messages are matched in their spaced form, such as "WRONG
        // OTP".
        String code = errorCodeOf(response);
        String message = upperMessage(response);
        return code.contains("OTP_INVALID") || code.contains("WRONG_OTP") || code.contains("INVALID_OTP")
                || message.contains("WRONG OTP") || message.contains("INVALID OTP");
    }

    public static boolean isDocumentAlreadyUsed(ApiResponse response) {
        // Any of these substrings in the code means the document belongs to another account; the
        // message is not checked.
        String code = errorCodeOf(response);
        return code.contains("DOCUMENT_ALREADY") || code.contains("DOCUMENT_EXISTS") || code.contains("DOCUMENT_USED")
                || code.contains("NID_ALREADY") || code.contains("PASSPORT_ALREADY") || code.contains("IDENTITY_ALREADY");
    }

    public static boolean isEmailAlreadyRegistered(ApiResponse response) {
        // Like the document check, this reads only the error code.
        String code = errorCodeOf(response);
        return code.contains("EMAIL_ALREADY") || code.contains("EMAIL_EXISTS") || code.contains("EMAIL_TAKEN")
                || code.contains("EMAIL_REGISTERED");
    }

    /** Trimmed, whitespace-collapsed, non-empty lines of OCR text. */
    public static ArrayList<String> splitLines(String value) {
        ArrayList<String> lines = new ArrayList<>();
        if (value == null) {
            return lines;
        }
        // Splits on both \n and \r\n line ends, so text from any source yields the same lines.
        for (String line : value.split("\\r?\\n")) {
            String cleaned = line.replaceAll("\\s+", " ").trim();
            if (!cleaned.isEmpty()) {
                lines.add(cleaned);
            }
        }
        return lines;
    }

    /**
     * The text after the first label that appears in the line as a whole word, without leading
     * separators; "" when no label matches or nothing follows it. "Name: JOHN DOE" gives
     * "JOHN DOE".
     */
    public static String valueAfterLabel(String line, String[] labels) {
        if (line == null) {
            return "";
        }
        String upper = line.toUpperCase(Locale.US);
        // Labels are tried in array order and the first one that matches as a whole word wins. For
        // "NOMINEE NO 123" and the label "NO", the match at 0 is rejected (M follows), the one at
        // 8 fits, and "123" is returned.
        for (String label : labels) {
            String key = label.toUpperCase(Locale.US);
            int index = upper.indexOf(key);
            while (index >= 0) {
                int end = index + key.length();
                boolean startsWord = index == 0 || !Character.isLetterOrDigit(upper.charAt(index - 1));
                boolean endsWord = end >= upper.length() || !Character.isLetterOrDigit(upper.charAt(end));
                if (startsWord && endsWord) {
                    return line.substring(end).replaceFirst("^[\\s:.\\-/|]+", "").trim();
                }
                index = upper.indexOf(key, index + 1);
            }
        }
        return "";
    }

    /** Letters, spaces and . ' - only, collapsed and capitalised: "ANNA  MARIA" gives "Anna Maria". */
    public static String normalizeName(String value) {
        if (value == null) {
            return "";
        }
        // Anything that is not a letter, space, dot, apostrophe or hyphen becomes a space: "john2
        // doe" becomes "John Doe".
        String cleaned = value.replaceAll("[^\\p{L} .'-]", " ").replaceAll("\\s+", " ").trim();
        StringBuilder out = new StringBuilder();
        for (String word : cleaned.split(" ")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(word.substring(0, 1).toUpperCase(Locale.US)).append(word.substring(1).toLowerCase(Locale.US));
        }
        return out.toString();
    }

    /**
     * Words that appear on identity documents as labels or headings; names are compared
     * upper-cased, so "Name" and "NAME" both match.
     */
    private static final HashSet<String> NOT_NAME_WORDS = new HashSet<>(Arrays.asList(
            "NAME", "NAMES", "SURNAME", "SURNAMES", "GIVEN", "FORENAME", "DATE", "BIRTH", "DOB", "PASSPORT",
            "NATIONAL", "NATIONALITY", "REPUBLIC", "GOVERNMENT", "PEOPLE'S", "IDENTITY", "CARD", "ID", "NID",
            "NO", "NUMBER", "TYPE", "CODE", "COUNTRY", "SEX", "FATHER", "MOTHER", "SIGNATURE", "ISSUE",
            "EXPIRY", "AUTHORITY", "BANGLADESH", "MALAYSIA", "KAD", "PENGENALAN"));

    /** 3 to 60 characters, at least three letters, no digits, at most six words, no label words. */
    public static boolean isPlausibleName(String value) {
        // Digits are rejected before normalising, because normalizeName would otherwise turn them
        // into spaces and hide them.
        if (value == null || value.matches(".*\\d.*")) {
            return false;
        }
        String name = normalizeName(value);
        if (name.length() < 3 || name.length() > 60 || name.replaceAll("[^\\p{L}]", "").length() < 3) {
            return false;
        }
        String[] words = name.split(" ");
        if (words.length > 6) {
            return false;
        }
        for (String word : words) {
            // A single label word rejects the whole value: "Name Anna" fails, which keeps OCR
            // label lines out of the name.
            if (NOT_NAME_WORDS.contains(word.toUpperCase(Locale.US))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tried in order and the first full match wins: "1990-03-05" fails the three day-first forms
     * and matches yyyy-M-d.
     */
    private static final String[] DATE_PATTERNS = {
            "d/M/yyyy", "d-M-yyyy", "d.M.yyyy", "yyyy-M-d", "yyyy/M/d", "d MMM yyyy", "d MMMM yyyy"};

    /**
     * A real, past date after 1900 in one of the common OCR or typed forms, as DD/MM/YYYY; "" when
     * the text is not such a date.
     */
    public static String normalizeDateInput(String value) {
        if (value == null) {
            return "";
        }
        String text = value.trim().replaceAll("\\s+", " ");
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects "31/02/1990" instead of rolling it into March.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // The whole text must be used, so "05/03/1990 x" matches no pattern.
            if (date == null || position.getIndex() != text.length()) {
                continue;
            }
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // A parsed year before 1900 or a future date returns "" at once, without trying the
            // remaining patterns. "5 Mar 1990" gives "05/03/1990".
            if (calendar.get(Calendar.YEAR) < 1900 || date.getTime() > System.currentTimeMillis()) {
                return "";
            }
            return new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(date);
        }
        return "";
    }

    /** Parses a value already produced by normalizeDateInput. */
    private static Date parseDisplayDate(String value) {
        Date date = new SimpleDateFormat("dd/MM/yyyy", Locale.US).parse(value, new ParsePosition(0));
        // An unparseable value becomes the current date, which verifyDocumentNumber's age check
        // would then reject as under 18.
        return date == null ? new Date() : date;
    }
}
