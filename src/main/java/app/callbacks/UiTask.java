/*
 * Packs many unrelated screen callbacks into one Runnable: kind picks a case from 0 to 24, and
 * target and payload are cast to the types that case expects, so a mismatched pair throws
 * ClassCastException. Cases 7, 8, 9, 15, 16 and 20 make blocking network calls, which Android does
 * not allow on the main thread, and post their outcome back through runOnUiThread. Cases 19 and 23
 * block on a camera-provider future. The remaining cases change views or activity state directly,
 * so they belong on the main thread.
 */
package app.callbacks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.solriro.app.LoginActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.NotificationCenterActivity;
import com.solriro.app.OtpVerifyActivity;
import com.solriro.app.ProfileActivity;
import com.solriro.app.R;
import com.solriro.app.ReferralActivity;
import com.solriro.app.RegisterActivity;
import com.solriro.app.SelfieCaptureActivity;
import com.solriro.app.ToolsActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import app.api.ApiResponse;
import app.core.ApiErrorHandler;
import app.core.BitmapDecoder;
import app.core.DialogUi;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.regex.Pattern;

import org.json.JSONObject;

// Runs one of several small callbacks, selected by kind, on the given target and payload.
public final class UiTask implements Runnable {
    public final Object target;
    /**
     * Selects the case in run; only 0 to 24 have one, and any other value makes run return without
     * effect.
     */
    public final int kind;
    public final Object payload;

    public UiTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override public final void run() {
        int i = this.kind;
        Object value = this.payload;
        Object owner = this.target;
        switch (i) {
            case 0:
                // The payload is the downloaded APK file; the dialog below is switched to its
                // finished, 100 percent state.
                LoginActivity loginActivity = (LoginActivity) owner;
                File file = (File) value;
                // The downloading flag is cleared before the finishing check, so a closed screen
                // still leaves the download state reset.
                loginActivity.downloading = false;
                if (loginActivity.isFinishing() || loginActivity.isDestroyed()) {
                    return;
                }
                loginActivity.apkFile = file;
                // An existing dialog is reused only while it is still showing; a dismissed or
                // missing one is replaced with a fresh UpdateProgressDialog.
                if (loginActivity.progressDialog == null || !loginActivity.progressDialog.dialog.isShowing()) {
                    loginActivity.progressDialog = new UpdateProgressDialog(loginActivity);
                }
                UpdateProgressDialog updateProgressDialog = loginActivity.progressDialog;
                String versionName = loginActivity.apkVersionName;
                ActivityCallback activityCallback = new ActivityCallback(loginActivity, 3);
                TextView percentView = updateProgressDialog.percentView;
                ProgressBar progressBar = updateProgressDialog.progressBar;
                Context context = updateProgressDialog.context;
                TextView titleView = updateProgressDialog.titleView;
                titleView.setText(R.string.app_update_ready_title);
                titleView.setTextColor(UpdateProgressDialog.COLOR_SUCCESS);
                // An empty apkVersionName selects the generic latest-update text instead of the
                // text that names the version.
                updateProgressDialog.messageView.setText(versionName.isEmpty() ? context.getString(R.string.app_update_ready_latest) : context.getString(R.string.app_update_ready_version, versionName));
                progressBar.setVisibility(View.VISIBLE);
                // The bar is switched to determinate and pinned at 100 to show the finished
                // download.
                progressBar.setIndeterminate(false);
                progressBar.setProgress(100);
                percentView.setVisibility(View.VISIBLE);
                percentView.setText(context.getString(R.string.app_update_percent, 100));
                // The dialog's install button runs ActivityCallback kind 3, while
                // installDownloadedApk is also called at once below.
                updateProgressDialog.showAction(R.string.app_update_install_action, activityCallback);
                loginActivity.installDownloadedApk();
                return;
            case 1:
                LoginActivity loginActivity2 = (LoginActivity) owner;
                AppException appException = (AppException) value;
                loginActivity2.getClass();
                loginActivity2.showInstallError(appException.getMessage());
                return;
            case 2:
                MainActivity mainActivity = (MainActivity) owner;
                Bitmap bitmap = (Bitmap) value;
                // A null bitmap leaves the avatar view unchanged.
                if (bitmap == null) {
                    mainActivity.getClass();
                    return;
                } else {
                    mainActivity.avatarView.setImageBitmap(bitmap);
                    return;
                }
            case 3:
                MfsActivity mfsActivity = (MfsActivity) owner;
                String currency = (String) value;
                mfsActivity.setWalletCurrency(currency);
                return;
            case 4:
                MfsActivity mfsActivity2 = (MfsActivity) owner;
                EditText editText = (EditText) value;
                // Unlike kinds 14 and 21, no focus is requested here; the keyboard is only asked
                // for on the given field.
                InputMethodManager inputMethodManager = (InputMethodManager) mfsActivity2.getSystemService("input_method");
                if (inputMethodManager != null) {
                    // When the input service is unavailable, the keyboard is skipped without error.
                    inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                return;
            case 5:
                NotificationCenterActivity notificationCenterActivity = (NotificationCenterActivity) owner;
                LinearLayout linearLayout = (LinearLayout) value;
                LinkedHashMap cache = NotificationCenterActivity.imageCache;
                notificationCenterActivity.getClass();
                // The placeholder is added only when nothing was rendered, so a partly loaded
                // notice keeps its content.
                if (linearLayout.getChildCount() == 0) {
                    TextView createText = notificationCenterActivity.createText(16, Color.parseColor("#C8D6EC"), "Notice could not be loaded.", true);
                    createText.setGravity(Gravity.CENTER);
                    // The placeholder fills the width and is fixed at 180 dp high.
                    linearLayout.addView(createText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, notificationCenterActivity.dp(180)));
                    return;
                }
                return;
            case 6:
                // Here the target is a List rather than an activity, and the payload bitmap is
                // handed to setBitmaps together with it.
                NotificationCenterActivity.setBitmaps((List) owner, (Bitmap) value);
                return;
            case 7:
                OtpVerifyActivity otpVerifyActivity = (OtpVerifyActivity) owner;
                String otp = (String) value;
                try {
                    // Endpoint and timeout follow purpose: REGISTER uses the register OTP check,
                    // FORGOT the reset endpoint, and any other value the login OTP check; LOGIN
                    // and REGISTER wait up to 60000 ms, the rest 15000 ms. For example FORGOT
                    // posts to auth/forgot_reset.php with 15 s, and an unexpected purpose hits the
                    // login endpoint also with 15 s.
                    ApiResponse verifyResponse = otpVerifyActivity.sessionStore.post("REGISTER".equals(otpVerifyActivity.purpose) ? "auth/register_verify_otp.php" : "FORGOT".equals(otpVerifyActivity.purpose) ? "auth/forgot_reset.php" : "auth/user_login_verify_otp.php", otpVerifyActivity.buildVerifyPayload(otp), ("LOGIN".equals(otpVerifyActivity.purpose) || "REGISTER".equals(otpVerifyActivity.purpose)) ? 60000 : 15000);
                    // The response goes to the UI thread as OtpResponseTask kind 1; any exception,
                    // including one from building the payload, posts OtpVerifyRunnable kind 0
                    // instead.
                    otpVerifyActivity.runOnUiThread(new OtpResponseTask(otpVerifyActivity, verifyResponse, 1));
                    return;
                } catch (Exception e) {
                    otpVerifyActivity.runOnUiThread(new OtpVerifyRunnable(otpVerifyActivity, 0));
                    return;
                }
            case 8:
                ProfileActivity profileActivity = (ProfileActivity) owner;
                Uri uri = (Uri) value;
                UserProfile userProfile = ProfileActivity.cachedProfile;
                try {
                    // The picked image is sent as the multipart field profile_photo, labelled
                    // image/jpeg with file name profile_photo.jpg, alongside an empty JSON body
                    // and a 15 s timeout.
                    ApiResponse uploadResponse = profileActivity.sessionStore.postWithAttachment("user/profile_photo_upload.php", new JSONObject(), "profile_photo", uri, "image/jpeg", "profile_photo.jpg", 15000);
                    // Success passes both the response and the uri to the UI thread; any exception
                    // during upload posts LogoutTask kind 0 instead.
                    profileActivity.runOnUiThread(new androidx.emoji2.text.UiThreadTask(profileActivity, uploadResponse, uri, 29));
                    return;
                } catch (Exception e) {
                    profileActivity.runOnUiThread(new LogoutTask(profileActivity, 0));
                    return;
                }
            case 9:
                ProfileActivity profileActivity2 = (ProfileActivity) owner;
                String photoUrl = (String) value;
                UserProfile cachedProfile = ProfileActivity.cachedProfile;
                HttpURLConnection httpURLConnection = null;
                Bitmap bitmap2 = null;
                try {
                    httpURLConnection = (HttpURLConnection) new URL(photoUrl).openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    // Redirects are not followed, so a 3xx answer fails the 2xx check below and
                    // yields no image.
                    httpURLConnection.setInstanceFollowRedirects(false);
                    httpURLConnection.setConnectTimeout(15000);
                    httpURLConnection.setReadTimeout(15000);
                    httpURLConnection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,*/*");
                    int responseCode = httpURLConnection.getResponseCode();
                    // getContentLengthLong returns -1 when the server sends no length, which still
                    // passes the 8388608-byte (8 MiB) limit; only a declared larger body is
                    // refused.
                    long contentLengthLong = httpURLConnection.getContentLengthLong();
                    if (responseCode >= 200 && responseCode < 300 && contentLengthLong <= 8388608) {
                        InputStream inputStream = httpURLConnection.getInputStream();
                        try {
                            // The decoder is given 1024 and 1024 as its size bounds.
                            Bitmap decoded = BitmapDecoder.decode(inputStream, 1024, 1024);
                            if (inputStream != null) {
                                inputStream.close();
                            }
                            bitmap2 = decoded;
                        } catch (Throwable error) {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Throwable closeError) {
                                    error.addSuppressed(closeError);
                                }
                            }
                            throw error;
                        }
                    }
                } catch (Exception e) {
                } catch (Throwable failure) {
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    throw failure;
                }
                // The connection is released on both the normal path and the swallowed-exception
                // path.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                if (bitmap2 != null) {
                    // Only a decoded image reaches the UI thread, paired with its URL in
                    // TaskRunnable kind 0.
                    profileActivity2.runOnUiThread(new TaskRunnable(profileActivity2, photoUrl, bitmap2, 0));
                    return;
                }
                return;
            case 10:
                ProfileActivity profileActivity3 = (ProfileActivity) owner;
                View view = (View) value;
                // Clears sessionChecked and re-enables the given view.
                profileActivity3.sessionChecked = false;
                view.setEnabled(true);
                return;
            case 11:
                ProfileActivity profileActivity4 = (ProfileActivity) owner;
                LinearLayout linearLayout2 = (LinearLayout) value;
                // Scrolls the body vertically to the section's top edge, keeping x at 0.
                profileActivity4.bodyScroll.smoothScrollTo(0, linearLayout2.getTop());
                return;
            case 12:
                ReferralActivity referralActivity = (ReferralActivity) owner;
                View view2 = (View) value;
                // Same pattern as kind 10 for the referral screen: clears isReady and re-enables
                // the view.
                referralActivity.isReady = false;
                view2.setEnabled(true);
                return;
            case 13:
                ReferralActivity referralActivity2 = (ReferralActivity) owner;
                ApiResponse apiResponse = (ApiResponse) value;
                String message = apiResponse.message;
                // The flag, button and loading dialog are reset before the outcome is examined, so
                // every branch leaves the screen usable and no stale dialog reference remains.
                referralActivity2.isDisabled = false;
                referralActivity2.claimButton.setEnabled(true);
                DialogUi.dismissDialog(referralActivity2.loadingDialog);
                referralActivity2.loadingDialog = null;
                // Session expiry is checked before success, so an expired session is handled by
                // ApiErrorHandler alone and shows no referral dialog.
                if (ApiErrorHandler.isSessionExpired(apiResponse)) {
                    ApiErrorHandler.handleSessionExpired(referralActivity2, referralActivity2.sessionPrefs, apiResponse);
                    return;
                } else if (!apiResponse.success) {
                    // messageOrDefault chooses between the server message and a fallback; the
                    // fallback is the device-linked text when the code equals DEVICE_ALREADY_USED
                    // ignoring case, and the generic text otherwise.
                    DialogUi.showErrorDialog(referralActivity2, ReferralActivity.messageOrDefault(message, "DEVICE_ALREADY_USED".equalsIgnoreCase(apiResponse.code) ? "This phone is already linked to another account for referral rewards." : "Referral code could not be applied."));
                    // A failure sets the claim state with true, false; on success the code field
                    // is emptied and the state set with false, false.
                    referralActivity2.updateClaimState(true, false);
                    return;
                } else {
                    referralActivity2.codeInput.setText("");
                    referralActivity2.updateClaimState(false, false);
                    DialogUi.showSuccessDialog(referralActivity2, "Referral active", ReferralActivity.messageOrDefault(message, "Referral linked and verified successfully."), null);
                    return;
                }
            case 14:
                RegisterActivity registerActivity = (RegisterActivity) owner;
                EditText editText2 = (EditText) value;
                registerActivity.getClass();
                editText2.requestFocus();
                // Every field gets focus and is scrolled into view, but the keyboard is requested
                // for all of them except dobInput.
                if (editText2 != registerActivity.dobInput) {
                    InputMethodManager inputMethodManager2 = (InputMethodManager) registerActivity.getSystemService("input_method");
                    if (inputMethodManager2 != null) {
                        inputMethodManager2.showSoftInput(editText2, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                registerActivity.scrollToView(editText2);
                return;
            case 15:
                RegisterActivity registerActivity2 = (RegisterActivity) owner;
                String otpCode = (String) value;
                try {
                    JSONObject baseJson = registerActivity2.baseJson();
                    // The same registerToken is sent under both pre_auth_token and register_token.
                    baseJson.put("pre_auth_token", registerActivity2.registerToken);
                    baseJson.put("register_token", registerActivity2.registerToken);
                    baseJson.put("otp_request_id", registerActivity2.otpRequestId);
                    baseJson.put("otp", otpCode);
                    // The confirm call waits up to 60000 ms; its response is posted as
                    // ResponseRunnable2 kind 2, while any failure, including a JSONException from
                    // put, posts RegisterActionTask kind 13.
                    registerActivity2.runOnUiThread(new ResponseRunnable2(registerActivity2, registerActivity2.documentHelper.post("auth/user_register_confirm.php", baseJson, 60000), 2));
                    return;
                } catch (Exception e) {
                    registerActivity2.runOnUiThread(new RegisterActionTask(registerActivity2, 13));
                    return;
                }
            case 16:
                RegisterActivity registerActivity3 = (RegisterActivity) owner;
                Location location = (Location) value;
                try {
                    JSONObject buildRegisterJson = registerActivity3.buildRegisterJson();
                    buildRegisterJson.put("gps_lat", location.getLatitude());
                    buildRegisterJson.put("gps_lng", location.getLongitude());
                    // getAccuracy returns a float, widened to double for JSONObject.put.
                    buildRegisterJson.put("gps_accuracy", (double) location.getAccuracy());
                    // The OTP request carries the registration fields plus GPS; its result goes to
                    // ResponseRunnable2 kind 3, and failures go to RegisterActionTask kind 14.
                    registerActivity3.runOnUiThread(new ResponseRunnable2(registerActivity3, registerActivity3.documentHelper.post("auth/user_register_send_otp.php", buildRegisterJson, 60000), 3));
                    return;
                } catch (Exception e) {
                    registerActivity3.runOnUiThread(new RegisterActionTask(registerActivity3, 14));
                    return;
                }
            case 17:
                RegisterActivity registerActivity4 = (RegisterActivity) owner;
                View view3 = (View) value;
                View scrollView = registerActivity4.scrollView;
                // Without a scroll view nothing moves.
                if (scrollView != null) {
                    // Each input is swapped for the continue button of its step, so the scroll
                    // brings that button into view below the field; any other view is used as is.
                    if (view3 == registerActivity4.phoneInput) {
                        view3 = registerActivity4.phoneContinueButton;
                    } else if (view3 == registerActivity4.otpInput) {
                        view3 = registerActivity4.otpVerifyButton;
                    } else if (view3 == registerActivity4.dobInput || view3 == registerActivity4.documentNumberInput) {
                        view3 = registerActivity4.detailsContinueButton;
                    } else if (view3 == registerActivity4.nameInput || view3 == registerActivity4.emailInput) {
                        view3 = registerActivity4.emailContinueButton;
                    } else if (view3 == registerActivity4.passwordInput || view3 == registerActivity4.confirmPasswordInput) {
                        view3 = registerActivity4.passwordContinueButton;
                    } else if (view3 == registerActivity4.pinInput || view3 == registerActivity4.confirmPinInput) {
                        view3 = registerActivity4.pinContinueButton;
                    }
                    int[] scrollLocation = new int[2];
                    int[] viewLocation = new int[2];
                    scrollView.getLocationOnScreen(scrollLocation);
                    view3.getLocationOnScreen(viewLocation);
                    // The view's top in content coordinates is scrollY plus its screen y minus the
                    // scroll view's screen y; adding its height, subtracting the viewport height
                    // and adding a 96 dp margin shows its bottom with room beneath, floored at 0.
                    // For example scrollY 200, view at 900, scroll view at 100, height 48,
                    // viewport 1000 and 96 dp as 288 px give 200+900-100+48-1000+288 = 336.
                    registerActivity4.scrollView.smoothScrollTo(0, Math.max(0, (((registerActivity4.scrollView.getScrollY() + viewLocation[1]) - scrollLocation[1]) + view3.getHeight()) - registerActivity4.scrollView.getHeight() + registerActivity4.dpToPx(96)));
                    return;
                }
                return;
            case 18:
                LocationUpdateListener locationUpdateListener = (LocationUpdateListener) owner;
                Location detectedLocation = (Location) value;
                RegisterActivity registerActivity5 = locationUpdateListener.activity;
                // A location arriving while locationRequested is false is ignored.
                if (registerActivity5.locationRequested) {
                    // Updates are stopped and the progress dismissed before the location is
                    // judged, so each outcome below ends the wait.
                    registerActivity5.stopLocationUpdates();
                    registerActivity5.dismissProgress();
                    if (detectedLocation == null) {
                        registerActivity5.showError("Please enable location to detect your country.");
                        return;
                    } else if (!RegisterActivity.isFreshLocation(detectedLocation, System.currentTimeMillis())) {
                        registerActivity5.showError("A current location could not be verified. Please retry.");
                        return;
                    } else {
                        registerActivity5.verifyLocation(detectedLocation);
                        return;
                    }
                }
                return;
            case 19:
                SelfieCaptureActivity selfieCaptureActivity = (SelfieCaptureActivity) owner;
                java.util.concurrent.Future<?> providerFuture = (java.util.concurrent.Future<?>) value;
                try {
                    // get blocks until the camera provider future completes; a failed or
                    // interrupted future lands in the catch below.
                    androidx.camera.lifecycle.ProcessCameraProvider provider = (androidx.camera.lifecycle.ProcessCameraProvider) providerFuture.get();
                    selfieCaptureActivity.cameraProvider = provider;
                    androidx.camera.core.CameraSelector frontCamera = androidx.camera.core.CameraSelector.DEFAULT_FRONT_CAMERA;
                    if (!provider.hasCamera(frontCamera)) {
                        // startingCamera is cleared on every exit path: missing camera, success
                        // and exception.
                        selfieCaptureActivity.startingCamera = false;
                        selfieCaptureActivity.showCameraError("A front camera is not available on this device.");
                        return;
                    }
                    androidx.camera.core.Preview preview = new androidx.camera.core.Preview.Builder().build();
                    preview.setSurfaceProvider(selfieCaptureActivity.previewView.getSurfaceProvider());
                    androidx.camera.core.ImageCapture.Builder captureBuilder = new androidx.camera.core.ImageCapture.Builder();
                    captureBuilder.setCaptureMode(androidx.camera.core.ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY);
                    // The display is null while the preview is not attached, and then no target
                    // rotation is set.
                    if (selfieCaptureActivity.previewView.getDisplay() != null) {
                        captureBuilder.setTargetRotation(selfieCaptureActivity.previewView.getDisplay().getRotation());
                    }
                    selfieCaptureActivity.boundCamera = captureBuilder.build();
                    // Earlier bindings are released before the preview and capture pair is bound
                    // to this activity's lifecycle.
                    selfieCaptureActivity.cameraProvider.unbindAll();
                    selfieCaptureActivity.cameraProvider.bindToLifecycle(selfieCaptureActivity, frontCamera, preview, selfieCaptureActivity.boundCamera);
                    selfieCaptureActivity.startingCamera = false;
                    // The capture button is enabled only after binding succeeded.
                    selfieCaptureActivity.captureButton.setEnabled(true);
                    selfieCaptureActivity.statusText.setText("Position your face clearly, then tap the camera button.");
                    return;
                } catch (Exception e) {
                    selfieCaptureActivity.startingCamera = false;
                    selfieCaptureActivity.showCameraError("The front camera could not be started. Please try again.");
                    return;
                }
            case 20:
                ToolsActivity toolsActivity = (ToolsActivity) owner;
                LinearLayout linearLayout3 = (LinearLayout) value;
                Pattern pattern = ToolsActivity.validCodePattern;
                Object tutorials = null;
                try {
                    // Any failure leaves tutorials null, and null is still posted to TaskRunnable
                    // kind 9, so the UI step runs in both cases.
                    tutorials = toolsActivity.apiClient.get("public/tutorials.php");
                } catch (Exception e) {
                }
                toolsActivity.runOnUiThread(new TaskRunnable(toolsActivity, linearLayout3, tutorials, 9));
                return;
            case 21:
                TopUpActivity topUpActivity = (TopUpActivity) owner;
                EditText editText3 = (EditText) value;
                topUpActivity.getClass();
                editText3.requestFocus();
                // Focus is requested first, then the keyboard, as in kind 14 but without its
                // dobInput exception.
                InputMethodManager inputMethodManager3 = (InputMethodManager) topUpActivity.getSystemService("input_method");
                if (inputMethodManager3 != null) {
                    inputMethodManager3.showSoftInput(editText3, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                return;
            case 22:
                TransferActivity transferActivity = (TransferActivity) owner;
                FrameLayout frameLayout = (FrameLayout) value;
                int availableBodyHeight = transferActivity.availableBodyHeight();
                // A height of zero or less leaves the frame untouched.
                if (availableBodyHeight > 0) {
                    ViewGroup.LayoutParams layoutParams = frameLayout.getLayoutParams();
                    // Missing params or an unchanged height skip setLayoutParams, which would
                    // otherwise request another layout pass.
                    if (layoutParams == null || layoutParams.height == availableBodyHeight) {
                        return;
                    }
                    layoutParams.height = availableBodyHeight;
                    frameLayout.setLayoutParams(layoutParams);
                    return;
                }
                return;
            case 23:
                TransferActivity transferActivity2 = (TransferActivity) owner;
                com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider> scannerFuture =
                        (com.google.common.util.concurrent.ListenableFuture<androidx.camera.lifecycle.ProcessCameraProvider>) value;
                try {
                    // get blocks until the provider is ready; a failed future falls to the catch
                    // and shows a camera error.
                    androidx.camera.lifecycle.ProcessCameraProvider scannerProvider = scannerFuture.get();
                    transferActivity2.cameraProvider = scannerProvider;
                    // The provider can arrive after the user left the scanner; nothing is bound
                    // then.
                    if (transferActivity2.currentStep != 6 || transferActivity2.previewView == null) {
                        return;
                    }
                    androidx.camera.core.Preview scannerPreview = new androidx.camera.core.Preview.Builder().build();
                    scannerPreview.setSurfaceProvider(transferActivity2.previewView.getSurfaceProvider());
                    // Only the latest frame is analysed; older ones are dropped while ML Kit works.
                    androidx.camera.core.ImageAnalysis analysis = new androidx.camera.core.ImageAnalysis.Builder()
                            .setBackpressureStrategy(androidx.camera.core.ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                            .build();
                    // Frames are analysed by TransferCallbacks kind 5 on backgroundExecutor, off
                    // the main thread.
                    ExecutorService service = transferActivity2.backgroundExecutor;
                    TransferCallbacks callback = new TransferCallbacks(transferActivity2, 5);
                    // Attach the analyzer and its executor to the analysis use case.
                    analysis.setAnalyzer(service, callback);
                    // Previous bindings are released, then the back camera is bound with preview
                    // and analysis to this activity's lifecycle, and the resulting camera is kept
                    // in boundCamera.
                    transferActivity2.cameraProvider.unbindAll();
                    transferActivity2.boundCamera = transferActivity2.cameraProvider.bindToLifecycle(transferActivity2,
                            androidx.camera.core.CameraSelector.DEFAULT_BACK_CAMERA, scannerPreview, analysis);
                    return;
                } catch (Exception e) {
                    transferActivity2.showError("Camera could not be started.");
                    return;
                }
            case 24:
                TransferActivity transferActivity3 = (TransferActivity) owner;
                EditText editText4 = (EditText) value;
                // As in kind 4, no focus is requested before the keyboard is shown.
                InputMethodManager inputMethodManager4 = (InputMethodManager) transferActivity3.getSystemService("input_method");
                if (inputMethodManager4 != null) {
                    inputMethodManager4.showSoftInput(editText4, InputMethodManager.SHOW_IMPLICIT);
                    return;
                }
                return;
        }
    }
}
