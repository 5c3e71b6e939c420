/*
 * Handles the system back press for several of the app's screens from one callback class: kind
 * selects the branch, and screen is cast to the matching activity. Most branches read the screen's
 * current step or state. They then refuse while a request is in flight, move one step back while
 * clearing data entered on later steps, or finish the screen when it is already at its first step.
 * Two branches hand the press to the screen's own back method instead.
 */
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

import util.ApkFileNames;

/**
 * The screens' back callback: kind picks the case, screen is the screen. Each screen registers
 * one with getOnBackPressedDispatcher().addCallback(this, new ScreenBackCallback(this, kind)).
 */
public final class ScreenBackCallback extends OnBackPressedCallback {
    /**
     * Cast to a different activity class per kind, so the screen and kind passed to the
     * constructor must agree, or the cast throws ClassCastException on the first back press.
     */
    public final Object screen;
    public final int kind;

    public ScreenBackCallback(Object target, int kind) {
        // Enabled from the start, so the callback takes every back press until it is disabled;
        // only kind 5 ever disables it.
        super(true);
        this.screen = target;
        this.kind = kind;
    }

    @Override
    public final void handleOnBackPressed() {
        switch (kind) {
            case 1: {
                BundleActivity bundle = (BundleActivity) screen;
                // Screen state 6 or a pending PIN prompt is treated as a running request, and
                // leaving is refused with a dialog instead of being ignored silently.
                if (bundle.pendingPinPrompt || bundle.screenState == 6) {
                    DialogUi.showErrorDialog(bundle, "Please wait until the request finishes.");
                } else {
                    bundle.hideKeyboard();
                    // The raw state is mapped through ApkFileNames.ordinal to a screen number.
                    // Each branch below shows the screen before it and clears what the current and
                    // later screens set, so screen 1 also forgets the chosen bundle and screen 2
                    // the mobile number, while screen 3 keeps the number.
                    int screen = ApkFileNames.ordinal(bundle.screenState);
                    if (screen == 1) {
                        bundle.slideBackward = true;
                        bundle.selectedBundle = null;
                        bundle.mobileNumber = "";
                        bundle.previewJson = null;
                        bundle.pendingRequestId = "";
                        bundle.pinText = "";
                        bundle.pinVerified = false;
                        bundle.previewReference = "";
                        bundle.fingerprintVerified = false;
                        bundle.showOperatorPicker();
                    } else if (screen == 2) {
                        bundle.slideBackward = true;
                        bundle.mobileNumber = "";
                        bundle.previewJson = null;
                        bundle.pendingRequestId = "";
                        bundle.pinVerified = false;
                        bundle.previewReference = "";
                        bundle.fingerprintVerified = false;
                        bundle.pinText = "";
                        bundle.showBundleList();
                    } else if (screen == 3) {
                        bundle.slideBackward = true;
                        bundle.pendingRequestId = "";
                        bundle.previewJson = null;
                        bundle.pinVerified = false;
                        bundle.previewReference = "";
                        bundle.fingerprintVerified = false;
                        bundle.pinText = "";
                        bundle.showNumberEntry();
                    } else if (screen != 4) {
                        if (bundle.pendingPinPrompt || bundle.screenState == 6) {
                            DialogUi.showErrorDialog(bundle, "Please wait until the request finishes.");
                        } else {
                            bundle.hideKeyboard();
                            bundle.cancelHoldCallbacks();
                            bundle.finish();
                        }
                    } else {
                        // Screen 4 returns to PIN verification with the preview, PIN and
                        // fingerprint results reset, so they must be given again.
                        bundle.slideBackward = true;
                        bundle.cancelHoldCallbacks();
                        bundle.pendingRequestId = "";
                        bundle.previewJson = null;
                        bundle.pinVerified = false;
                        bundle.previewReference = "";
                        bundle.fingerprintVerified = false;
                        bundle.pinText = "";
                        bundle.showPinVerification(false);
                    }
                }
                break;
            }
            case 2: {
                ContactUsActivity contactUs = (ContactUsActivity) screen;
                contactUs.goBack();
                break;
            }
            case 3: {
                ForgotActivity forgot = (ForgotActivity) screen;
                int step = forgot.currentStep;
                // Each step returns to the one before it, from 7 to the PIN step down to 2 to the
                // phone step; step 1, or any value outside 2 to 7, finishes the screen.
                if (step == 7) {
                    forgot.showPinStep();
                } else if (step == 6) {
                    forgot.showPasswordStep();
                } else if (step == 5) {
                    forgot.showOtpStep();
                } else if (step == 4) {
                    forgot.showBiometricStep();
                } else if (step == 3) {
                    forgot.showIdentityStep();
                } else if (step == 2) {
                    forgot.showPhoneStep();
                } else {
                    forgot.finish();
                }
                break;
            }
            case 4: {
                LoginActivity login = (LoginActivity) screen;
                // While the form is disabled or an update is required, the press is consumed and
                // nothing happens, so back never leaves the login screen in that state.
                if (login.formEnabled && !login.updateRequired) {
                    int step = login.step;
                    if (step == 3) {
                        login.showPasswordStep();
                    } else if (step == 2) {
                        login.showPhoneStep();
                    } else {
                        login.finish();
                    }
                }
                break;
            }
            case 5: {
                MainActivity main = (MainActivity) screen;
                // An open drawer or a visible scrim is closed first; the press leaves this
                // callback only when neither is showing.
                if (main.drawerOpen) {
                    main.closeOverlay();
                } else {
                    View view = main.scrim;
                    if (view != null && view.getVisibility() == View.VISIBLE) {
                        main.closeOverlay();
                    } else {
                        // Disabling before re-dispatching makes the dispatcher skip this callback
                        // and use the next enabled one or its default handling, instead of calling
                        // back into this method; the callback stays disabled afterwards.
                        setEnabled(false);
                        main.getOnBackPressedDispatcher().onBackPressed();
                    }
                }
                break;
            }
            case 6: {
                MfsActivity mfs = (MfsActivity) screen;
                // Back is refused with a toast while a request is being sent or the balance
                // checked, so the step state is not changed under a running call.
                if (mfs.sending) {
                    mfs.showToast("Request is submitting. Please wait.");
                } else if (mfs.checkingBalance) {
                    mfs.showToast("Balance is being checked. Please wait.");
                } else {
                    int step = mfs.currentStep;
                    if (step == 4) {
                        // The typed reference is saved before the preview and PIN proof are
                        // dropped, so going back from step 4 to the PIN step keeps it while
                        // requiring a new preview and PIN.
                        mfs.syncReferenceFromInput();
                        mfs.preview = null;
                        mfs.previewToken = "";
                        mfs.pin = "";
                        mfs.pinVerified = false;
                        mfs.pinProof = "";
                        mfs.biometricAuth = false;
                        mfs.showPinStep(false);
                    } else if (step == 3) {
                        mfs.pinVerified = false;
                        mfs.pinProof = "";
                        mfs.biometricAuth = false;
                        mfs.pin = "";
                        mfs.preview = null;
                        mfs.previewToken = "";
                        mfs.showAmountStep();
                    } else if (step == 2) {
                        // Step 2 likewise saves the typed amount before returning to the receiver
                        // step.
                        mfs.syncAmountFromInput();
                        mfs.showReceiverStep(false);
                    } else {
                        mfs.finish();
                    }
                }
                break;
            }
            case 7: {
                RegisterActivity register = (RegisterActivity) screen;
                // While busy, the press is consumed and ignored.
                if (!register.busy) {
                    int step = register.step;
                    if (step == 9) {
                        register.showPinStep();
                    } else if (step == 8) {
                        register.showDocumentStep();
                    } else if (step == 7) {
                        register.showPasswordStep();
                    } else if (step == 6) {
                        register.showSelfieStep();
                    } else if (step == 5) {
                        register.showDetailsStep();
                    } else if (step == 4) {
                        register.showIdentityStep();
                    } else if (step == 3) {
                        register.showPhoneStep();
                    } else if (step == 2) {
                        // Going back from step 2 to the review step also clears the verification
                        // session.
                        register.clearVerificationSession();
                        register.showReviewStep();
                    } else {
                        register.finish();
                    }
                }
                break;
            }
            case 8: {
                TopUpActivity topUp = (TopUpActivity) screen;
                if (topUp.submitting) {
                    DialogUi.showErrorDialog(topUp, "Top-up request is submitting. Please wait.");
                } else {
                    // The current step is read from the label's text, so these checks depend on
                    // its wording. "Step 3" goes to step one when step two was skipped, otherwise
                    // to step two; a label with no step number finishes the screen.
                    String stepText = topUp.stepLabel.getText().toString();
                    if (stepText.contains("Step 5")) {
                        topUp.showStepFour(false);
                    } else if (stepText.contains("Step 4")) {
                        topUp.showStepThree();
                    } else if (stepText.contains("Step 3")) {
                        if (topUp.stepTwoSkipped) {
                            topUp.showStepOne();
                        } else {
                            topUp.showStepTwo();
                        }
                    } else if (stepText.contains("Step 2")) {
                        topUp.showStepOne();
                    } else {
                        topUp.finish();
                    }
                }
                break;
            }
            // Every kind other than 1 to 8, including 0, treats the screen as the transfer screen.
            default: {
                TransferActivity transfer = (TransferActivity) screen;
                transfer.navigateBack();
                break;
            }
        }
    }
}
