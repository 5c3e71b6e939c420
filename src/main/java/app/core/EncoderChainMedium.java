package app.core;

import app.core.n0_2;
import app.core.q0_2;

/**
 * Shared singleton. Its static descriptor chain nests four levels, with arguments 1 through 4.
 */
public final class EncoderChainMedium implements d7.d_2 {
    public static final EncoderChainMedium INSTANCE = new EncoderChainMedium();

    // The descriptor chain is built for its side effects; the result is not kept.
    static {
        a0.v_2.v(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class, new n0_2(1)), 2)), 3)), 4)));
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
