/*
 * Singleton back state for no gesture in progress; use IDLE.
 */
package navigation;

import app.core.BackState;

public final class Idle extends BackState {
    public static final Idle IDLE = new Idle();

    @Override
    public final String toString() {
        return "Idle()";
    }
}
