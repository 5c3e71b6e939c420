/*
 * Answers Map queries for one pair kept in a shared array, reading the key at index 0 and the
 * value at index 1, while clear, put, putAll and remove all throw UnsupportedOperationException.
 * Every method switches on kind, and the branches mainly differ in which concrete entry-set,
 * key-set and value classes they construct and cast. Those views are built on first use and cached
 * in the transient fields, so repeated calls to entrySet, keySet and values hand back one object.
 * equals, hashCode and toString read through the entry-set view, and containsKey and getOrDefault
 * read through get.
 */
package app.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import locale.ElementListView;
import locale.EntrySetView;
import locale.KeySetView;

/**
 * Read-only map holding a single key/value pair; {@code kind} selects which view classes back it.
 */
public final class ImmutableSingletonMap implements Map, Serializable {
    /**
     * Set once in the constructor; 0 and 1 have dedicated view classes and any other value takes
     * the default branch.
     */
    public final int kind;
    /**
     * Laid out as [key, value]. The reference passed to the constructor is stored, not copied, and
     * the same array is handed to every view built from it. Because it is transient, default Java
     * serialization skips it.
     */
    public final transient Object[] entries;
    /**
     * Null until first requested, then reused. Each branch stores the same class it later casts
     * to, and kind is final, so a cast matches what this object cached for its kind.
     */
    public transient AbstractCollection entrySetView;
    public transient AbstractCollection keySetView;
    public transient AbstractCollection valuesView;

    /**
     * Nothing is validated here: a null stored key fails in get for any non-null lookup key, and a
     * null stored value fails only when the keys match.
     */
    public ImmutableSingletonMap(Object[] incomingEntries, int flag) {
        this.kind = flag;
        this.entries = incomingEntries;
    }

    /**
     * Every kind throws, so the map keeps exactly one pair, which matches size returning 1.
     */
    @Override
    public final void clear() {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Works because get returns null only for a missing key: a found value has passed a non-null
     * check. A null argument gives false without reading the array.
     */
    @Override
    public final boolean containsKey(Object obj) {
        switch (this.kind) {
            case 0:
                return get(obj) != null;
            case 1:
                return get(obj) != null;
            default:
                return get(obj) != null;
        }
    }

    @Override
    public final boolean containsValue(Object value) {
        switch (this.kind) {
            case 0: {
                // Uses the same cached values view that values() returns, built over the shared
                // array with selector 1. Whichever method runs first creates it.
                FavoriteContact coll = (FavoriteContact) this.valuesView;
                if (coll == null) {
                    coll = new FavoriteContact(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll.contains(value);
            }
            case 1: {
                collections.ElementList coll = (collections.ElementList) this.valuesView;
                if (coll == null) {
                    coll = new collections.ElementList(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll.contains(value);
            }
            default: {
                ElementListView coll = (ElementListView) this.valuesView;
                if (coll == null) {
                    coll = new ElementListView(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll.contains(value);
            }
        }
    }

    /**
     * Each new set receives both this map and the entries array; later calls return the cached
     * instance.
     */
    @Override
    public final Set entrySet() {
        switch (this.kind) {
            case 0: {
                ImmutableEntrySet set = (ImmutableEntrySet) this.entrySetView;
                if (set == null) {
                    set = new ImmutableEntrySet(this, this.entries);
                    this.entrySetView = set;
                }
                return set;
            }
            case 1: {
                collections.EntrySet set = (collections.EntrySet) this.entrySetView;
                if (set == null) {
                    set = new collections.EntrySet(this, this.entries);
                    this.entrySetView = set;
                }
                return set;
            }
            default: {
                EntrySetView set = (EntrySetView) this.entrySetView;
                if (set == null) {
                    set = new EntrySetView(this, this.entries);
                    this.entrySetView = set;
                }
                return set;
            }
        }
    }

    /**
     * Any Map whose entry set equals this one compares equal, regardless of its class, which
     * follows the Map contract. Null and non-map arguments give false.
     */
    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 0: {
                if (this == obj) {
                    return true;
                } else if (obj instanceof Map) {
                    Map map = (Map) obj;
                    return entrySet().equals(map.entrySet());
                } else {
                    return false;
                }
            }
            case 1: {
                if (this == obj) {
                    return true;
                } else if (obj instanceof Map) {
                    Map map = (Map) obj;
                    return entrySet().equals(map.entrySet());
                } else {
                    return false;
                }
            }
            default: {
                if (this == obj) {
                    return true;
                } else if (obj instanceof Map) {
                    Map map = (Map) obj;
                    return entrySet().equals(map.entrySet());
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Matches using the stored key's equals. E.g. with entries {"a", 5}, get("a") returns 5, while
     * get("b") and get(null) return null; a null argument never touches the array.
     */
    @Override
    public final Object get(Object key) {
        switch (this.kind) {
            case 0: {
                Object obj = null;
                if (key != null) {
                    Object[] objArray = this.entries;
                    Object storedKey = objArray[0];
                    // A null stored key throws NullPointerException here instead of being treated
                    // as absent.
                    Objects.requireNonNull(storedKey);
                    if (storedKey.equals(key)) {
                        obj = objArray[1];
                        Objects.requireNonNull(obj);
                    }
                }
                return obj != null ? obj : null;
            }
            case 1: {
                Object obj = null;
                if (key != null) {
                    Object[] objArray = this.entries;
                    Object storedKey = objArray[0];
                    // getClass() acts as the null check in this branch, throwing
                    // NullPointerException for a null key or value exactly as requireNonNull does
                    // in the other branches.
                    storedKey.getClass();
                    if (storedKey.equals(key)) {
                        obj = objArray[1];
                        obj.getClass();
                    }
                }
                return obj != null ? obj : null;
            }
            default: {
                Object obj = null;
                if (key != null) {
                    Object[] objArray = this.entries;
                    Object storedKey = objArray[0];
                    Objects.requireNonNull(storedKey);
                    if (storedKey.equals(key)) {
                        obj = objArray[1];
                        Objects.requireNonNull(obj);
                    }
                }
                return obj != null ? obj : null;
            }
        }
    }

    /**
     * get never returns null for a present key, so null here always means the key is absent or
     * null, and the default is returned in that case.
     */
    @Override
    public final Object getOrDefault(Object key, Object defaultValue) {
        switch (this.kind) {
            case 0: {
                Object value = get(key);
                return value != null ? value : defaultValue;
            }
            case 1: {
                Object value = get(key);
                return value != null ? value : defaultValue;
            }
            default: {
                Object value = get(key);
                return value != null ? value : defaultValue;
            }
        }
    }

    /**
     * Recomputed on every call from the entry-set view, which is created and cached first if
     * needed.
     */
    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 0: {
                ImmutableEntrySet set = (ImmutableEntrySet) this.entrySetView;
                if (set == null) {
                    set = new ImmutableEntrySet(this, this.entries);
                    this.entrySetView = set;
                }
                // Only kind 0 delegates to SetHashing; the other kinds add up the entry hashes
                // inline.
                return SetHashing.hashOf(set);
            }
            case 1: {
                collections.EntrySet set = (collections.EntrySet) this.entrySetView;
                if (set == null) {
                    set = new collections.EntrySet(this, this.entries);
                    this.entrySetView = set;
                }
                // Adds each entry's hashCode, counting a null entry as 0, which is the
                // Map.hashCode rule; with the single entry, the result equals that entry's hash.
                Iterator iter = set.iterator();
                int result = 0;
                while (iter.hasNext()) {
                    Object element = iter.next();
                    result += element != null ? element.hashCode() : 0;
                }
                return result;
            }
            default: {
                EntrySetView set = (EntrySetView) this.entrySetView;
                if (set == null) {
                    set = new EntrySetView(this, this.entries);
                    this.entrySetView = set;
                }
                Iterator iter = set.iterator();
                int result = 0;
                while (iter.hasNext()) {
                    Object element = iter.next();
                    result += element != null ? element.hashCode() : 0;
                }
                return result;
            }
        }
    }

    /**
     * Always false, because every kind holds exactly one pair.
     */
    @Override
    public final boolean isEmpty() {
        switch (this.kind) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                return false;
        }
    }

    /**
     * The key set wraps this map together with a separate collection over the same array, built
     * with selector 0. Only the outer set is cached, so the inner collection is reachable only
     * through it.
     */
    @Override
    public final Set keySet() {
        switch (this.kind) {
            case 0: {
                BundleOperator set = (BundleOperator) this.keySetView;
                if (set == null) {
                    // Created only when the set itself is missing, so it is built once per cached
                    // key set.
                    FavoriteContact keysCollection = new FavoriteContact(this.entries, 0);
                    set = new BundleOperator(this, keysCollection);
                    this.keySetView = set;
                }
                return set;
            }
            case 1: {
                collections.KeySet set = (collections.KeySet) this.keySetView;
                if (set == null) {
                    collections.ElementList keysCollection = new collections.ElementList(this.entries, 0);
                    set = new collections.KeySet(this, keysCollection);
                    this.keySetView = set;
                }
                return set;
            }
            default: {
                KeySetView set = (KeySetView) this.keySetView;
                if (set == null) {
                    ElementListView keysCollection = new ElementListView(this.entries, 0);
                    set = new KeySetView(this, keysCollection);
                    this.keySetView = set;
                }
                return set;
            }
        }
    }

    /**
     * Throws whatever the arguments, so this entry point never changes the pair.
     */
    @Override
    public final Object put(Object key, Object value) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final void putAll(Map map) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public final Object remove(Object key) {
        switch (this.kind) {
            case 0:
                throw new UnsupportedOperationException();
            case 1:
                throw new UnsupportedOperationException();
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * A constant in every branch; the length of entries is never checked.
     */
    @Override
    public final int size() {
        switch (this.kind) {
            case 0:
                return 1;
            case 1:
                return 1;
            default:
                return 1;
        }
    }

    /**
     * Writes pairs as key=value inside braces, separated by ", ", so entries {"a", 5} give
     * "{a=5}". The first flag keeps the separator out of the front.
     */
    @Override
    public final String toString() {
        switch (this.kind) {
            case 0: {
                boolean first = true;
                // Initial capacity is min(8 * 1, 2^30) = 8; the builder grows for longer keys or
                // values.
                StringBuilder sb = new StringBuilder((int) Math.min(8L * 1, 1073741824L));
                sb.append('{');
                Iterator iter = ((ImmutableEntrySet) entrySet()).iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(entry.getValue());
                }
                sb.append('}');
                return sb.toString();
            }
            case 1: {
                boolean first = true;
                StringBuilder sb = new StringBuilder((int) Math.min(8L * 1, 1073741824L));
                sb.append('{');
                Iterator iter = ((collections.EntrySet) entrySet()).iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(entry.getValue());
                }
                sb.append('}');
                return sb.toString();
            }
            default: {
                boolean first = true;
                StringBuilder sb = new StringBuilder((int) Math.min(8L * 1, 1073741824L));
                sb.append('{');
                Iterator iter = ((EntrySetView) entrySet()).iterator();
                while (iter.hasNext()) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    if (!first) {
                        sb.append(", ");
                    }
                    first = false;
                    sb.append(entry.getKey());
                    sb.append('=');
                    sb.append(entry.getValue());
                }
                sb.append('}');
                return sb.toString();
            }
        }
    }

    /**
     * Returns the same object that containsValue searches, built with selector 1 over the shared
     * array.
     */
    @Override
    public final Collection values() {
        switch (this.kind) {
            case 0: {
                FavoriteContact coll = (FavoriteContact) this.valuesView;
                if (coll == null) {
                    coll = new FavoriteContact(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll;
            }
            case 1: {
                collections.ElementList coll = (collections.ElementList) this.valuesView;
                if (coll == null) {
                    coll = new collections.ElementList(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll;
            }
            default: {
                ElementListView coll = (ElementListView) this.valuesView;
                if (coll == null) {
                    coll = new ElementListView(this.entries, 1);
                    this.valuesView = coll;
                }
                return coll;
            }
        }
    }
}
