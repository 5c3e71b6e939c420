/*
 * Watches text fields on the bundle screen. For the number field (index 0), each edit normalizes
 * the number, discards the preview and all verification state, and enables continue only for a
 * valid number. For any other index, continue is enabled once the trimmed text is at least four
 * characters and all digits.
 */
package app.callbacks;

import com.solriro.app.BundleActivity;

public final class BundleTextWatcher implements android.text.TextWatcher {
	public final int index;
	public final BundleActivity activity;

	public BundleTextWatcher(BundleActivity activity, int index) {
		this.index = index;
		this.activity = activity;
	}

	@Override
	public final void afterTextChanged(android.text.Editable editable) {
		switch (index) {
			case 0:
				activity.mobileNumber = BundleActivity.normalizeNumber(editable == null
						? "" : editable.toString());
				// Changing the number invalidates any preview, PIN entry and verification made for
				// the old number.
				activity.previewJson = null;
				activity.pendingRequestId = "";
				activity.pinVerified = false;
				activity.previewReference = "";
				activity.fingerprintVerified = false;
				activity.pinText = "";
				activity.resetSelectionState();
				return;
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		switch (index) {
			case 0:
				BundleActivity.setButtonEnabled(activity.continueButton, activity.isValidNumber(charSequence == null
						? "" : charSequence.toString()));
				return;
			default:
				String pin = charSequence == null ? "" : charSequence.toString().trim();
				BundleActivity.setButtonEnabled(activity.continueButton, pin.length() >= 4
						&& android.text.TextUtils.isDigitsOnly(pin));
				return;
		}
	}
}
