/*
 * Singleton codec that registers a FieldOwner binding chain when the class initializes, and whose
 * encode never returns normally.
 */
package app.core;

import app.analysis.StringUtils;

public final class ChainRegistryFive implements rpc.Codec {
    public static final ChainRegistryFive INSTANCE = new ChainRegistryFive();

    static {
        // Three nested binds around IntArgDescriptor(1), chained with 2 and 3 from the inside out.
        StringUtils.register(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class, new IntArgDescriptor(1)), 2)), 3)));
    }

    @Override
    public final void encode(Object item, Object context) {
        // A null item ends in NullPointerException, any other item in ClassCastException.
        if (item == null) {
            rpc.CodecContext writer = (rpc.CodecContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
