package com.lorradex.task;

import com.lorradex.thread.MainThread;

/** Runs tasks on the main thread, where they may touch views. */
public class TaskExecutor {

    public static void execute(Runnable task) {
        MainThread.getHandler().post(task);
    }
}
