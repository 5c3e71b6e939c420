/*
 * Pairs a KeyMaterial with an Integer taken from a builder. Hashing uses only these two values.
 */
package app.core;

import java.util.Arrays;

/**
 * An immutable pair of values.
 */
public final class TypedPair {
    public final KeyMaterial first;

    public final Integer second;

    /**
     * Casts the builder's U and V fields to KeyMaterial and Integer, so a value of another type
     * throws ClassCastException here.
     */
    public TypedPair(androidx.biometric.e_2 builder) {
        this.first = (KeyMaterial) builder.U;
        this.second = (Integer) builder.V;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (obj == this) return true;
        if (!(obj instanceof TypedPair)) return false;
        TypedPair other = (TypedPair) obj;
        // The result comes from u4.t_2.i applied to first, to second and to two pairs of nulls.
        return u4.t_2.i(first, other.first)
                && u4.t_2.i(second, other.second)
                && u4.t_2.i(null, null)
                && u4.t_2.i(null, null);
    }

    @Override
    public final int hashCode() {
        // Hashes four slots, but the last two are always null, so the result depends only on first
        // and second.
        return Arrays.hashCode(new Object[]{first, second, null, null});
    }
}
