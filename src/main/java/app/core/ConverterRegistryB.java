/*
 * Registers a three-level chain of MessageType bindings when the class loads, starting from
 * IntArgDescriptor(1) and wrapped with withIndex 2 and 3. It exposes one shared Codec instance
 * whose encode throws on every input.
 */
package app.core;

import app.analysis.StringUtils;
import rpc.Codec;
import rpc.CodecContext;

public final class ConverterRegistryB implements Codec {
   public static final ConverterRegistryB INSTANCE = new ConverterRegistryB();

   static {
      StringUtils.register(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, StringUtils.withIndex(StringUtils.bind(MessageType.class, new IntArgDescriptor(1)), 2)), 3)));
   }

   @Override
   public final void encode(Object value, Object context) {
      if (value == null) {
         CodecContext codecContext = (CodecContext)context;
         throw null;
      } else {
         throw new ClassCastException();
      }
   }
}
