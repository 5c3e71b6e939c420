/*
 * Registers a chain of MessageType bindings when the class loads and exposes one shared Codec
 * instance. The chain starts from IntArgDescriptor(1), and each bind is wrapped with withIndex
 * from 2 up to 7.
 */
package app.core;

import app.analysis.StringUtils;
import rpc.Codec;
import rpc.CodecContext;

public final class ConverterRegistryA implements Codec {
   public static final ConverterRegistryA INSTANCE = new ConverterRegistryA();

   static {
      StringUtils.register(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, new IntArgDescriptor(1)), 2)), 3)), 4)), 5)), 6)), 7)));
   }

   @Override
   public final void encode(Object value, Object context) {
      // encode returns only by throwing: a null value reaches throw null, which raises
      // NullPointerException, and any other value raises ClassCastException.
      if (value == null) {
         CodecContext codecContext = (CodecContext)context;
         throw null;
      } else {
         throw new ClassCastException();
      }
   }
}
