package app.core;

import app.analysis.StringUtils;

public final class NestedTagEncoder implements d7.d_2 {
    public static final NestedTagEncoder INSTANCE = new NestedTagEncoder();

    static {
        // Registers four nested TaggedValue nodes over IntArgDescriptor(1), with tags 2, 3 and 4
        // applied moving outward. Runs once, at class load.
        StringUtils.register(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, StringUtils.withTag(StringUtils.node(TaggedValue.class, new IntArgDescriptor(1)), 2)), 3)), 4)));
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
