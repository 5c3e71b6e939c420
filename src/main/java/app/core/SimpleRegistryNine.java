/*
 * Singleton codec whose class initializer registers one FieldOwner binding around
 * IntArgDescriptor(1), with no chain levels.
 */
package app.core;

import app.analysis.StringUtils;

public final class SimpleRegistryNine implements rpc.Codec {
    public static final SimpleRegistryNine INSTANCE = new SimpleRegistryNine();

    static {
        StringUtils.register(StringUtils.bind(FieldOwner.class, new IntArgDescriptor(1)));
    }

    @Override
    public final void encode(Object item, Object context) {
        // encode always throws: NullPointerException for a null item, ClassCastException
        // otherwise.
        if (item == null) {
            rpc.CodecContext writer = (rpc.CodecContext) context;
            throw null;
        }
        throw new ClassCastException();
    }
}
