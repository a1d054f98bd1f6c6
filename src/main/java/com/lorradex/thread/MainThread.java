package com.lorradex.thread;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

/** The main thread's handler, and whether this run is the app's first launch. */
public class MainThread {

    public static final AtomicBoolean firstLaunch = new AtomicBoolean(true);

    private static volatile Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
