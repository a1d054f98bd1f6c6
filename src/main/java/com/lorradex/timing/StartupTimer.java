package com.lorradex.timing;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorradex.lifecycle.AppLifecycle;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Times of the library's start, and of each ad key's first show. */
public class StartupTimer {

    private static final StartupTimer INSTANCE = new StartupTimer();

    private final Map<String, Long> showTimes = new ConcurrentHashMap<>();

    public static StartupTimer getInstance() {
        return INSTANCE;
    }

    /** When the ad key was first asked about at a show (ms since the epoch); 0 for no key. */
    public long getShowTime(String adKey) {
        if (TextUtils.isEmpty(adKey)) return 0;
        return showTimes.computeIfAbsent(adKey, key -> System.currentTimeMillis());
    }

    /** When the library was started (ms since the epoch), or 0 before it. */
    public long getSdkInitTimestamp() {
        return AppLifecycle.getInstance().getStartTime();
    }

    /** How long after the process started the library was started (ms), or 0 before it. */
    public long getColdStartupTime() {
        long init = getSdkInitTimestamp();
        if (init == 0) return 0;
        long processStart = System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
        return init - processStart;
    }
}
