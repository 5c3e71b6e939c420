/*
 * Turns a buffer's bytes into an ImageFrame: X is scaled by 1000 into a long, U and V are packed
 * into a t4_2, and W is remapped through a fixed table.
 */
package app.core;

import imaging.ImageFrame;
import java.nio.ByteBuffer;

public abstract class InputImageFactory {
    public static ImageFrame fromBuffer(ByteBuffer byteBuffer, com.google.android.gms.internal.mlkit_vision_text_bundled_common.w8_2 w8) {
        // Returns the entire backing array, ignoring position and limit; it throws when the buffer
        // has no accessible array.
        byte[] bytes = byteBuffer.array();
        int kind = w8.W;
        // Source kinds 1, 2 and 3 map to 4, 3 and 2; anything else maps to 1.
        int mappedKind = 1;
        if (kind != 1) {
            if (kind != 2) {
                if (kind == 3) {
                    mappedKind = 2;
                }
            } else {
                mappedKind = 3;
            }
        } else {
            mappedKind = 4;
        }
        return new ImageFrame(bytes, 1000L * w8.X, new com.google.android.gms.internal.mlkit_vision_text_bundled_common.t4_2(w8.U, w8.V), mappedKind);
    }
}
