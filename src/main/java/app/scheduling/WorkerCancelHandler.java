/*
 * Callback given a Throwable: for a WorkerStopException it copies stopReason onto the worker. It
 * then cancels the future with false, whatever the Throwable was, and returns NoResult.INSTANCE.
 */
package app.scheduling;

import androidx.work.Worker;

import app.functions.UnaryFunction;

import app.pending.CancellableFuture;

import app.results.NoResult;

/**
 * Stores the stop reason of a {@link WorkerStopException} on the worker and cancels the future.
 */
public final class WorkerCancelHandler implements UnaryFunction {

    public final Worker worker;
    public final CancellableFuture future;

    public WorkerCancelHandler(Worker worker, CancellableFuture future) {
        this.worker = worker;
        this.future = future;
    }

    @Override
    public final Object invoke(Object throwableObj) {
        Throwable throwable = (Throwable) throwableObj;
        if (throwable instanceof WorkerStopException) {
            int stopReason = ((WorkerStopException) throwable).stopReason;
            // compareAndSet changes worker.c only while it still holds -256, so once another value
            // is set, later calls leave it unchanged.
            worker.c.compareAndSet(-256, stopReason);
        }
        future.cancel(false);
        return NoResult.INSTANCE;
    }
}
