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
                int i2 = RegisterActivity.ZERO_INDEX;
                registerActivity.submitPhoneNumber();
                return;
            case 1:
                int i3 = RegisterActivity.ZERO_INDEX;
                registerActivity.submitPassword();
                return;
            case 2:
                int i4 = RegisterActivity.ZERO_INDEX;
                registerActivity.submitPin();
                return;
            case 3:
                int i5 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDetailsStep();
                return;
            case 4:
                int i6 = RegisterActivity.ZERO_INDEX;
                registerActivity.submitRegistration();
                return;
            case 5:
                int i7 = RegisterActivity.ZERO_INDEX;
                registerActivity.refreshLocation();
                return;
            case 6:
                int i8 = RegisterActivity.ZERO_INDEX;
                registerActivity.openSelfieCamera();
                return;
            case 7:
                int i9 = RegisterActivity.ZERO_INDEX;
                registerActivity.openSelfieCamera();
                return;
            case 8:
                int i10 = RegisterActivity.ZERO_INDEX;
                registerActivity.openSelfieCamera();
                return;
            case 9:
                int i11 = RegisterActivity.ZERO_INDEX;
                registerActivity.openSelfieCamera();
                return;
            case 10:
                int i12 = RegisterActivity.ZERO_INDEX;
                registerActivity.verifyOtp();
                return;
            case 11:
                if (!registerActivity.busy) {
                    if (registerActivity.selfieUri == null) {
                        registerActivity.showError("Please capture your selfie first.");
                        return;
                    }
                    registerActivity.hideKeyboard();
                    registerActivity.uploadKycImage("SELFIE", registerActivity.selfieUri, new RegisterActionTask(registerActivity, 7));
                    return;
                }
                return;
            case 12:
                int i13 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDatePicker();
                return;
            case 13:
                if (!registerActivity.busy) {
                    if (registerActivity.registerToken.isEmpty() || registerActivity.otpRequestId.isEmpty()) {
                        registerActivity.showReviewStep();
                        registerActivity.submitRegistration();
                        return;
                    }
                    registerActivity.hideKeyboard();
                    registerActivity.clearError();
                    registerActivity.showProgress(registerActivity.getString(R.string.auth_loading_sending_otp));
                    registerActivity.backgroundExecutor.execute(new RegisterActionTask(registerActivity, 5));
                    return;
                }
                return;
            case 14:
                int i14 = RegisterActivity.ZERO_INDEX;
                registerActivity.verifyEmail();
                return;
            case 15:
                int i15 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDocumentSourceChooser();
                return;
            case 16:
                int i16 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDocumentSourceChooser();
                return;
            case 17:
                int i17 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDocumentSourceChooser();
                return;
            case 18:
                int i18 = RegisterActivity.ZERO_INDEX;
                registerActivity.showDocumentSourceChooser();
                return;
            case 19:
                int i19 = RegisterActivity.ZERO_INDEX;
                registerActivity.uploadDocumentPhoto();
                return;
            default:
                int i20 = RegisterActivity.ZERO_INDEX;
                registerActivity.verifyDocumentNumber();
                return;
        }
    }
}
