/*
 * Runs a list of tasks as one batch: each item's task is adapted, the adapters go into a list task
 * on the default executor, that list is wrapped with the progress reporter and run, and the
 * resulting handle is sliced with the cancellation token and the original task list.
 */
package app.core;

import java.util.ArrayList;
import java.util.List;

public abstract class BatchProcessor {
    public static topUpConfig.TaskHandle processBatch(
            List<saveFavorites.CompletionCallback> tasks,
            createSecondaryButton.Listener cancellationToken, createSecondaryButton.Reporter progressCallback) {
        List<TaskUtils.TaskAdapter> adapters = new ArrayList<>();
        for (saveFavorites.CompletionCallback item : tasks) {
            adapters.add(TaskUtils.TaskAdapter.adapt(item.getTask()));
        }
        TaskUtils.TaskList listCompletable = new TaskUtils.TaskList(new ArrayList<>(adapters), false, ExecutorProvider.defaultExecutor());
        topUpConfig.TaskHandle task = OutcomeRunner.executeAndCapture(new TaskUtils.TimedTask(listCompletable, progressCallback, 5000L, 1));
        return OutcomeRunner.executeAndCapture(new saveFavorites.BatchSlice(task, cancellationToken, tasks, 0));
    }
}
