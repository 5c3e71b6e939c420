/*
 * A set view over a map whose values are collections, working in one of two modes fixed by the
 * constructor. In kind 0 it is the entry set of a MultiMap: it reads multiMap.map and removes keys
 * through the parent EmptyListHolder's store. In kind 1 it acts as the key set of a plain map and
 * delegates contains, equals and hashCode to that map's keys. Removing a key also clears the
 * removed value collection.
 */
package app.core;

import app.analysis.StringUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public final class MapViewSet extends AbstractSetView {
   /**
    * 0 for the MultiMap entry view, 1 for the key-set view; every overridden method switches on
    * it.
    */
   public final int kind;
   public final Map backing;

   public MapViewSet(MultiMap multiMap) {
      super((byte)0);
      this.kind = 0;
      this.backing = multiMap;
   }

   public MapViewSet(EmptyListHolder holder, Map map) {
      super((byte)0);
      this.kind = 1;
      this.backing = map;
   }

   @Override
   public final void clear() {
      switch(this.kind) {
         case 0:
            ((MultiMap)this.backing).clear();
            break;
         default:
            // Kind 1 removes entry by entry through the EntryIterator's remove() instead of
            // calling backing.clear().
            Iterator entries = this.iterator();

            while(true) {
               EntryIterator entryIterator = (EntryIterator)entries;
               if (!entryIterator.hasNext()) {
                  break;
               }

               entryIterator.next();
               entryIterator.remove();
            }
      }

   }

   @Override
   public final boolean contains(Object obj) {
      switch(this.kind) {
         case 0:
            Collection entries = ((MultiMap)this.backing).map.entrySet();
            // Throws NullPointerException if the entry set is null, before the guarded contains
            // call.
            entries.getClass();
            boolean contains = false;

            // A ClassCastException or NullPointerException from an unsuitable argument counts as
            // not contained, so contains(null) or an object of a foreign type returns false
            // instead of throwing.
            try {
               contains = entries.contains(obj);
            } catch (ClassCastException | NullPointerException exc) {
            }

            return contains;
         default:
            return this.backing.containsKey(obj);
      }
   }

   @Override
   public boolean containsAll(Collection collection) {
      switch(this.kind) {
         case 1:
            return this.backing.keySet().containsAll(collection);
         default:
            return super.containsAll(collection);
      }
   }

   @Override
   public boolean equals(Object obj) {
      switch(this.kind) {
         case 1:
            boolean result;
            if (this == obj) {
               result = true;
            } else if (this.backing.keySet().equals(obj)) {
               result = true;
            } else {
               result = false;
            }

            return result;
         default:
            return super.equals(obj);
      }
   }

   @Override
   public int hashCode() {
      switch(this.kind) {
         case 1:
            return this.backing.keySet().hashCode();
         default:
            return super.hashCode();
      }
   }

   @Override
   public final boolean isEmpty() {
      switch(this.kind) {
         case 0:
            return ((MultiMap)this.backing).isEmpty();
         default:
            return this.backing.isEmpty();
      }
   }

   @Override
   public final Iterator iterator() {
      switch(this.kind) {
         case 0:
            return new WrappedIterator((MultiMap)this.backing);
         default:
            Iterator entries = this.backing.entrySet().iterator();
            return new EntryIterator(this, entries, (byte)0);
      }
   }

   @Override
   public final boolean remove(Object obj) {
      boolean result;
      switch(this.kind) {
         case 0:
            // The whole entry must be present. An entry whose key matches but whose value differs
            // is left in place, and false is returned.
            if (!this.contains(obj)) {
               result = false;
            } else {
               Map.Entry entry = (Map.Entry)obj;
               Objects.requireNonNull(entry);
               MultiMap multiMap = (MultiMap)this.backing;
               Object key = entry.getKey();
               BackingMap store = ((EmptyListHolder)multiMap.parent).emptyList;
               Object removed = null;

               try {
                  // The key is removed from the parent's store, not from multiMap.map. An
                  // exception from an unsuitable key leaves removed null, so nothing is cleared,
                  // but the result is still true because contains passed.
                  removed = store.remove(key);
               } catch (ClassCastException | NullPointerException exc) {
               }

               Collection values = (Collection)removed;
               if (values != null) {
                  values.size();
                  values.clear();
               }

               result = true;
            }
            break;
         default:
            Collection values = (Collection)this.backing.remove(obj);
            // The detached collection is cleared. The result is true only when it had elements, so
            // a key mapped to an empty collection is removed yet reports false.
            if (values != null) {
               int size = values.size();
               values.clear();
               if (size > 0) {
                  return true;
               } else {
                  return false;
               }
            }

            result = false;
      }

      return result;
   }

   @Override
   public boolean removeAll(Collection collection) {
      switch(this.kind) {
         case 0:
            boolean changed;
            try {
               // A null collection throws NullPointerException, which the catch below does not
               // intercept.
               if (collection == null) {
                  throw null;
               }

               changed = CollectionHelper.removeAllFrom(this, collection);
            } catch (UnsupportedOperationException e) {
               // Fallback when the bulk helper is unsupported: remove each item in turn and OR the
               // results, so a single successful removal makes the answer true.
               changed = false;

               for(Iterator items = collection.iterator(); items.hasNext(); changed |= this.remove(items.next())) {
               }
            }

            return changed;
         default:
            return super.removeAll(collection);
      }
   }

   @Override
   public boolean retainAll(Collection collection) {
      switch(this.kind) {
         case 0:
            boolean changed;
            try {
               if (collection == null) {
                  throw null;
               }

               changed = super.retainAll(collection);
            } catch (UnsupportedOperationException e) {
               // Sizes the key set to avoid rehashing: below 3 it uses size + 1, below 2^30 it
               // uses ceil(size / 0.75), and otherwise Integer.MAX_VALUE. For example, 2 items
               // give 3 and 10 items give ceil(13.33) = 14.
               int expectedSize = collection.size();
               int capacity;
               if (expectedSize < 3) {
                  if (expectedSize < 0) {
                     throw new IllegalArgumentException(StringUtils.messageWithValue(expectedSize, "expectedSize cannot be negative but was: "));
                  }

                  capacity = expectedSize + 1;
               } else if (expectedSize < 1073741824) {
                  capacity = (int)Math.ceil((double)expectedSize / 0.75);
               } else {
                  capacity = Integer.MAX_VALUE;
               }

               HashSet keys = new HashSet<>(capacity);

               // Only items that are contained entries contribute their key. Retaining those keys
               // in the parent's key set drops every other key together with its values.
               for (Object item : collection) {
                  if (this.contains(item) && item instanceof Map.Entry) {
                     keys.add(((Map.Entry)item).getKey());
                  }
               }

               changed = ((AbstractSetView)((EmptyListHolder)((MultiMap)this.backing).parent).keySetView()).retainAll(keys);
            }

            return changed;
         default:
            return super.retainAll(collection);
      }
   }

   @Override
   public final int size() {
      switch(this.kind) {
         case 0:
            // Counts keys in multiMap.map, not individual values.
            return ((MultiMap)this.backing).map.size();
         default:
            return this.backing.size();
      }
   }
}
