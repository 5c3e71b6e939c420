/*
 * Serves two callback interfaces with one stored flag, and context holds a different type for
 * each. onSuccess saves the flag as a boolean preference, while complete queues a kind-1
 * ActivityTask carrying the camera, the completer and the flag on the camera's executor.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.core.PreferencesProvider;

import futures.CompleterListener;
import futures.FrameCompleter;

import messaging.Listener;

import camera.CameraController;

public final class RetentionCallback implements CompleterListener, Listener {
    public final Object context;
    public final boolean retain;

    public RetentionCallback(Object context, boolean retain) {
        this.context = context;
        this.retain = retain;
    }

    @Override
    public void onSuccess(Object result) {
        Context ctx = (Context) this.context;
        SharedPreferences prefs = PreferencesProvider.get(ctx);
        prefs.edit().putBoolean("proxy_retention", retain).apply();
    }

    @Override
    public Object complete(FrameCompleter frameCompleter) {
        CameraController camera = (CameraController) this.context;
        ActivityTask completerTask = new ActivityTask(1, camera, frameCompleter, retain);
        camera.executor.execute(completerTask);
        // A fixed label is returned at once, before the queued task runs.
        return "enableExternalFlashAeMode";
    }
}
