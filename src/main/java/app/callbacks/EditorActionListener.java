/*
 * Handles the IME action key for three screens chosen by mode: 0 submits add-money, 1 asks
 * MonthlyReportController for the "verify" operation, and any other value submits the OTP.
 * Returning true consumes the key; false leaves it to default handling.
 */
package app.callbacks;

import com.solriro.app.AddMoneyActivity;
import com.solriro.app.OtpVerifyActivity;

public final class EditorActionListener implements android.widget.TextView.OnEditorActionListener {
	public final int mode;
	public final Object target;

	public EditorActionListener(int mode, Object target) {
		this.mode = mode;
		this.target = target;
	}

	@Override
	public final boolean onEditorAction(android.widget.TextView textView, int action, android.view.KeyEvent keyEvent) {
		switch (mode) {
			case 0:
				// Only Done submits here; Go, Next and other actions fall through to default
				// behaviour.
				if (action == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					((AddMoneyActivity) target).submitAddMoney();
					return true;
				}
				return false;
			case 1:
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				((MonthlyReportController) target).requestOperation("verify");
				return true;
			default:
				OtpVerifyActivity activity = (OtpVerifyActivity) target;

				// The OTP field submits on IME Done or Go; any other action is left to
				// default handling.
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE && action != android.view.inputmethod.EditorInfo.IME_ACTION_GO) {
					return false;
				}
				activity.submitOtp();
				return true;
		}
	}
}
