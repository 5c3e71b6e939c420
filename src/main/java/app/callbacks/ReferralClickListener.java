/*
 * Routes taps on the referral screen by mode: toggling the rewards rules panel, closing the
 * screen, copying the referral code to the clipboard, sharing it through the system chooser,
 * submitting a typed code in the background, and loading more entries. The activity's isDisabled
 * and isFetching flags gate the submit so it cannot start twice.
 */
package app.callbacks;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.core.DialogUi;

import com.solriro.app.R;
import com.solriro.app.ReferralActivity;

public final class ReferralClickListener
implements View.OnClickListener {
    public final int mode;
    public final ReferralActivity activity;

    public ReferralClickListener(ReferralActivity referralActivity, int n) {
        this.mode = n;
        this.activity = referralActivity;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        ReferralActivity referralActivity = this.activity;
        // Visibility starts as GONE. Case 0 switches it to VISIBLE when the panel opens.
        int n2 = View.GONE;
        switch (n) {
            case 0: {
                // historyLoaded holds the open or closed state of the rules panel, and the arrow
                // in the title points up when open and down when closed.
                referralActivity.historyLoaded = !referralActivity.historyLoaded;
                if (referralActivity.historyLoaded) {
                    n2 = View.VISIBLE;
                }
                referralActivity.rulesContainer.setVisibility(n2);
                referralActivity.rulesTitleText.setText(referralActivity.historyLoaded ? "How rewards work  \u25b4" : "How rewards work  \u25be");
                break;
            }
            case 1: {
                referralActivity.finish();
                break;
            }
            case 2: {
                // With no code to copy, the tap is ignored.
                if (referralActivity.pendingCode.isEmpty()) break;
                // getSystemService may return null, which is reported as a copy failure instead of
                // crashing.
                ClipboardManager clipboardManager = (ClipboardManager)referralActivity.getSystemService("clipboard");
                if (clipboardManager == null) {
                    DialogUi.showErrorDialog(referralActivity, "Referral code could not be copied.");
                    break;
                }
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Brightleaf referral code", referralActivity.pendingCode));
                referralActivity.showStatus(referralActivity.getColor(R.color.zpay_green), "Referral code copied.");
                break;
            }
            case 3: {
                // Sharing needs the note text; if the note is empty, the tap is ignored even when
                // a code exists.
                if (referralActivity.pendingNote.isEmpty()) break;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.SUBJECT", "Brightleaf Money Refer & Earn");
                intent.putExtra("android.intent.extra.TEXT", "Join Brightleaf Money with my referral code " + referralActivity.pendingCode + ".\n" + referralActivity.pendingNote);
                referralActivity.startActivity(Intent.createChooser(intent, "Share referral link"));
                break;
            }
            case 4: {
                if (referralActivity.isDisabled || referralActivity.isFetching) break;
                // A null Editable is read as an empty string, which then fails the length check.
                String code = ReferralActivity.normalizeCode(referralActivity.codeInput.getText() == null ? "" : referralActivity.codeInput.getText().toString());
                // Bounds are inclusive after normalizing: a 7-character code is rejected, 8 or 20
                // characters pass, and 21 is rejected.
                if (code.length() < 8 || code.length() > 20) {
                    DialogUi.showErrorDialog(referralActivity, "Enter a valid referral code.");
                    break;
                }
                String string2 = referralActivity.sessionPrefs.phoneKey();
                // An empty phone key stops the submit before any request is made.
                if (string2.isEmpty()) {
                    DialogUi.showErrorDialog(referralActivity, "This phone could not be verified. Please try again.");
                    break;
                }
                // Hides the soft keyboard from the focused view's window and clears focus before
                // the progress dialog appears.
                View currentFocus = referralActivity.getCurrentFocus();
                if (currentFocus != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager)referralActivity.getSystemService("input_method");
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
                    }
                    currentFocus.clearFocus();
                }
                // isDisabled is set and the button disabled before the task is queued, so a second
                // tap hits the guard above and returns.
                referralActivity.isDisabled = true;
                referralActivity.claimButton.setEnabled(false);
                referralActivity.loadingDialog = DialogUi.showProgressDialog(referralActivity, "Applying referral code...");
                // The worker task receives the normalized code and the phone key, with mode 1.
                referralActivity.executor.execute(new TaskRunnable(referralActivity, code, string2, 1));
                break;
            }
            default: {
                referralActivity.loadMore(true);
            }
        }
    }
}
