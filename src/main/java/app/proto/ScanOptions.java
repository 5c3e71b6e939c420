/*
 * Message type with fixed field defaults and one shared default instance registered with e1_2.h.
 * It answers m with the same method numbers as the other message types here.
 */
package app.proto;

import app.protobuf.MessageBuilder;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.c2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.r0_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.u2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

/**
 * Each new instance starts with maxItems 1, threshold 0.75, enabled true, format r0_2.U and config
 * null. In m, 3 passes c2_2 an array of six entries, 4 gives a new ScanOptions and 6 the default.
 */
public final class ScanOptions extends e1_2 implements v1_2 {   private static final ScanOptions defaultInstance = new ScanOptions();    private u2_2 config;    private int bitField;    private int maxItems = 1;    private float threshold = 0.75F;    private boolean enabled = true;    private r0_2 format = r0_2.U;   @Override public final Object m(int method, e1_2 argument) { switch (method - 1) {         case 0: return (byte) 1;          case 1:             break;         case 2:         return new c2_2(defaultInstance, "",          new Object[] { "", "", "", "", "", "" });           case 3:         return new ScanOptions();          case 4:         return new MessageBuilder(defaultInstance);          case 5:         return defaultInstance;     }     return null; }  static {         e1_2.h(ScanOptions.class, defaultInstance);     }    }
