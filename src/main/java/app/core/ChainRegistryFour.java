/*
 * Singleton codec that registers a FieldOwner binding chain when the class initializes, and whose
 * encode never returns normally.
 */
package app.core;

import app.analysis.StringUtils;

public final class ChainRegistryFour implements rpc.Codec {
    public static final ChainRegistryFour INSTANCE = new ChainRegistryFour();

    static {
        // Five nested binds around IntArgDescriptor(1), chained with 2, 3, 4 and 5 from the inside
        // out.
        StringUtils.register(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class,
                StringUtils.chain(StringUtils.bind(FieldOwner.class, new IntArgDescriptor(1)), 2)), 3)), 4)), 5)));
    }

    @Override
    public final void encode(Object item, Object context) {
        // A null item ends in NullPointerException once the context is cast, so a context of
        // another type fails with ClassCastException first; any other item throws
        // ClassCastException.
        if (item == null) {
            rpc.CodecContext writer = (rpc.CodecContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
