package focus;

import android.view.View;

import app.scheduling.ActionRunnable;

/**
 * Kind 2 serves ForgotActivity and kind 3 LoginActivity: a field that gains focus is scrolled into
 * view with its continue button once the keyboard has had time to appear.
 */
public final class FocusChangeListener implements View.OnFocusChangeListener {
    public final int kind;
    public final Object screen;

    public FocusChangeListener(int kind, Object screen) {
        this.kind = kind;
        this.screen = screen;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            view.postDelayed(new ActionRunnable(kind == 2 ? 24 : 29, screen, view), 250L);
        }
    }
}
