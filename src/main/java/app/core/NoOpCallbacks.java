/*
 * Implements the cancel and invoke back callbacks as empty methods, so subclasses override only
 * those they need.
 */
package app.core;

import app.callbacks.OnBackCallbacks;

public abstract class NoOpCallbacks implements OnBackCallbacks {
    @Override
    public void onBackCancelled() {
    }

    @Override
    public void onBackInvoked() {
    }
}
