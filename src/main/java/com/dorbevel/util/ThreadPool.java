/*
 * Runs tasks on pooled daemon threads, so the pool does not keep the JVM alive.
 */
package com.dorbevel.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ThreadPool {
    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable task) {
            Thread thread = new Thread(task);
            thread.setDaemon(true);
            return thread;
        }
    });

    public void launch(Runnable task) {
        executor.execute(task);
    }
}
