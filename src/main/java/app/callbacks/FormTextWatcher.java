/*
 * Text watcher for three forms: index 0 clears the add-money idempotency key on every edit, index
 * 1 refreshes the login country display, and any other index reformats a register field as digits
 * separated by slashes.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import com.solriro.app.AddMoneyActivity;
import com.solriro.app.LoginActivity;
import com.solriro.app.RegisterActivity;

public final class FormTextWatcher implements android.text.TextWatcher {
	public final int index;
	public final ActivityHost owner;

	public FormTextWatcher(ActivityHost owner, int index) {
		this.index = index;
		this.owner = owner;
	}

	@Override
	public final void afterTextChanged(android.text.Editable editable) {
		switch (index) {
			case 0:
				return;
			case 1:
				return;
			default:
				// Keeps up to 8 digits and inserts '/' after the 2nd and 4th; the flag blocks re-entry from replace().
				RegisterActivity registerActivity = (RegisterActivity) owner;
				if (registerActivity.locationChecked || editable == null) {
					return;
				}
				// The flag must be set before replace(), because replace() calls this watcher
				// again.
				registerActivity.locationChecked = true;
				String digits = editable.toString().replaceAll("\\D+", "");
				if (digits.length() > 8) {
					digits = digits.substring(0, 8);
				}
				// Example: typing 12345678 gives 12/34/5678, and 123 gives 12/3.
				StringBuilder formatted = new StringBuilder();
				for (int i = 0; i < digits.length(); i++) {
					if (i == 2 || i == 4) {
						formatted.append('/');
					}
					formatted.append(digits.charAt(i));
				}
				String value = formatted.toString();
				// Replacing only on a change avoids a needless edit, and the watcher calls it
				// would trigger, when the text is already formatted.
				if (!value.equals(editable.toString())) {
					editable.replace(0, editable.length(), value);
				}
				// Resetting the flag after the replace lets the next user edit be formatted again.
				registerActivity.locationChecked = false;
		}
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		switch (index) {
			case 0:
				((AddMoneyActivity) owner).idempotencyKey = "";
				return;
			case 1:
				((LoginActivity) owner).updateCountryDisplay();
				return;
			default:
				return;
		}
	}
}
