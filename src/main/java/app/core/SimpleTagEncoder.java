package app.core;

import app.analysis.StringUtils;

public final class SimpleTagEncoder implements d7.d_2 {
    public static final SimpleTagEncoder INSTANCE = new SimpleTagEncoder();

    static {
        // Runs once at class load and registers a two-node TaggedValue chain: IntArgDescriptor(1)
        // inside, tag 2 on the inner node.
        StringUtils.register(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, new IntArgDescriptor(1)), 2)));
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
