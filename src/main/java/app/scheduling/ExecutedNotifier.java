/*
 * Receives an execution callback for a work item and, without waiting, gives it to a new
 * TaskRunnable, together with the stored scheduler list, configuration and database, and runs it
 * on the executor. The runnable is always built with the constant mode 1, whatever needsReschedule
 * is.
 */
package app.scheduling;

import app.analysis.TaskRunnable;

import androidx.work.impl.WorkDatabase;

import jobs2.Configuration;

import jobs3.FavoriteItem;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Hands each execution event to a {@link TaskRunnable} run on the executor.
 */
public final class ExecutedNotifier implements AttachmentPart {

    public final Executor executor;
    public final List schedulers;
    public final Configuration configuration;
    public final WorkDatabase workDatabase;

    public ExecutedNotifier(Executor executor, List schedulers,
                            Configuration configuration, WorkDatabase workDatabase) {
        this.executor = executor;
        this.schedulers = schedulers;
        this.configuration = configuration;
        this.workDatabase = workDatabase;
    }

    @Override
    public final void onExecuted(FavoriteItem workInfo, boolean needsReschedule) {
        TaskRunnable task = new TaskRunnable(
            schedulers,
            workInfo,
            configuration,
            workDatabase,
            1
        );
        executor.execute(task);
    }
}
