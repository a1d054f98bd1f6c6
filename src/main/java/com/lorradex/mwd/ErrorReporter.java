package com.lorradex.mwd;

import android.util.Log;

/** The library's error report: logs the error. */
public class ErrorReporter {

    public static void report(Throwable throwable) {
        Log.e("lorradex", "error", throwable);
    }
}
