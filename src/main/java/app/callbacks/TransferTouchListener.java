/*
 * Handles touches on the transfer screen. Mode 0 swallows touches only while currentStep is 4 and
 * lets them through otherwise. The other mode drives a hold-to-confirm button: a press arms a
 * confirmation task posted 2300 ms later and posts a second task at once, and a release or cancel
 * removes both.
 */
package app.callbacks;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.solriro.app.TransferActivity;

public final class TransferTouchListener
implements View.OnTouchListener {
    public final int mode;
    public final TransferActivity activity;

    public TransferTouchListener(TransferActivity transferActivity, int n) {
        this.mode = n;
        this.activity = transferActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // true means the touch is consumed. The hold branch never sets it to false, so it consumes
        // every event, including ACTION_MOVE and presses while submitting.
        boolean bl = true;
        int n = this.mode;
        TransferActivity transferActivity = this.activity;
        switch (n) {
            case 0: {
                if (transferActivity.currentStep == 4) break;
                bl = false;
                break;
            }
            default: {
                TransferTask holdConfirmTask = transferActivity.pendingResetTask;
                TransferTask bannerRotator = transferActivity.delayedCheckTask;
                Handler handler = transferActivity.mainHandler;
                if (transferActivity.submitting) {
                    break;
                }
                // ACTION_UP and ACTION_CANCEL both reset the hold.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    transferActivity.receiptShown = false;
                    transferActivity.lastTapTime = System.currentTimeMillis();
                    HoldToConfirmView2 holdButton = transferActivity.holdButton;
                    holdButton.animating = true;
                    holdButton.invalidate();
                    HoldToConfirmView2 progressButton = transferActivity.holdButton;
                    // Clamping 0 into the range 0..100 always yields 0, which restarts the
                    // progress.
                    progressButton.progress = Math.max(0, Math.min(100, 0));
                    progressButton.invalidate();
                    transferActivity.holdButton.setLabel("Keep holding...");
                    // Removing before posting keeps only one pending copy of the task if a new
                    // press arrives before the old one was cleared.
                    handler.removeCallbacks(bannerRotator);
                    handler.post(bannerRotator);
                    handler.postDelayed(holdConfirmTask, 2300L);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    // performClick keeps click accessibility events firing for a view whose
                    // touches are handled here.
                    view.performClick();
                    // A release before the 2300 ms delay removes the pending confirm task, so it
                    // does not run.
                    handler.removeCallbacks(holdConfirmTask);
                    handler.removeCallbacks(bannerRotator);
                    transferActivity.lastTapTime = 0L;
                    // receiptShown was cleared on ACTION_DOWN; if it is set again by release time,
                    // the button is left as it is instead of being reset.
                    if (transferActivity.receiptShown) break;
                    HoldToConfirmView2 holdButton = transferActivity.holdButton;
                    holdButton.progress = 0;
                    holdButton.animating = false;
                    holdButton.label = "Tap and hold to confirm transfer";
                    holdButton.invalidate();
                }
            }
        }
        return bl;
    }
}
