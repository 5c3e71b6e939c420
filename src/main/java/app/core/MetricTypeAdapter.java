package app.core;

import app.analysis.StringUtils;
import rpc.Codec;
import rpc.CodecContext;

public final class MetricTypeAdapter implements Codec {
    public static final MetricTypeAdapter INSTANCE = new MetricTypeAdapter();

    static {
        // Runs once at class load. The chain holds indices 1 and 2, innermost first.
        StringUtils.finish(StringUtils.annotate(EncodedField.class, StringUtils.withIndex(StringUtils.annotate(EncodedField.class, new IntArgDescriptor(1)), 2)));
    }

    // Never encodes: a null value fails with a NullPointerException, any other value with a ClassCastException.
    @Override
    public final void encode(Object instance, Object contextHandle) {
        if (instance == null) {
            // With a null value, a wrongly typed handle throws a ClassCastException here instead.
            CodecContext ctx = (CodecContext) contextHandle;
            throw null;
        }
        throw new ClassCastException();
    }
}
