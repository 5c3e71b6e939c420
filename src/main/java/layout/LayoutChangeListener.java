package layout;

import android.view.View;

import com.solriro.app.MfsActivity;

/**
 * Kind 1 watches MfsActivity's body scroll view. When its height changes (the keyboard opens or
 * closes, or the first layout), the preview card is refitted to the new viewport on the next
 * loop, outside the layout pass that reported the change.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener, Runnable {
    public final int kind;
    public final Object target;

    public LayoutChangeListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (kind != 1) {
            return;
        }
        // Width-only changes and relayouts at the same height leave the card as it is.
        if (bottom - top != oldBottom - oldTop) {
            view.post(this);
        }
    }

    @Override
    public final void run() {
        if (kind == 1) {
            ((MfsActivity) target).fitPreviewHeight();
        }
    }
}
