package app.analysis;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor whose pool can be replaced after shutdown and resized to a bundle's size. A fresh pool
 * always starts with one thread.
 */
public final class ResizableExecutor implements Executor {

    public static final ReloadCallback THREAD_FACTORY =
            new ReloadCallback(0);

    /**
     * The executor object is guarded by its own lock to ensure when
     * it is replaced, no other threads will be using it.
     */
    public final Object lock = new Object();

    public ThreadPoolExecutor executor;

    public ResizableExecutor() {
        executor =
                new ThreadPoolExecutor(
                        1,
                        1,
                        0,
                        TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<>(),
                        THREAD_FACTORY);

        executor.setRejectedExecutionHandler(new FallbackRejectHandler());
    }

    @Override
    public void execute(Runnable command) {

        command.getClass(); // null check

        // Submission holds the same lock that guards replacement in resize, so a task never goes
        // to a pool that is being swapped out.
        synchronized (lock) {
            executor.execute(command);
        }
    }

    /** Resizes the executor. */
    public void resize(t.m_2 captureBundle) {

        captureBundle.getClass(); // null check

        final ThreadPoolExecutor newExecutor;

        synchronized (lock) {

            // A shut-down pool accepts no tasks. It is replaced by a new one-thread pool with the
            // same thread factory and reject handler as the constructor's.
            if (executor.isShutdown()) {
                executor =
                        new ThreadPoolExecutor(
                                1,
                                1,
                                0,
                                TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue<>(),
                                THREAD_FACTORY);

                executor.setRejectedExecutionHandler(
                        new FallbackRejectHandler());
            }

            // The reference is captured under the lock, so resizing below acts on this instance
            // even after the lock is released.
            newExecutor = executor;
        }

        // An empty list still gives one thread. For example, a size of 0 becomes 1.
        int size = Math.max(1, captureBundle.a().size());

        // The maximum is set before the core size so that, when growing, the core size never
        // exceeds the maximum. When shrinking, the core size is lowered first.
        if (size >= newExecutor.getMaximumPoolSize()) {
            newExecutor.setMaximumPoolSize(size);
            newExecutor.setCorePoolSize(size);
        } else {
            newExecutor.setCorePoolSize(size);
            newExecutor.setMaximumPoolSize(size);
        }
    }
}
