/*
 * Maps the IME Done key on the MFS form fields to the step for each field: receiver check, amount
 * check, reference sync, or PIN check for any other actionType. Other IME actions return false so
 * the system handles them.
 */
package app.callbacks;

import com.solriro.app.MfsActivity;

public final class MfsEditorActionListener implements android.widget.TextView.OnEditorActionListener {
	public final int actionType;
	public final MfsActivity activity;

	public MfsEditorActionListener(MfsActivity activity, int actionType) {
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
				activity.validateReceiver();
				return true;
			}
			case 1: {
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				activity.validateAmount();
				return true;
			}
			case 2: {
				if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
					return false;
				}
				// The reference field ends input: the text is stored, the keyboard hidden, focus
				// dropped and the form scrolled back to the top.
				activity.syncReferenceFromInput();
				activity.hideKeyboard();
				textView.clearFocus();
				activity.scrollToTop();
				return true;
			}
		}
		if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
			return false;
		}
		activity.validatePin();
		return true;
	}
}
