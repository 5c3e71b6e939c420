/*
 * Iterator adapter with two modes set by the constructor. Mode 0 walks a MultiMap's entries and
 * hands out each value wrapped in a sublist view, remembering the current value collection so
 * remove() can clear it. Mode 1 walks a sublist's delegate collection. Before each hasNext and
 * next, it refreshes the sublist and throws if the delegate object has been replaced.
 */
package app.core;

import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.RandomAccess;

public class WrappedIterator implements Iterator {
   public final int mode;
   public final Object owner;
   public final Iterator iterator;
   /**
    * In mode 0 this is the value collection of the last entry returned; it is null before the
    * first next() and after each remove(). In mode 1 it is the delegate captured at construction,
    * compared by identity.
    */
   public Collection collection;

   public WrappedIterator(AbstractSubList subList, ListIterator listIterator) {
      this.mode = 1;
      this.owner = subList;
      this.collection = subList.delegate;
      this.iterator = listIterator;
   }

   public WrappedIterator(MultiMap multiMap) {
      this.mode = 0;
      this.owner = multiMap;
      this.iterator = multiMap.map.entrySet().iterator();
   }

   public WrappedIterator(AbstractSubList subList) {
      this.mode = 1;
      this.owner = subList;
      Collection delegate = subList.delegate;
      this.collection = delegate;
      Iterator wrapped;
      if (delegate instanceof List) {
         wrapped = ((List)delegate).listIterator();
      } else {
         wrapped = delegate.iterator();
      }

      this.iterator = wrapped;
   }

   public void checkForComodification() {
      AbstractSubList subList = (AbstractSubList)this.owner;
      // refresh() runs first so that a sublist which swapped its delegate is caught; only a
      // different object, not changed contents, raises the exception.
      subList.refresh();
      if (subList.delegate != this.collection) {
         throw new ConcurrentModificationException();
      }
   }

   @Override
   public final boolean hasNext() {
      switch(this.mode) {
         case 0:
            return this.iterator.hasNext();
         default:
            this.checkForComodification();
            return this.iterator.hasNext();
      }
   }

   @Override
   public final Object next() {
      switch(this.mode) {
         case 0:
            Map.Entry entry = (Map.Entry)this.iterator.next();
            this.collection = (Collection)entry.getValue();
            Object key = entry.getKey();
            Collection values = (Collection)entry.getValue();
            EmptyListHolder holder = (EmptyListHolder)((MultiMap)this.owner).parent;
            holder.getClass();
            List list = (List)values;
            // Values must be Lists. RandomAccess lists get a RandomAccessSubList and other lists a
            // plain AbstractSubList, each created with no ancestor.
            AbstractSubList subList = list instanceof RandomAccess
               ? new RandomAccessSubList(holder, key, list, (AbstractSubList)null)
               : new AbstractSubList(holder, key, list, (AbstractSubList)null);
            return new MapEntry(key, subList);
         default:
            this.checkForComodification();
            return this.iterator.next();
      }
   }

   @Override
   public final void remove() {
      switch(this.mode) {
         case 0:
            // Calling remove() twice in a row, or before any next(), fails this check because
            // collection is null at those points.
            StateChecks.checkState("no calls to next() since the last call to remove()", this.collection != null);
            this.iterator.remove();
            ((EmptyListHolder)((MultiMap)this.owner).parent).getClass();
            this.collection.size();
            // After the map entry is dropped, its detached collection is cleared, so sublist views
            // still holding it see it empty.
            this.collection.clear();
            this.collection = null;
            break;
         default:
            // The owning sublist is notified through afterRemove after each removal from its
            // delegate.
            this.iterator.remove();
            ((AbstractSubList)this.owner).afterRemove();
      }

   }
}
