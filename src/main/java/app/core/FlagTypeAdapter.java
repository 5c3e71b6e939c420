package app.core;

import app.analysis.StringUtils;
import rpc.Codec;
import rpc.CodecContext;

public final class FlagTypeAdapter implements Codec {
    public static final FlagTypeAdapter INSTANCE = new FlagTypeAdapter();

    static {
        // Runs once at class load. Only index 1, with no withIndex wrapping.
        StringUtils.finish(StringUtils.annotate(EncodedField.class, new IntArgDescriptor(1)));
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
