package com.lorradex.session;

/** The current ad session, from the library's start until it is released. */
public class SessionTracker {

    private static final SessionTracker INSTANCE = new SessionTracker();

    private volatile boolean stopped;
    private volatile long startTime;
    private volatile long stopTime;

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    public void start() {
        startTime = System.currentTimeMillis();
        stopped = false;
    }

    public void stop() {
        stopTime = System.currentTimeMillis();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    /** When the session started (ms since the epoch), or 0 before it. */
    public long getStartTime() {
        return startTime;
    }

    /** How long the session has run: until it stopped, or until now. */
    public long getUseDuration() {
        if (startTime == 0) return 0;
        return (stopped ? stopTime : System.currentTimeMillis()) - startTime;
    }

    /** How long ago the session stopped; 0 while it runs. */
    public long getIdleDuration() {
        return stopped ? System.currentTimeMillis() - stopTime : 0;
    }
}
