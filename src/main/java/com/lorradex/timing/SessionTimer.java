package com.lorradex.timing;

import com.lorradex.session.SessionTracker;

/** The current session's times, from {@link SessionTracker}. */
public class SessionTimer {

    /** How long the session has been in use (ms). */
    public static long getUse7Duration() {
        return SessionTracker.getInstance().getUseDuration();
    }

    /** How long the library has been idle since its session stopped (ms). */
    public static long getIdle7Duration() {
        return SessionTracker.getInstance().getIdleDuration();
    }

    /** When the session started (ms since the epoch). */
    public static long getStartSession() {
        return SessionTracker.getInstance().getStartTime();
    }
}
