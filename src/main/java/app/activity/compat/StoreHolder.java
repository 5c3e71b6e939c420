/*
 * Mutable holder with one public field for a store instance.
 */
package app.activity.compat;

import androidx.lifecycle.y0_2;

public final class StoreHolder {
    public y0_2 store;
}
