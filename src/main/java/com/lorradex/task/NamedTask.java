package com.lorradex.task;

/** A task for the executors; callers name it, and nothing reads the name. */
public abstract class NamedTask implements Runnable {

    public NamedTask(String name) {
    }
}
