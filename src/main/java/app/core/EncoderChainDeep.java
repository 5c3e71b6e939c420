/*
 * Exposes one shared d7.d_2 instance; class loading nests a0.v_2.n and a0.v_2.f calls six deep
 * over q0_2.class, from new n0_2(1) through index 6, and passes the result to a0.v_2.v. Method a
 * throws NullPointerException for null values and ClassCastException otherwise.
 */
package app.core;

import app.core.n0_2;
import app.core.q0_2;

public final class EncoderChainDeep implements d7.d_2 {
    public static final EncoderChainDeep INSTANCE = new EncoderChainDeep();

    // The descriptor chain is built for its side effects; the result is not kept.
    static {
        a0.v_2.v(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class,
                a0.v_2.f(a0.v_2.n(q0_2.class, new n0_2(1)), 2)), 3)), 4)), 5)), 6)));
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
