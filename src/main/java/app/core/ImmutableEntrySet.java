/*
 * Entry-set view of an ImmutableSingletonMap; size() reports 1 whatever the entries array holds.
 * Iteration and array copying share one EntryListView, which is built on first use and cached in
 * asList. Membership is checked against the map rather than the array.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;

public final class ImmutableEntrySet extends AbstractImmutableSet {
   public final transient ImmutableSingletonMap map;
   public final transient Object[] entries;
   public final transient int size;

   public ImmutableEntrySet(ImmutableSingletonMap map, Object[] entries) {
      this.map = map;
      this.entries = entries;
      this.size = 1;
   }

   @Override
   public final int copyIntoArray(Object[] array, int offset) {
      // Built once and then reused by iterator(), so both methods walk the same list view.
      EntryList list = this.asList;
      if (list == null) {
         list = new EntryListView(this);
         this.asList = list;
      }

      return list.copyIntoArray(array, offset);
   }

   @Override
   public final boolean contains(Object obj) {
      if (obj instanceof Map.Entry) {
         Map.Entry entry = (Map.Entry)obj;
         Object key = entry.getKey();
         Object value = entry.getValue();
         // An entry matches only if its value is non-null and equals the map's value for its key,
         // so an entry with a null value is never reported as contained.
         if (value != null && value.equals(this.map.get(key))) {
            return true;
         }
      }

      return false;
   }

   @Override
   public final Iterator iterator() {
      EntryList list = this.asList;
      if (list == null) {
         list = new EntryListView(this);
         this.asList = list;
      }

      return list.listIterator(0);
   }

   @Override
   public final int size() {
      return this.size;
   }
}
