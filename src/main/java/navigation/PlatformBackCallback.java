/*
 * Connects BackCallback to the platform OnBackInvokedDispatcher at a fixed priority. The callback
 * object is chosen once in the constructor. setEnabled registers or unregisters that same object,
 * and the registered flag keeps both calls from being repeated.
 */
package navigation;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import backcompat.BackCallbackAdapter;

public final class PlatformBackCallback extends BackCallback {

    public final OnBackInvokedDispatcher platformDispatcher;
    public final int priority;
    public final OnBackInvokedCallback callback;
    public boolean registered;

    public PlatformBackCallback(OnBackInvokedDispatcher platformDispatcher, int priority) {
        this.platformDispatcher = platformDispatcher;
        this.priority = priority;

        // API level 33 gets BackCallbackAdapter with mode 2, and every other level gets
        // FavoriteItem. Both wrap this instance.
        this.callback = Build.VERSION.SDK_INT == 33 ? new BackCallbackAdapter(2, this) : new FavoriteItem(this);
    }


    @Override
    public final void setEnabled(boolean enabled) {
        if (enabled && !this.registered) {
            this.platformDispatcher.registerOnBackInvokedCallback(this.priority, this.callback);
            this.registered = true;
        } else {
            // Enabling an already registered callback, or disabling one that is not registered,
            // changes nothing.
            if (enabled || !this.registered) {
                return;
            }
            this.platformDispatcher.unregisterOnBackInvokedCallback(this.callback);
            this.registered = false;
        }
    }
}
