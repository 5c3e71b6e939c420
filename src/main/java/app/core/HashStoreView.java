/*
 * Set view over an InternalMap that acts as the entry set when mode is 0 and as the key set for
 * any other mode. Each operation first asks the store for a backing java.util.Map and, when there
 * is one, forwards to its entrySet or keySet. Otherwise it works on the store's own table, keys,
 * values and next arrays, and removals update the store's size and modCount themselves.
 */
package app.core;

public final class HashStoreView extends java.util.AbstractSet {
    public final int mode;
    public final InternalMap backingStore;

    public HashStoreView(InternalMap backingStore, int mode) {
        this.mode = mode;
        this.backingStore = backingStore;
    }

    @Override
    public java.util.Iterator iterator() {
        // Without a delegate map, entry mode hands HashIterator the value 1 and key mode the value
        // 0.
        switch (mode) {
            case 0: { // entrySet
                InternalMap store = backingStore;
                java.util.Map delegate = store.backingMap();
                return delegate != null
                        ? delegate.entrySet().iterator()
                        : new HashIterator(store, 1);
            }
            default: { // keySet
                InternalMap store = backingStore;
                java.util.Map delegate = store.backingMap();
                return delegate != null
                        ? delegate.keySet().iterator()
                        : new HashIterator(store, 0);
            }
        }
    }

    @Override
    public boolean contains(Object o) {
        switch (mode) {
            case 0: {
                InternalMap store = backingStore;
                java.util.Map delegate = store.backingMap();
                if (delegate != null) {
                    return delegate.entrySet().contains(o);
                }
                // Anything that is not a Map.Entry cannot be in an entry set, so it is rejected
                // before any lookup.
                if (!(o instanceof java.util.Map.Entry)) return false;
                java.util.Map.Entry<?, ?> entry = (java.util.Map.Entry<?, ?>) o;
                int i = store.indexOf(entry.getKey());
                // Matches only when the key is present and the value at that index equals the
                // entry's value under ValueEquality, so a present key with a different value gives
                // false.
                return i != -1 && ValueEquality.equalValues(store.values()[i], entry.getValue());
            }
            default:
                return backingStore.containsKey(o);
        }
    }

    @Override
    public boolean remove(Object o) {
        switch (mode) {
            case 0: {
                InternalMap store = backingStore;
                java.util.Map delegate = store.backingMap();
                if (delegate != null) {
                    return delegate.entrySet().remove(o);
                }
                if (!(o instanceof java.util.Map.Entry)) return false;
                java.util.Map.Entry<?, ?> entry = (java.util.Map.Entry<?, ?>) o;
                if (store.isFull()) return false;
                int seed = store.hashSeed();
                java.lang.Object table =
                        store.table;
                java.util.Objects.requireNonNull(table);
                // removeMatching gets the key, value, seed and the store's arrays and returns an
                // index; -1 means nothing matched and the method reports false.
                int i = app.core.EntryRemover.removeMatching(
                        entry.getKey(), entry.getValue(), seed,
                        table, store.keys(), store.next(), store.values());
                if (i == -1) return false;
                store.removeAt(i, seed);
                store.size--;
                // Each successful direct removal lowers size by one and adds 32 to modCount after
                // removeAt; the key-mode branch repeats these steps.
                store.modCount += 32;
                return true;
            }
            default: {
                InternalMap store = backingStore;
                java.util.Map delegate = store.backingMap();
                if (delegate != null) {
                    return delegate.keySet().remove(o);
                }
                // Key mode looks up the index first so it can pass the current value to
                // removeMatching; a missing key or a full store gives false.
                int i = store.indexOf(o);
                if (i == -1 || store.isFull()) return false;
                int seed = store.hashSeed();
                java.lang.Object table =
                        store.table;
                java.util.Objects.requireNonNull(table);
                i = app.core.EntryRemover.removeMatching(
                        o, store.values()[i], seed,
                        table, store.keys(), store.next(), store.values());
                if (i == -1) return false;
                store.removeAt(i, seed);
                store.size--;
                store.modCount += 32;
                return true;
            }
        }
    }

    @Override
    public int size() {
        switch (mode) {
            // Both modes report and clear the whole store, since a map has one key per entry.
            case 0: return backingStore.size();
            default: return backingStore.size();
        }
    }

    @Override
    public void clear() {
        switch (mode) {
            case 0: backingStore.clear(); return;
            default: backingStore.clear(); return;
        }
    }
}
