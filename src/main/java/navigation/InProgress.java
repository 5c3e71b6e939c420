/*
 * Back state for an ongoing gesture that carries its latest NavigationEvent, which must be
 * non-null.
 */
package navigation;

import app.core.BackState;

public final class InProgress extends BackState {

    public final NavigationEvent latestEvent;


    public InProgress(NavigationEvent latestEvent) {
        super();
        m9.h_2.e(latestEvent, "latestEvent");
        this.latestEvent = latestEvent;
    }


    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || InProgress.class != obj.getClass()) {
            return false;
        }
        // Equality depends only on latestEvent, which keeps it consistent with hashCode.
        return m9.h_2.a(this.latestEvent, ((InProgress) obj).latestEvent);
    }

    @Override
    public final int hashCode() {
        // Hash is the event's hash minus 31, for example 100 gives 69.
        return this.latestEvent.hashCode() - 31;
    }

    @Override
    public final String toString() {
        // The direction shown is the fixed text -1, not a stored field.
        return "InProgress(latestEvent=" + this.latestEvent + ", direction=-1)";
    }
}
