/*
 * Handles touches on MfsActivity's controls, with mode choosing the behaviour. Mode 0 consumes
 * touches only while the activity is on step 4 and lets them through otherwise. Any other mode
 * runs the hold-to-confirm gesture: pressing starts the progress and schedules the activity's two
 * tasks on its main handler, and releasing or cancelling removes both and resets the view unless a
 * retry was flagged. While sending is true, touches in that mode are consumed with no effect.
 */
package app.callbacks;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.solriro.app.MfsActivity;

import banner.BannerRotator;

public final class HoldToConfirmTouchListener implements View.OnTouchListener {
    public final int mode;
    public final MfsActivity activity;

    public HoldToConfirmTouchListener(MfsActivity mfsActivity, int i) {
        this.mode = i;
        this.activity = mfsActivity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        boolean z = true;
        int i = this.mode;
        MfsActivity mfsActivity = this.activity;
        switch (i) {
            case 0:
                if (mfsActivity.currentStep != 4) {
                    return false;
                }
                break;
            default:
                MfsActionTask refreshTask = mfsActivity.refreshTask;
                BannerRotator delayedTask = mfsActivity.delayedTask;
                Handler handler = mfsActivity.mainHandler;
                if (!mfsActivity.sending) {
                    // delayedTask is removed and then posted, so only one copy is queued, and
                    // refreshTask runs only after 2300 ms of holding.
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mfsActivity.retrying = false;
                        mfsActivity.holdStartTime = System.currentTimeMillis();
                        HoldToConfirmView2 holdView = mfsActivity.holdConfirmView;
                        holdView.animating = true;
                        holdView.invalidate();
                        HoldToConfirmView2 progressView = mfsActivity.holdConfirmView;
                        // Progress restarts at 0, clamped to the 0 to 100 range the view uses.
                        progressView.progress = Math.max(0, Math.min(100, 0));
                        progressView.invalidate();
                        mfsActivity.holdConfirmView.setLabel("Keep holding...");
                        handler.removeCallbacks(delayedTask);
                        handler.post(delayedTask);
                        handler.postDelayed(refreshTask, 2300);
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        // performClick is called on release so that click handling and
                        // accessibility events still fire for this view.
                        view.performClick();
                        handler.removeCallbacks(refreshTask);
                        handler.removeCallbacks(delayedTask);
                        mfsActivity.holdStartTime = 0;
                        // When retrying was set during the hold, the view keeps its progress and
                        // label. Otherwise it returns to idle, using the provider name from the
                        // view's evaluator cast to MfsActivity.
                        if (!mfsActivity.retrying) {
                            HoldToConfirmView2 holdView = mfsActivity.holdConfirmView;
                            holdView.progress = 0;
                            holdView.animating = false;
                            MfsActivity owner = (MfsActivity) holdView.evaluator;
                            holdView.label = "Tap and hold to confirm " + owner.providerName;
                            holdView.invalidate();
                        }
                    }
                }
                break;
        }
        // Every path that reaches this line returns true, so in the hold mode the event is
        // consumed even while sending.
        return z;
    }
}
