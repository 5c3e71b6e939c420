/*
 * AbstractSubList that only adds the RandomAccess marker, passing all four constructor arguments
 * straight through.
 */
package app.core;

import java.util.List;
import java.util.RandomAccess;

public final class RandomAccessSubList extends AbstractSubList implements RandomAccess {
    public RandomAccessSubList(EmptyListHolder holder, Object other, List list, AbstractSubList parent) {
        super(holder, other, list, parent);
    }
}
