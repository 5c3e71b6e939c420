/*
 * Exposes an InternalMap as an indexed list whose elements depend on kind. Index access reads
 * straight from the map's arrays, with no bounds checking beyond the arrays' own.
 */
package app.core;

public final class IndexedListView extends AbstractIndexedList {
    public final InternalMap map;
    public final int kind;

    public IndexedListView(InternalMap internalMap, int i) {
        super(internalMap);
        this.kind = i;
        this.map = internalMap;
    }

    @Override
    public final Object get(int i) {
        int i2 = this.kind;
        InternalMap internalMap = this.map;
        // Kind 0 returns the key at index i, and kind 1 returns a ListElementView for that map and
        // index. Any other kind returns the value at index i.
        switch (i2) {
            case 0:
                Object obj = InternalMap.RESET;
                return internalMap.keysArray()[i];
            case 1:
                return new ListElementView(internalMap, i);
            default:
                Object obj2 = InternalMap.RESET;
                return internalMap.valuesArray()[i];
        }
    }

}
