package app.core;

import app.analysis.StringUtils;
import rpc.Codec;
import rpc.CodecContext;

public final class OrderTypeAdapter implements Codec {
    public static final OrderTypeAdapter INSTANCE = new OrderTypeAdapter();

    static {
        // Runs once at class load. The chain holds indices 1 to 4, innermost first.
        StringUtils.finish(StringUtils.annotate(EncodedField.class, StringUtils.withIndex(StringUtils.annotate(EncodedField.class, StringUtils.withIndex(StringUtils.annotate(EncodedField.class, StringUtils.withIndex(StringUtils.annotate(EncodedField.class, new IntArgDescriptor(1)), 2)), 3)), 4)));
    }

    // Never encodes: a null value fails with a NullPointerException, any other value with a ClassCastException.
    @Override
    public final void encode(Object instance, Object contextHandle) {
        if (instance == null) {
            // With a null value, a non-null handle of another type makes this cast throw a
            // ClassCastException instead of the NullPointerException.
            CodecContext ctx = (CodecContext) contextHandle;
            throw null;
        }
        throw new ClassCastException();
    }
}
