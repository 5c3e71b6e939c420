/*
 * Encoder whose behaviour is chosen by type. Type 0 writes a Map.Entry as key and value fields,
 * and any other type rejects every value.
 */
package app.core;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements d7.d_2 {
    public final int type;

    public MapEntryEncoder(int i) {
        this.type = i;
    }

    @Override
    public final void a(Object obj, Object obj2) throws IOException {
        // Type 0 casts the value to Map.Entry and writes the key before the value under the
        // EncodedEntryKeys names. Any other type throws d7.b_2 with the value's canonical class
        // name, which shows as "null" when the class has none.
        switch (this.type) {
            case 0:
                Map.Entry entry = (Map.Entry) obj;
                d7.e_2 encoderContext = (d7.e_2) obj2;
                encoderContext.e(EncodedEntryKeys.KEY, entry.getKey());
                encoderContext.e(EncodedEntryKeys.VALUE, entry.getValue());
                break;
            default:
                d7.e_2 encoderContext2 = (d7.e_2) obj2;
                throw new d7.b_2("Couldn't find encoder for type ".concat(String.valueOf(obj.getClass().getCanonicalName())));
        }
    }
}
