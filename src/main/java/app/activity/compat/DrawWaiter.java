/*
 * Executor that runs a submitted task on the next frame draw of the activity's window, and removes
 * itself as a draw listener once the activity reports fully drawn or ten seconds have passed since
 * construction. execute stores the task and then either requests a redraw, when posted is true, or
 * posts a ValueTask on animation. onDraw runs the stored task and then reads the shared
 * DrawnReporter's fullyDrawn flag under its lock. run performs the listener removal.
 */
package app.activity.compat;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import app.analysis.ValueTask;

import app.host.ActivityHost;

import app.runtime.RuntimeChecks;

import java.util.concurrent.Executor;

public final class DrawWaiter implements ViewTreeObserver.OnDrawListener, Runnable, Executor {
    public final ActivityHost activity;
    // After this time the draw listener is removed even if nothing was run
    public final long deadline;
    /**
     * A second execute before a draw replaces the stored task, and the earlier task then never
     * runs.
     */
    public Runnable pendingRunnable;
    /**
     * When true, execute only asks for a redraw instead of posting the ValueTask.
     */
    public boolean posted;

    public DrawWaiter(ActivityHost activityHost) {
        this.activity = activityHost;
        // The ten-second window is measured on the uptime clock.
        this.deadline = SystemClock.uptimeMillis() + 10000;
    }

    @Override
    public final void execute(Runnable runnable) {
        RuntimeChecks.checkNotNullParameter(runnable, "runnable");
        this.pendingRunnable = runnable;
        View decorView = this.activity.getWindow().getDecorView();
        RuntimeChecks.checkNotNullValue(decorView, "getDecorView(...)");
        if (this.posted) {
            // On the main thread the view is invalidated directly; from other threads
            // postInvalidate schedules the redraw on the main thread.
            if (RuntimeChecks.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
                decorView.invalidate();
                return;
            } else {
                decorView.postInvalidate();
                return;
            }
        }
        decorView.postOnAnimation(new ValueTask(7, this));
    }

    @Override
    public final void onDraw() {
        Runnable runnable = this.pendingRunnable;
        if (runnable != null) {
            runnable.run();
            // The task is cleared after running, so each stored task runs at most once.
            this.pendingRunnable = null;
            DrawnReporter reporter = (DrawnReporter) this.activity.fullyDrawnReporter.getValue();
            boolean fullyDrawn;
            synchronized (reporter.lock) {
                fullyDrawn = reporter.fullyDrawn;
            }
            // Once fully drawn, removal is deferred with post rather than done inside the draw
            // callback.
            if (fullyDrawn) {
                this.posted = false;
                this.activity.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        // With no task pending, the listener stays until the deadline passes and then removes
        // itself in the same deferred way.
        if (SystemClock.uptimeMillis() > this.deadline) {
            this.posted = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        this.activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }
}
