/*
 * Lifecycle observer that passes the activity's platform back-invoked dispatcher to a
 * BackDispatcher when the owner reaches ON_CREATE and ignores every other event.
 */
package app.activity.compat;

import android.window.OnBackInvokedDispatcher;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.runtime.RuntimeChecks;

public final class BackCallbackRegistrar implements LifecycleEventObserver {
    public final BackDispatcher dispatcher;
    public final HostActivity activity;

    public BackCallbackRegistrar(BackDispatcher backDispatcher, HostActivity hostActivity) {
        this.dispatcher = backDispatcher;
        this.activity = hostActivity;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        // Only the creation event does work, so the dispatcher is attached once per lifecycle even
        // though the observer stays registered.
        if (event == Lifecycle.Event.ON_CREATE) {
            OnBackInvokedDispatcher onBackInvokedDispatcher = this.activity.getOnBackInvokedDispatcher();
            // Fails fast if the activity returns no dispatcher.
            RuntimeChecks.checkNotNullValue(onBackInvokedDispatcher, "getOnBackInvokedDispatcher(...)");
            this.dispatcher.setInvokedDispatcher(onBackInvokedDispatcher);
        }
    }
}
