package app.core;

import app.analysis.StringUtils;

public final class BasicTagEncoder implements d7.d_2 {
    public static final BasicTagEncoder INSTANCE = new BasicTagEncoder();

    static {
        // Registers two nested TaggedValue nodes around IntArgDescriptor(1), the inner one tagged
        // 2. Runs only once, at class load.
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
