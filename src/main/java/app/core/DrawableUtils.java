/*
 * Helpers for composing, tinting and inspecting drawables and for editing state-set arrays. The
 * layering method stacks an overlay on a base drawable and sizes the overlay so it fits inside the
 * base. The other helpers are independent, and each returns its input or a new object.
 */
package app.core;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import java.util.Arrays;

public abstract class DrawableUtils {
    /**
     * If either drawable is null, the other is returned, and null comes back when both are. Width
     * and height each come from the explicit argument, or from the overlay's intrinsic size when
     * the argument is -1, or from the base's intrinsic size when the overlay's is also -1.
     */
    public static Drawable layerDrawables(Drawable drawable, Drawable drawable2, int i, int i2) {
        if (drawable == null) {
            return drawable2;
        }
        if (drawable2 == null) {
            return drawable;
        }
        int i3 = -1;
        if (i != -1) {
            i3 = i;
        } else {
            i3 = drawable2.getIntrinsicWidth();
            if (i3 == -1) {
                i3 = drawable.getIntrinsicWidth();
            }
        }
        if (i2 == -1) {
            i2 = drawable2.getIntrinsicHeight();
            if (i2 == -1) {
                i2 = drawable.getIntrinsicHeight();
            }
        }
        // When the overlay would exceed the base on either axis, it is shrunk to fit while keeping
        // its aspect ratio. With a 100x50 base and a 40x80 overlay, f is 0.5, which is below 2.0,
        // so the height becomes 50 and the width 25. With a 200x100 overlay, f is 2.0, so the
        // overlay becomes 100x50.
        if (i3 > drawable.getIntrinsicWidth() || i2 > drawable.getIntrinsicHeight()) {
            float f = (float) i3 / i2;
            if (f >= (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight()) {
                i3 = drawable.getIntrinsicWidth();
                i2 = (int) (i3 / f);
            } else {
                i2 = drawable.getIntrinsicHeight();
                i3 = (int) (f * i2);
            }
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{drawable, drawable2});
        layerDrawable.setLayerSize(1, i3, i2);
        // Centers the sized overlay on the base layer.
        layerDrawable.setLayerGravity(1, Gravity.CENTER);
        return layerDrawable;
    }

    /**
     * Returns null for a null drawable and the drawable unchanged when there is no tint list. The
     * mode is applied only together with a list.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList colorStateList, PorterDuff.Mode mode) {
        if (drawable == null) {
            return null;
        }
        if (colorStateList != null) {
            // mutate() keeps the tint from spreading to other drawables that share this drawable's
            // constant state.
            drawable = drawable.mutate();
            drawable.setTintList(colorStateList);
            if (mode != null) {
                drawable.setTintMode(mode);
            }
        }
        return drawable;
    }

    /**
     * The first entry that is either state_checked or 0 decides the result. If it is
     * state_checked, the same array is returned. If it is 0, a clone gets state_checked in that
     * slot, so {a,0,0} becomes {a,checked,0}. If neither is found, state_checked is appended, so
     * {a} becomes {a,checked}.
     */
    public static int[] addCheckedState(int[] iArr) {
        int i = 0;
        while (true) {
            if (i >= iArr.length) {
                int[] copyOf = Arrays.copyOf(iArr, iArr.length + 1);
                copyOf[iArr.length] = android.R.attr.state_checked;
                return copyOf;
            }
            int i2 = iArr[i];
            if (i2 == android.R.attr.state_checked) {
                break;
            } else if (i2 == 0) {
                int[] iArr2 = (int[]) iArr.clone();
                iArr2[i] = android.R.attr.state_checked;
                return iArr2;
            } else {
                i++;
            }
        }
        return iArr;
    }

    /**
     * A ColorDrawable yields a single-colour list, and on API 29 and above a
     * ColorStateListDrawable yields its own list. Every other drawable gives null.
     */
    public static ColorStateList extractColorStateList(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        if (Build.VERSION.SDK_INT >= 29 && (drawable instanceof ColorStateListDrawable)) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }
}
