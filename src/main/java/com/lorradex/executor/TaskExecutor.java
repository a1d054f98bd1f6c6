package com.lorradex.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks in the background, one at a time, in the order given. */
public class TaskExecutor {

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "lorradex-task");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
