/*
 * Writes an error-level message under the given tag to Android's log.
 */
package com.lorradex.log;

import android.util.Log;

/** The library's log. */
public class Logger {

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
