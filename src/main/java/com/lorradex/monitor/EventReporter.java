package com.lorradex.monitor;

import android.util.Log;

import org.json.JSONObject;

/** Reports the library's monitoring events to the log, under the tag "EventReporter". */
public class EventReporter {
    private static final EventReporter INSTANCE = new EventReporter();

    public static EventReporter getInstance() {
        return INSTANCE;
    }

    public void report(String event, JSONObject data) {
        Log.i("EventReporter", event + " " + data);
    }
}
