package banner;

import com.solriro.app.MfsActivity;

/**
 * Kind 25 is MfsActivity's hold-to-confirm progress tick (its delayedTask). The touch listener
 * posts it on ACTION_DOWN and removes it on release; it fills the hold view over the same 2300 ms
 * after which refreshTask (MfsActionTask 9) confirms, re-posting itself every 35 ms until full.
 */
public final class BannerRotator implements Runnable {
    public static final long HOLD_MILLIS = 2300L;

    public final int kind;
    public final Object target;

    public BannerRotator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        if (kind != 25) {
            return;
        }
        MfsActivity activity = (MfsActivity) target;
        // Ticks stop once the send or the confirm step has started (retrying is set by
        // MfsActionTask 9), when the hold was released (holdStartTime 0) or the view is gone.
        if (activity.holdConfirmView == null || activity.sending || activity.retrying || activity.holdStartTime <= 0L) {
            return;
        }
        long elapsed = Math.max(0L, System.currentTimeMillis() - activity.holdStartTime);
        // For example 1150 ms held gives 50.
        int progress = (int) Math.min(100L, (elapsed * 100L) / HOLD_MILLIS);
        activity.holdConfirmView.progress = Math.max(0, Math.min(100, progress));
        activity.holdConfirmView.invalidate();
        if (progress < 100) {
            activity.mainHandler.postDelayed(this, 35L);
        }
    }
}
