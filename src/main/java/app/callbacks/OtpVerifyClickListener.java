/*
 * Click handler for the OTP screen. Action 0 submits the entered code, and any other value
 * requests a new OTP on the activity's executor.
 */
package app.callbacks;

import android.view.View;

import com.solriro.app.OtpVerifyActivity;
import com.solriro.app.R;
import app.core.DialogUi;

public final class OtpVerifyClickListener implements View.OnClickListener {

    public final int action;

    public final OtpVerifyActivity activity;

    public OtpVerifyClickListener(OtpVerifyActivity otpVerifyActivity, int i) {
        this.action = i;
        this.activity = otpVerifyActivity;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        OtpVerifyActivity otpVerifyActivity = this.activity;
        switch (i) {
            case 0:
                otpVerifyActivity.submitOtp();
                return;
            default:
                // Ignored while verifying, so a resend cannot overlap a request already in
                // progress.
                if (!otpVerifyActivity.verifying) {
                    String string = otpVerifyActivity.getString(R.string.auth_loading_sending_otp);
                    otpVerifyActivity.setLoading(true);
                    // The old dialog is dismissed before the new one replaces the field, so no
                    // shown dialog is left without a reference.
                    DialogUi.dismissDialog(otpVerifyActivity.loadingDialog);
                    otpVerifyActivity.loadingDialog = DialogUi.showProgressDialog(otpVerifyActivity, string);
                    otpVerifyActivity.errorText.setVisibility(View.GONE);
                    otpVerifyActivity.executor.execute(new OtpVerifyRunnable(otpVerifyActivity, 1));
                }
                return;
        }
    }
}
