package app.callbacks;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline for clipToOutline. Kind 2 is the circle used for profile photos; every other kind is a
 * rounded rectangle with a radius of kind dp.
 */
public final class RoundOutlineProvider extends ViewOutlineProvider {
    public final int kind;

    public RoundOutlineProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        if (kind == 2) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
            return;
        }
        float radius = kind * view.getResources().getDisplayMetrics().density;
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
    }
}
