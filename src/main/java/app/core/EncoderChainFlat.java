package app.core;

import app.core.n0_2;
import app.core.q0_2;

/**
 * Shared singleton with a single-level descriptor whose argument is 1.
 */
public final class EncoderChainFlat implements d7.d_2 {
    public static final EncoderChainFlat INSTANCE = new EncoderChainFlat();

    // The descriptor is built for its side effects; the result is not kept.
    static {
        a0.v_2.v(a0.v_2.n(q0_2.class, new n0_2(1)));
    }

    @Override
    public void a(Object value, Object ctx) {
        if (value == null) {
            d7.e_2 context = (d7.e_2) ctx;
            throw new NullPointerException();
        }
        throw new ClassCastException();
    }
}
