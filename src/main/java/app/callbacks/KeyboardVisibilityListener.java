/*
 * Runs on each global layout of the tree and guesses whether the soft keyboard is open. It hides
 * the activity's hideOnKeyboardView while the keyboard is open and shows it otherwise.
 */
package app.callbacks;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.solriro.app.TopUpActivity;

/**
 * Hides a view while the soft keyboard is open.
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TopUpActivity activity;
    public final View rootView;

    public KeyboardVisibilityListener(TopUpActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        int h = rootView.getRootView().getHeight();
        // The keyboard counts as open when the visible frame is shorter than the root view's
        // height by more than dp(180).
        boolean kb = h - rect.height() > activity.dp(180);
        // The view may still be null here; visibility is changed only when it differs from the
        // target.
        if (activity.hideOnKeyboardView != null && activity.hideOnKeyboardView.getVisibility() != (kb ? View.GONE : View.VISIBLE)) {
            activity.hideOnKeyboardView.setVisibility(kb ? View.GONE : View.VISIBLE);
        }
    }
}
