package app.core;

import app.analysis.StringUtils;

public final class ThreeLevelTagEncoder implements d7.d_2 {
    public static final ThreeLevelTagEncoder INSTANCE = new ThreeLevelTagEncoder();

    static {
        // Registers three TaggedValue nodes nested over IntArgDescriptor(1), with tag 2 on the
        // innermost and 3 on the middle. Runs once at load.
        StringUtils.register(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, new IntArgDescriptor(1)), 2)), 3)));
    }

    // No value can be encoded: null fails with a NullPointerException, anything else with a ClassCastException.
    @Override
    public final void a(Object value, Object sink) {
        if (value == null) {
            d7.e_2 context = (d7.e_2) sink;
            throw null;
        }
        throw new ClassCastException();
    }
}
