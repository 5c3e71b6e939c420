package androidx.fragment.app;

import android.view.View;

import androidx.activity.OnBackPressedCallback;

import app.core.DialogUi;

import com.solriro.app.BundleActivity;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.ForgotActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.MainActivity;
import com.solriro.app.MfsActivity;
import com.solriro.app.RegisterActivity;
import com.solriro.app.TopUpActivity;
import com.solriro.app.TransferActivity;

import org.json.JSONObject;

import util.ApkFileNames;

/**
 * The screens' back callback: d is the screen kind, e the screen. Each screen registers one with
 * getOnBackPressedDispatcher().addCallback(this, new b0_2(this, kind)).
 */
public final class b0_2 extends OnBackPressedCallback {
    public final Object e;
    public final int d;

    public b0_2(Object target, int kind) {
        super(true);
        this.e = target;
        this.d = kind;
    }

    public final void a(boolean enabled) {
        setEnabled(enabled);
    }

    @Override
    public final void handleOnBackPressed() {
        b0_2 callback = this;
        // Each case casts the same target object to a different screen type, so the case
        // value and the target must always be set together.
        switch (callback.d) {
            case 1: {
                BundleActivity mDagger = (BundleActivity) callback.e;
                // No navigation happens while a request is running or the screen state is
                // 6; the user gets an error dialog instead.
                if (mDagger.pendingPinPrompt || mDagger.screenState == 6) {
                    DialogUi.showErrorDialog(mDagger, "Please wait until the request finishes.");
                } else {
                    mDagger.hideKeyboard();
                    int screen = ApkFileNames.ordinal(mDagger.screenState);
                    // Each screen steps back one stage and clears the input gathered from
                    // that stage onward. Screen 1 also drops the chosen bundle, while
                    // screen 2 keeps it. Any ordinal outside 1 to 4 closes the activity.
                    if (screen == 1) {
                        mDagger.slideBackward = true;
                        mDagger.selectedBundle = null;
                        mDagger.mobileNumber = "";
                        mDagger.previewJson = null;
                        mDagger.pendingRequestId = "";
                        mDagger.pinText = "";
                        mDagger.pinVerified = false;
                        mDagger.previewReference = "";
                        mDagger.fingerprintVerified = false;
                        mDagger.showOperatorPicker();
                    } else if (screen == 2) {
                        mDagger.slideBackward = true;
                        mDagger.mobileNumber = "";
                        mDagger.previewJson = null;
                        mDagger.pendingRequestId = "";
                        mDagger.pinVerified = false;
                        mDagger.previewReference = "";
                        mDagger.fingerprintVerified = false;
                        mDagger.pinText = "";
                        mDagger.showBundleList();
                    } else if (screen == 3) {
                        mDagger.slideBackward = true;
                        mDagger.pendingRequestId = "";
                        mDagger.previewJson = null;
                        mDagger.pinVerified = false;
                        mDagger.previewReference = "";
                        mDagger.fingerprintVerified = false;
                        mDagger.pinText = "";
                        mDagger.showNumberEntry();
                    } else if (screen != 4) {
                        if (mDagger.pendingPinPrompt || mDagger.screenState == 6) {
                            DialogUi.showErrorDialog(mDagger, "Please wait until the request finishes.");
                        } else {
                            mDagger.hideKeyboard();
                            mDagger.cancelHoldCallbacks();
                            mDagger.finish();
                        }
                    } else {
                        // Leaving the screen of ordinal 4 also cancels hold callbacks
                        // before the PIN screen is reshown.
                        mDagger.slideBackward = true;
                        mDagger.cancelHoldCallbacks();
                        mDagger.pendingRequestId = "";
                        mDagger.previewJson = null;
                        mDagger.pinVerified = false;
                        mDagger.previewReference = "";
                        mDagger.fingerprintVerified = false;
                        mDagger.pinText = "";
                        mDagger.showPinVerification(false);
                    }
                }
                break;
            }
            case 2: {
                ContactUsActivity mPin = (ContactUsActivity) callback.e;
                JSONObject jSONObject2 = ContactUsActivity.cachedSettings;
                mPin.goBack();
                break;
            }
            case 3: {
                ForgotActivity mJson = (ForgotActivity) callback.e;
                int i5 = mJson.currentStep;
                // Steps 2 to 7 each return to the step before; step 1 or an unknown step
                // finishes the activity.
                if (i5 == 7) {
                    mJson.showPinStep();
                } else if (i5 == 6) {
                    mJson.showPasswordStep();
                } else if (i5 == 5) {
                    mJson.showOtpStep();
                } else if (i5 == 4) {
                    mJson.showBiometricStep();
                } else if (i5 == 3) {
                    mJson.showIdentityStep();
                } else if (i5 == 2) {
                    mJson.showPhoneStep();
                } else {
                    mJson.finish();
                }
                break;
            }
            case 4: {
                LoginActivity mHasChecked = (LoginActivity) callback.e;
                // Back is ignored while the form is disabled or an update is required.
                if (mHasChecked.formEnabled && !mHasChecked.updateRequired) {
                    int i7 = mHasChecked.step;
                    if (i7 == 3) {
                        mHasChecked.showPasswordStep();
                    } else if (i7 == 2) {
                        mHasChecked.showPhoneStep();
                    } else {
                        mHasChecked.finish();
                    }
                }
                break;
            }
            case 5: {
                MainActivity mRemovePin = (MainActivity) callback.e;
                // An open drawer or a visible overlay consumes the back press first. Only
                // when neither is showing does the back press go further.
                if (mRemovePin.drawerOpen) {
                    mRemovePin.closeOverlay();
                } else {
                    View view = mRemovePin.scrim;
                    if (view != null && view.getVisibility() == 0) {
                        mRemovePin.closeOverlay();
                    } else {
                        callback.a(false);
                        mRemovePin.getOnBackPressedDispatcher().onBackPressed();
                    }
                }
                break;
            }
            case 6: {
                MfsActivity mProofReady = (MfsActivity) callback.e;
                // Back is refused with a toast while a submit or a balance check is
                // running.
                if (mProofReady.sending) {
                    mProofReady.showToast("Request is submitting. Please wait.");
                } else if (mProofReady.checkingBalance) {
                    mProofReady.showToast("Balance is being checked. Please wait.");
                } else {
                    int i11 = mProofReady.currentStep;
                    // Leaving step 3 or 4 discards the preview and any PIN or biometric
                    // proof, so they must be redone. Step 2 keeps the typed amount by
                    // syncing it before going back.
                    if (i11 == 4) {
                        mProofReady.syncReferenceFromInput();
                        mProofReady.preview = null;
                        mProofReady.previewToken = "";
                        mProofReady.pin = "";
                        mProofReady.pinVerified = false;
                        mProofReady.pinProof = "";
                        mProofReady.biometricAuth = false;
                        mProofReady.showPinStep(false);
                    } else if (i11 == 3) {
                        mProofReady.pinVerified = false;
                        mProofReady.pinProof = "";
                        mProofReady.biometricAuth = false;
                        mProofReady.pin = "";
                        mProofReady.preview = null;
                        mProofReady.previewToken = "";
                        mProofReady.showAmountStep();
                    } else if (i11 == 2) {
                        mProofReady.syncAmountFromInput();
                        mProofReady.showReceiverStep(false);
                    } else {
                        mProofReady.finish();
                    }
                }
                break;
            }
            case 7: {
                RegisterActivity mPinVerified = (RegisterActivity) callback.e;
                // Back is ignored while busy. Leaving step 2 clears the verification
                // session before the review step is shown.
                if (!mPinVerified.busy) {
                    int i9 = mPinVerified.step;
                    if (i9 == 9) {
                        mPinVerified.showPinStep();
                    } else if (i9 == 8) {
                        mPinVerified.showDocumentStep();
                    } else if (i9 == 7) {
                        mPinVerified.showPasswordStep();
                    } else if (i9 == 6) {
                        mPinVerified.showSelfieStep();
                    } else if (i9 == 5) {
                        mPinVerified.showDetailsStep();
                    } else if (i9 == 4) {
                        mPinVerified.showIdentityStep();
                    } else if (i9 == 3) {
                        mPinVerified.showPhoneStep();
                    } else if (i9 == 2) {
                        mPinVerified.clearVerificationSession();
                        mPinVerified.showReviewStep();
                    } else {
                        mPinVerified.finish();
                    }
                }
                break;
            }
            case 8: {
                TopUpActivity mBusy = (TopUpActivity) callback.e;
                if (mBusy.submitting) {
                    DialogUi.showErrorDialog(mBusy, "Top-up request is submitting. Please wait.");
                } else {
                    // The step is read from the label text, checking the highest number
                    // first. From step 3, the flow returns to step 1 when step 2 was
                    // skipped.
                    String mCacheKey = mBusy.stepLabel.getText().toString();
                    if (mCacheKey.contains("Step 5")) {
                        mBusy.showStepFour(false);
                    } else if (mCacheKey.contains("Step 4")) {
                        mBusy.showStepThree();
                    } else if (mCacheKey.contains("Step 3")) {
                        if (mBusy.stepTwoSkipped) {
                            mBusy.showStepOne();
                        } else {
                            mBusy.showStepTwo();
                        }
                    } else if (mCacheKey.contains("Step 2")) {
                        mBusy.showStepOne();
                    } else {
                        mBusy.finish();
                    }
                }
                break;
            }
            default: {
                TransferActivity mCurrentMode = (TransferActivity) callback.e;
                int i3 = TransferActivity.DEFAULT_MODE;
                mCurrentMode.navigateBack();
                break;
            }
        }
    }
}
