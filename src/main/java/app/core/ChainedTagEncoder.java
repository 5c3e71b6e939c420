package app.core;

import app.analysis.StringUtils;

public final class ChainedTagEncoder implements d7.d_2 {
    public static final ChainedTagEncoder INSTANCE = new ChainedTagEncoder();

    static {
        // Registers a three-deep TaggedValue chain around IntArgDescriptor(1), tagging 2 then 3
        // going outward. Runs once per class load.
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
