/*
 * Tracks each gesture in raw screen coordinates from down to up. It lets mostly vertical drags
 * pass to the parent, slides the view right by at most activity.dp(56) during a horizontal drag,
 * and animates it back over 120 ms on release or cancel. swiping carries state between events and
 * is cleared on down and after each finished swipe.
 */
package app.callbacks;

import com.solriro.app.ContactUsActivity;

/**
 * Horizontal swipe on an item view; a completed right swipe hands the item to the activity.
 */
public final class SwipeActionListener implements android.view.View.OnTouchListener {
    public final ContactUsActivity activity;
    public final org.json.JSONObject item;
    public float startX;
    public float startY;
    public boolean swiping;

    public SwipeActionListener(ContactUsActivity activity, org.json.JSONObject item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final boolean onTouch(android.view.View view, android.view.MotionEvent event) {
        // With no active ticket, every event is declined and any leftover offset is removed.
        if (!activity.isActiveTicket()) {
            view.setTranslationX(0);
            return false;
        }
        float keepTolerance = activity.dp(8);
        float threshold = activity.dp(38);
        switch (event.getActionMasked()) {
            case android.view.MotionEvent.ACTION_DOWN:
                startX = event.getRawX();
                startY = event.getRawY();
                swiping = false;
                // Down is not consumed, so the view's own click handling and the parent still see
                // the gesture.
                return false;
            case android.view.MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - startX;
                float dy = event.getRawY() - startY;
                // Before a swipe starts, a move past keepTolerance that is more vertical than
                // horizontal resets the offset and leaves the event to the parent.
                if (!swiping && Math.abs(dy) > keepTolerance && Math.abs(dy) > Math.abs(dx)) {
                    view.setTranslationX(0);
                    return false;
                }
                // A swipe needs dx past keepTolerance and above 1.6 times |dy|. For example, dx 40
                // with dy 20 passes since 20 × 1.6 = 32, but dy 30 gives 48 and fails.
                if (dx > keepTolerance && dx > Math.abs(dy) * 1.6f) {
                    swiping = true;
                    android.view.ViewParent parent = view.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                    view.setTranslationX(Math.min(dx, activity.dp(56)));
                    return true;
                }
                return swiping;
            case android.view.MotionEvent.ACTION_UP:
            case android.view.MotionEvent.ACTION_CANCEL:
                // Only an up, never a cancel, completes a swipe, and the offset, capped at
                // activity.dp(56), must be at or past activity.dp(38).
                boolean completed = event.getActionMasked() == android.view.MotionEvent.ACTION_UP
                        && swiping
                        && view.getTranslationX() >= threshold;
                view.animate().translationX(0).setDuration(120).start();
                if (swiping) {
                    android.view.ViewParent parent = view.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(false);
                    }
                    if (completed) {
                        activity.setReplyTarget(item);
                    }
                    swiping = false;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }
}
