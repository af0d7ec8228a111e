/*
 * Wraps a fixed thread pool and skips new work once the pool has been shut down.
 */
package com.jaltatia.wearablecamera.device;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    private ExecutorService executor;

    public TaskExecutor() {
        // The pool has one thread more than the processor count; with 4 cores, that is 5 threads.
        this.executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    }

    public void shutdown() {
        if (!this.executor.isShutdown()) {
            this.executor.shutdown();
        }
    }

    public void execute(Runnable runnable) {
        if (!this.executor.isShutdown()) {
            this.executor.execute(runnable);
        }
    }
}
