/*
 * Maps each registration-screen button to a RegisterActivity action, chosen by the integer code
 * fixed at construction. Codes 6 to 9 all open the selfie camera, and codes 15 to 18 all open the
 * document source chooser. Any code above 19, or below 0, verifies the document number. Codes 11
 * and 13 run their own checks before starting background work, and both do nothing while the
 * activity is busy.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.R;
import com.solriro.app.RegisterActivity;

public final class RegisterClickListener implements View.OnClickListener {

    public final int action;

    public final RegisterActivity activity;

    public RegisterClickListener(RegisterActivity registerActivity, int i) {
        this.action = i;
        this.activity = registerActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        RegisterActivity registerActivity = this.activity;
        switch (i) {
            case 0:
                registerActivity.submitPhoneNumber();
                return;
            case 1:
                registerActivity.submitPassword();
                return;
            case 2:
                registerActivity.submitPin();
                return;
            case 3:
                registerActivity.showDetailsStep();
                return;
            case 4:
                registerActivity.submitRegistration();
                return;
            case 5:
                registerActivity.refreshLocation();
                return;
            case 6:
                registerActivity.openSelfieCamera();
                return;
            case 7:
                registerActivity.openSelfieCamera();
                return;
            case 8:
                registerActivity.openSelfieCamera();
                return;
            case 9:
                registerActivity.openSelfieCamera();
                return;
            case 10:
                registerActivity.verifyOtp();
                return;
            case 11:
                if (!registerActivity.busy) {
                    if (registerActivity.selfieUri == null) {
                        registerActivity.showError("Please capture your selfie first.");
                        return;
                    }
                    registerActivity.hideKeyboard();
                    // Uploads the captured selfie under the SELFIE type. RegisterActionTask with
                    // code 7 is handed to uploadKycImage, which decides when it runs.
                    registerActivity.uploadKycImage("SELFIE", registerActivity.selfieUri, new RegisterActionTask(registerActivity, 7));
                    return;
                }
                return;
            case 12:
                registerActivity.showDatePicker();
                return;
            case 13:
                if (!registerActivity.busy) {
                    // Without both a register token and an OTP request id, the user is sent back
                    // to the review step and registration is submitted again.
                    if (registerActivity.registerToken.isEmpty() || registerActivity.otpRequestId.isEmpty()) {
                        registerActivity.showReviewStep();
                        registerActivity.submitRegistration();
                        return;
                    }
                    registerActivity.hideKeyboard();
                    registerActivity.clearError();
                    registerActivity.showProgress(registerActivity.getString(R.string.auth_loading_sending_otp));
                    // The progress message is shown before RegisterActionTask with code 5 is
                    // queued on backgroundExecutor.
                    registerActivity.backgroundExecutor.execute(new RegisterActionTask(registerActivity, 5));
                    return;
                }
                return;
            case 14:
                registerActivity.verifyEmail();
                return;
            case 15:
                registerActivity.showDocumentSourceChooser();
                return;
            case 16:
                registerActivity.showDocumentSourceChooser();
                return;
            case 17:
                registerActivity.showDocumentSourceChooser();
                return;
            case 18:
                registerActivity.showDocumentSourceChooser();
                return;
            case 19:
                registerActivity.uploadDocumentPhoto();
                return;
            default:
                registerActivity.verifyDocumentNumber();
                return;
        }
    }
}
