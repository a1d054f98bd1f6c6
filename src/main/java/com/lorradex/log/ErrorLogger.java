package com.lorradex.log;

import android.util.Log;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Logs the library's errors, and sends error events to a report address. */
public class ErrorLogger {

    public static void logError(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Posts the event's extra JSON to {@code http(s)://ip/event} on the calling thread; a failed
     * send throws.
     */
    public static void logEvent(String event, JSONObject extra, boolean https, String ip) throws IOException {
        URL url = new URL((https ? "https://" : "http://") + ip + "/" + event);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write((extra == null ? "{}" : extra.toString()).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("report answered " + code);
            }
        } finally {
            connection.disconnect();
        }
    }
}
