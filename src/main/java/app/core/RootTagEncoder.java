package app.core;

import app.analysis.StringUtils;

public final class RootTagEncoder implements d7.d_2 {
    public static final RootTagEncoder INSTANCE = new RootTagEncoder();

    static {
        // Registers a single untagged TaggedValue node around IntArgDescriptor(1), once, when the
        // class is first loaded.
        StringUtils.register(StringUtils.node(TaggedValue.class, new IntArgDescriptor(1)));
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
