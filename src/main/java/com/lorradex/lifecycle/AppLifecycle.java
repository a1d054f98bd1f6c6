package com.lorradex.lifecycle;

import com.lorradex.session.SessionTracker;

import java.util.function.IntSupplier;

/** The library's run state: 0 before start, 1 once started. */
public class AppLifecycle {

    private static final AppLifecycle INSTANCE = new AppLifecycle();

    private volatile int state;
    private volatile long startTime;

    public static AppLifecycle getInstance() {
        return INSTANCE;
    }

    /** Marks the library started and opens its session. */
    public void start() {
        startTime = System.currentTimeMillis();
        state = 1;
        SessionTracker.getInstance().start();
    }

    public int getState() {
        return state;
    }

    /** When {@link #start} ran (ms since the epoch), or 0 before it. */
    public long getStartTime() {
        return startTime;
    }

    /** Answers the current state, for those that read it later (the HTTP dispatcher). */
    public IntSupplier getProvider() {
        return this::getState;
    }
}
