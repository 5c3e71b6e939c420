/*
 * Producer whose kind selects one lazily created value or action for an ActivityHost. Kind 0
 * reports fully drawn; 1 builds a DrawnReporter around the draw waiter, with a kind-0 initializer
 * as its callback; 2 creates a RegistryEntry and registers it; 3 builds a
 * SavedStateViewModelFactory from the intent extras; any other kind builds the BackDispatcher.
 */
package app.activity.compat;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.SavedStateViewModelFactory;

import app.analysis.PairTask;

import app.common.Done;

import app.function.Producer;

import app.host.ActivityHost;

import app.registry.RegistryEntry;

import app.runtime.RuntimeChecks;

public final class LazyInitializer implements Producer {
    public final ActivityHost activity;
    public final int kind;

    public LazyInitializer(ActivityHost activityHost, int i) {
        this.kind = i;
        this.activity = activityHost;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                this.activity.reportFullyDrawn();
                // Returns the Done marker, since this action has no value.
                return Done.INSTANCE;
            case 1:
                ActivityHost activityHost = this.activity;
                return new DrawnReporter(activityHost.drawWaiter, new LazyInitializer(activityHost, 0));
            case 2:
                RegistryEntry entry = new RegistryEntry();
                this.activity.getRegistryOwner().getRegistry().entries.register(entry);
                return entry;
            case 3:
                // A missing intent gives null default arguments instead of throwing.
                return new SavedStateViewModelFactory(this.activity.getApplication(), this.activity, (this.activity.getIntent() != null ? this.activity.getIntent().getExtras() : null));
            default:
                ActivityHost activityHost2 = this.activity;
                int i = Build.VERSION.SDK_INT;
                // The dispatcher is given a DeferredAction of kind 0, which runs
                // HostActivity.onBackFallback.
                BackDispatcher backDispatcher = new BackDispatcher(new DeferredAction(activityHost2, 0));
                // The platform back-invoked dispatcher exists from API 33; below that, no
                // registrar is added and the dispatcher is returned as is.
                if (i >= 33) {
                    // The lifecycle observer may only be added on the main thread
                    if (!RuntimeChecks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                        // Off the main thread, registration is posted to the main looper as a
                        // PairTask, so the dispatcher is returned before it is wired up.
                        new Handler(Looper.getMainLooper()).post(new PairTask(6, activityHost2, backDispatcher));
                    } else {
                        activityHost2.lifecycleRegistry.addObserver(new BackCallbackRegistrar(backDispatcher, activityHost2));
                    }
                }
                return backDispatcher;
        }
    }
}
