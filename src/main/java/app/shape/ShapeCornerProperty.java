/*
 * Reads and writes one entry of the i target's u0 float array, chosen by cornerIndex. Reads give 0
 * when the array is null, and writes are skipped then. A changed value also updates the
 * MaterialButton behind the w0 listener and invalidates the drawable.
 */
package app.shape;

import com.google.android.material.button.MaterialButton;

import app.core.nb;
import app.shape.i;
import app.shape.x_2;

public final class ShapeCornerProperty extends nb {
    // Index of the corner value this property reads and writes
    public final int cornerIndex;

    public ShapeCornerProperty(final int cornerIndex) {
        this.cornerIndex = cornerIndex;
    }

    @Override
    public final float a(final x_2 target) {
        final float[] corners = ((i) target).u0;
        if (corners != null) {
            // cornerIndex must be below u0's length or this throws ArrayIndexOutOfBoundsException.
            return corners[this.cornerIndex];
        }
        return 0.0f;
    }

    @Override
    public final void b(final x_2 obj, final float value) {
        final i drawable = (i) obj;
        float[] corners;
        if ((corners = drawable.u0) != null) {
            final int index = this.cornerIndex;
            // An equal value skips the store, the button update and the invalidation.
            if (corners[index] != value) {
                corners[index] = value;
                final t8.d_2 listener = drawable.w0;
                if (listener != null) {
                    final float size = drawable.h();
                    final MaterialButton button = (MaterialButton) listener.U;
                    // The result is truncated: h() of 100 gives 11, and h() of 50 gives 5.5,
                    // stored as 5.
                    final int scaled = (int) (size * 0.11f);
                    // The button is recomputed and redrawn only when its stored t0 value actually
                    // changes.
                    if (button.t0 != scaled) {
                        button.t0 = scaled;
                        button.j();
                        button.invalidate();
                    }
                }
                // The drawable is invalidated even when no listener is attached.
                drawable.invalidateSelf();
            }
        }
    }
}
