/*
 * Lifecycle observer whose kind picks one of three reactions. Kind 0 cancels pending input events
 * on the decor view at ON_STOP. Kind 1 cleans up at ON_DESTROY by dropping the context, clearing
 * the store unless the activity is changing configuration, and detaching the draw waiter. Any
 * other kind keeps a StartedState flag true between ON_START and ON_STOP. Every kind ignores all
 * other events.
 */
package app.activity.compat;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import app.host.ActivityHost;

import app.runtime.RuntimeChecks;

import app.tracking.StartedState;

public final class LifecycleCallback implements LifecycleEventObserver {
    /**
     * An ActivityHost for kinds 0 and 1, and a StartedState for the others; the cast is unchecked,
     * so a mismatch throws ClassCastException.
     */
    public final Object target;
    public final int kind;

    public LifecycleCallback(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                Activity activity = (ActivityHost) obj;
                if (event == Lifecycle.Event.ON_STOP) {
                    Window window = activity.getWindow();
                    if (window != null) {
                        // peekDecorView does not create a decor view, so a window that never built
                        // one is left alone.
                        View peekDecorView = window.peekDecorView();
                        if (peekDecorView != null) {
                            peekDecorView.cancelPendingInputEvents();
                        }
                    }
                    return;
                }
                return;
            case 1:
                ActivityHost activityHost = (ActivityHost) obj;
                if (event == Lifecycle.Event.ON_DESTROY) {
                    // Drops the held context reference at destroy.
                    activityHost.contextHelper.context = null;
                    // During a configuration change the store is left intact; it is cleared only
                    // on a final destroy.
                    if (!activityHost.isChangingConfigurations()) {
                        activityHost.getStore().clear();
                    }
                    DrawWaiter drawWaiter = activityHost.drawWaiter;
                    // Both the pending posted run and the draw listener are removed, so the waiter
                    // keeps no view callbacks after destroy.
                    drawWaiter.activity.getWindow().getDecorView().removeCallbacks(drawWaiter);
                    drawWaiter.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(drawWaiter);
                    return;
                }
                return;
            default:
                StartedState startedState = (StartedState) obj;
                RuntimeChecks.checkNotNullParameter(startedState, "this$0");
                if (event == Lifecycle.Event.ON_START) {
                    startedState.started = true;
                    return;
                } else {
                    if (event == Lifecycle.Event.ON_STOP) {
                        startedState.started = false;
                        return;
                    }
                    return;
                }
        }
    }
}
