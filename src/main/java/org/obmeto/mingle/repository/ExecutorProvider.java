package org.obmeto.mingle.repository;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds the one background executor that database callbacks are moved onto.
 */
public class ExecutorProvider {

    private static final ExecutorProvider instance = new ExecutorProvider();

    private final Executor backgroundExecutor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "background");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorProvider getInstance() {
        return instance;
    }

    public Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }
}
