/*
 * Message type whose c2_2 description names FavoriteItem.class. It has one shared default
 * instance, registered with e1_2.h when the class loads.
 */
package app.proto;

import app.protobuf.MessageBuilder;

import com.google.android.gms.internal.mlkit_vision_barcode_bundled.b2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.c2_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.e1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.k1_2;
import com.google.android.gms.internal.mlkit_vision_barcode_bundled.v1_2;

/**
 * items and itemsView start as the same b2_2.W object. m switches on method minus one: 3 builds
 * the c2_2 with an array naming FavoriteItem.class twice, 4 gives a new FavoriteList, 5 a
 * MessageBuilder and 6 the default.
 */
public final class FavoriteList extends e1_2 implements v1_2 {  private static final FavoriteList defaultInstance = new FavoriteList();    private k1_2 items = b2_2.W;    private k1_2 itemsView = items;   @Override public final Object m(int method, e1_2 argument) { switch (method - 1) {         case 0: return (byte) 1;          case 1:             break;         case 2:         return new c2_2(defaultInstance, "", new Object[] { "", FavoriteItem.class, "", FavoriteItem.class });           case 3:         return new FavoriteList();          case 4:         return new MessageBuilder(defaultInstance);          case 5:         return defaultInstance;     }     return null; }  static {         e1_2.h(FavoriteList.class, defaultInstance);     }    }
