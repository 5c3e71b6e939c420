/*
 * Immutable pairing of a list of navigation entries with a current position. The constructor
 * accepts only two shapes: an empty list with index -1, or a non-empty list with an index inside
 * it. The no-argument form builds the empty case from ReloadCallback.EMPTY.
 */
package navigation;

import java.util.List;

import common.ReloadCallback;

public final class NavigationEventHistory {
    public final List mergedHistory;
    public final int currentIndex;

    public NavigationEventHistory(int index, List history) {
        this.mergedHistory = history;
        this.currentIndex = index;
        // An empty list is valid only together with index -1.
        if (index == -1 && history.isEmpty()) {
            return;
        }
        // A non-empty list needs 0 <= index < size, so three entries accept indices 0, 1 or 2.
        if (!history.isEmpty() && index >= 0 && index < history.size()) {
            return;
        }
        // Any other pairing throws, for example index 3 with three entries, or index 0 with an
        // empty list.
        String message = "Invalid 'NavigationEventHistory' state:  'currentIndex' must be within the bounds of 'mergedHistory' (or -1 if empty). Received: currentIndex = '" + index + "', bounds = '" + new q9.c_2(0, history.size() - 1, 1) + "'.";
        throw new IllegalArgumentException(message.toString());
    }

    public NavigationEventHistory() {
        this(-1, ReloadCallback.EMPTY);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || NavigationEventHistory.class != obj.getClass()) {
            return false;
        }
        NavigationEventHistory navigationEventHistory = (NavigationEventHistory) obj;
        return this.currentIndex == navigationEventHistory.currentIndex && m9.h_2.a(this.mergedHistory, navigationEventHistory.mergedHistory);
    }

    @Override
    public final int hashCode() {
        // Combines the list hash with index*31, matching the fields that equals compares.
        return this.mergedHistory.hashCode() + (this.currentIndex * 31);
    }

    @Override
    public final String toString() {
        List list = this.mergedHistory;
        int i = this.currentIndex;
        StringBuilder sb = new StringBuilder("NavigationEventHistory(currentIndex=");
        sb.append(i);
        sb.append(", mergedHistory=");
        sb.append(list);
        sb.append(")");
        return sb.toString();
    }
}
