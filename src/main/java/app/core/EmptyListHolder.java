/*
 * Serializable collection built over a fresh InternalMap that must be empty. The map is transient,
 * so it is left out when the object is serialized.
 */
package app.core;

import java.io.Serializable;

public final class EmptyListHolder extends AbstractCollectionBase implements Serializable {
    public final transient InternalMap map;

    public EmptyListHolder() {
        super(0);
        InternalMap map = new InternalMap();
        if (!map.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.map = map;
    }
}
