package com.lorradex.net;

import android.text.TextUtils;

import java.util.Locale;

/** Tells intranet host names, which only the local network's DNS can resolve. */
public class HostUtils {

    private static final String[] LOCAL_SUFFIXES = {".local", ".lan", ".internal", ".intranet", ".corp", ".home.arpa"};

    /** True for a single-label name or a name under an intranet suffix; false for IP literals. */
    public static boolean isHostLocal(String host) {
        if (TextUtils.isEmpty(host) || host.contains(":") || host.matches("[0-9.]+")) return false;
        String name = host.toLowerCase(Locale.ROOT);
        if (name.indexOf('.') < 0) return true;
        for (String suffix : LOCAL_SUFFIXES) {
            if (name.endsWith(suffix)) return true;
        }
        return false;
    }
}
