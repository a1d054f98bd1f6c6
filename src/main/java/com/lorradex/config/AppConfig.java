package com.lorradex.config;

import android.content.Context;

import com.lorradex.util.DeviceUtils;

/** The library's settings, and the application context it was started with. */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    /** The application context given to {@code Ads.start}, or null before it. */
    public static Context getContext() {
        return DeviceUtils.context;
    }
}
