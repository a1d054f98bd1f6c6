package com.lorradex.monitor;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the ad requests that were answered with success. */
public class RequestMonitor {

    public static final AtomicInteger successCount = new AtomicInteger();

    public static void onRequestSuccess() {
        successCount.incrementAndGet();
    }
}
