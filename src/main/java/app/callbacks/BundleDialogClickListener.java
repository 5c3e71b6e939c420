/*
 * Handles button taps in BundleActivity dialogs. Action 0 does a full reset back to the operator
 * picker, clearing the pending PIN, validation, submission and preview state and stopping hold
 * callbacks. Every other action is a plain dismiss that is ignored while submitting is true.
 */
package app.callbacks;

import android.app.Dialog;
import android.view.View;

import com.solriro.app.BundleActivity;

public final class BundleDialogClickListener implements View.OnClickListener {
    public final int action;
    public final BundleActivity bundleScreen;
    public final Dialog dialog;

    public BundleDialogClickListener(BundleActivity c, Dialog dialog, int action) { this.action = action; this.bundleScreen = c; this.dialog = dialog; }

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 1: {
                if (!bundleScreen.submitting) {
                    this.dialog.dismiss();
                    break;
                }
                break;
            }
            case 0: {
                this.dialog.dismiss();
                bundleScreen.pendingPinPrompt = false;
                bundleScreen.validating = false;
                bundleScreen.submitting = false;
                bundleScreen.previewNumber = "";
                bundleScreen.slideBackward = false;
                // Hold callbacks are cancelled before holdButton is cleared, and both happen
                // before the picker is shown.
                bundleScreen.cancelHoldCallbacks();
                bundleScreen.holdButton = null;
                bundleScreen.showOperatorPicker();
                break;
            }
            default: {
                if (!bundleScreen.submitting) {
                    this.dialog.dismiss();
                    break;
                }
                break;
            }
        }
    }
}
