/*
 * Base for read-only collections: every mutator throws UnsupportedOperationException. Both toArray
 * forms fill through the subclass's writeTo, with a fast path when a subclass exposes a backing
 * array through internalArray, startIndex and endIndex.
 */
package app.core;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Spliterator;
import java.util.Spliterators;

public abstract class ImmutableCollection extends AbstractCollection implements Serializable {
  public static final Object[] EMPTY_ARRAY = new Object[0];

  @Override
  public final Object[] toArray() {
    return toArray(EMPTY_ARRAY);
  }

  @Override
  public final Object[] toArray(Object[] other) {
    // Forces a NullPointerException for a null array before anything else runs.
    other.getClass();
    int size = size();

    // An array that is too small is replaced by a new one of the same runtime type. A larger one
    // gets null just past the last element, as the Collection contract asks.
    if (other.length < size) {
      Object[] internal = internalArray();
      if (internal != null) {
        return Arrays.copyOfRange(internal, startIndex(), endIndex(), other.getClass());
      }
      Object[] copy = Arrays.copyOf(other, 0);
      other = Arrays.copyOf(copy, size);
    } else if (other.length > size) {
      other[size] = null;
    }

    writeTo(other, 0);
    return other;
  }

  @Override
  public final boolean add(Object e) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean remove(Object object) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean addAll(Collection newElements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean removeAll(Collection oldElements) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean retainAll(Collection elementsToKeep) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final void clear() {
    throw new UnsupportedOperationException();
  }

  /**
   * A subclass that returns a non-null internalArray must override these two methods, since the
   * too-small toArray path calls them.
   */
  public int startIndex() {
    throw new UnsupportedOperationException();
  }

  public int endIndex() {
    throw new UnsupportedOperationException();
  }

  public Object[] internalArray() {
    return null;
  }

  public abstract int writeTo(Object[] dest, int offset);

  @Override
  public final Spliterator spliterator() {
    return Spliterators.spliterator(this, 1296);
  }
}
