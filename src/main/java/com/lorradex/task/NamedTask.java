package com.lorradex.task;

/** A task with a name, for the executors. */
public abstract class NamedTask implements Runnable {

    private final String name;

    public NamedTask(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public abstract void run();
}
