package com.lorradex.util;

import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

/** The device side of the library's start: keeps the application context. */
public class DeviceUtils {

    /** How many ads this session has shown so far. */
    public static final AtomicInteger sessionAdIndex = new AtomicInteger();

    public static volatile Context context;

    public static void init(Context ctx) {
        if (ctx != null) {
            Context app = ctx.getApplicationContext();
            context = app != null ? app : ctx;
        }
    }
}
