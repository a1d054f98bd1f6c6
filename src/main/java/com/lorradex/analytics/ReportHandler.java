package com.lorradex.analytics;

import android.os.Handler;
import android.os.HandlerThread;

/** The handler of the analytics thread, where the reports are built and handed over. */
public class ReportHandler {

    private static volatile Handler handler;

    public static Handler getHandler() {
        if (handler == null) {
            synchronized (ReportHandler.class) {
                if (handler == null) {
                    HandlerThread thread = new HandlerThread("lorradex-report");
                    thread.start();
                    handler = new Handler(thread.getLooper());
                }
            }
        }
        return handler;
    }
}
