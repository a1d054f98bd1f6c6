package com.lorradex.mwd;

import android.util.Log;

/** The library's error report: logs the error. */
public class u {

    public static void hl(Throwable throwable) {
        Log.e("lorradex", "error", throwable);
    }
}
