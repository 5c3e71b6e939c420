/*
 * Text watcher shared by two screens. Index 0 keeps the contact reply draft in sync and toggles
 * its send button; any other index clears the top-up preset selection when the user types their
 * own value. extra carries the send button or the list of chip cards, to match the index.
 */
package app.callbacks;

import com.solriro.app.base.ActivityHost;
import com.solriro.app.ContactUsActivity;
import com.solriro.app.TopUpActivity;

public final class FieldTextWatcher implements android.text.TextWatcher {
	public final int index;
	public final ActivityHost owner;
	public final Object extra;

	public FieldTextWatcher(ActivityHost owner, Object extra, int index) {
		this.index = index;
		this.owner = owner;
		this.extra = extra;
	}

	@Override
	public final void afterTextChanged(android.text.Editable editable) {
	}

	@Override
	public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
		switch (index) {
			case 0:
				String contactText = charSequence == null ? "" : charSequence.toString();
				((ContactUsActivity) owner).replyDraft = contactText;
				android.widget.ImageButton sendButton = (android.widget.ImageButton) extra;
				// Send is enabled when no reply is in flight and there is non-blank text or at
				// least one screenshot; a disabled button is dimmed to 45 percent opacity.
				boolean enabled = !((ContactUsActivity) owner).replyInFlight && ((contactText != null && !contactText.trim().isEmpty()) || !((ContactUsActivity) owner).replyScreenshots.isEmpty());
				sendButton.setEnabled(enabled);
				sendButton.setAlpha(enabled ? 1f : 0.45f);
				return;
			default:
				// Any non-empty text deselects the preset amount, code and offer and unhighlights
				// every chip; clearing the field leaves them as they are.
				if (charSequence.length() != 0) {
					((TopUpActivity) owner).selectedAmount = 0D;
					((TopUpActivity) owner).selectedCode = "";
					((TopUpActivity) owner).selectedOffer = null;
					for (android.widget.TextView card : (java.util.ArrayList<android.widget.TextView>) extra) {
						((TopUpActivity) owner).setChipSelected(card, false);
					}
				}
		}
	}
}
