/*
 * Maps the IME Done key on transfer fields to the next step: PIN submit, recipient validation,
 * memo read, or amount validation for any other actionType. Other keys return false so default
 * handling applies.
 */
package app.callbacks;

import com.solriro.app.TransferActivity;

public final class TransferEditorActionListener implements android.widget.TextView.OnEditorActionListener {
	public final int actionType;
	public final TransferActivity activity;

	public TransferEditorActionListener(TransferActivity activity, int actionType) {
		this.actionType = actionType;
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(android.widget.TextView textView, int action, android.view.KeyEvent keyEvent) {
		switch (actionType) {
			case 0: {
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				activity.submitPin();
				return true;
			}
			case 1: {
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				activity.validateRecipient();
				return true;
			}
			case 2: {
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				// The memo field ends input: the memo is read, the keyboard hidden, focus cleared
				// and the form scrolled to the top.
				activity.readMemoInput();
				activity.hideKeyboard();
				textView.clearFocus();
				activity.scrollToTop();
				return true;
			}
		}
		if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		activity.validateAmountAndCheck();
		return true;
	}
}
