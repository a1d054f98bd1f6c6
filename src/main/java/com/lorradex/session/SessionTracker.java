package com.lorradex.session;

/** The current ad session, from the first use of the library until it is released. */
public class SessionTracker {

    private static final SessionTracker INSTANCE = new SessionTracker();

    private volatile boolean stopped;

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
