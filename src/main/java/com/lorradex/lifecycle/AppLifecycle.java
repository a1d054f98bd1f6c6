package com.lorradex.lifecycle;

/** The library's run state: 0 before start, 1 once started. */
public class AppLifecycle {

    private static final AppLifecycle INSTANCE = new AppLifecycle();

    private volatile int state;

    public static AppLifecycle getInstance() {
        return INSTANCE;
    }

    public void start() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
