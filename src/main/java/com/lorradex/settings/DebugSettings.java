/*
 * Holds the debug panel's settings in static volatile fields, which load fills from the debug
 * server's JSON answer. load runs fetch on a background executor and parses the groups array into
 * names. It then hands onLoaded to a second executor, whether parsing succeeded or not.
 * setServerUrl must come before load, since fetch builds its URL from serverUrl.
 */
package com.lorradex.settings;

import com.lorradex.executor.TaskExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The debug panel's settings, fetched from the debug server set by {@link #setServerUrl}:
 * {@code GET <server>/debug/settings} answers {"groups":[...],"filter_key":...,"empty_message":...}.
 */
public class DebugSettings {

    private static volatile String serverUrl;
    /**
     * Each load replaces the list with a new one rather than changing it in place, so a reader
     * holding the old list never sees it change.
     */
    private static volatile List<String> items = new ArrayList<>();
    private static volatile String filterKey;
    private static volatile String emptyMessage = "暂无可用配置";

    public static void setServerUrl(String url) {
        serverUrl = url;
    }

    public static List<String> getItems() {
        return items;
    }

    public static String getFilterKey() {
        return filterKey;
    }

    public static String getEmptyMessage() {
        return emptyMessage;
    }

    /** Fetches the settings in the background, then runs onLoaded on the main thread, also after a failure. */
    public static void load(final Runnable onLoaded) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(fetch("/debug/settings"));
                    // A missing groups array or a bad body throws before any field is written, so
                    // the failure path then leaves filterKey as it was.
                    JSONArray groups = json.getJSONArray("groups");
                    List<String> names = new ArrayList<>();
                    for (int i = 0; i < groups.length(); i++) {
                        names.add(groups.getString(i));
                    }
                    filterKey = json.optString("filter_key", null);
                    emptyMessage = json.optString("empty_message", "暂无可用配置");
                    // Assigned last, after the filter key and the message. For example,
                    // {"groups":["a","b"]} gives items [a, b], a null filter key and the default
                    // empty message.
                    items = names;
                } catch (Exception e) {
                    items = new ArrayList<>();
                    emptyMessage = "调试配置加载失败";
                }
                com.lorradex.task.TaskExecutor.execute(onLoaded);
            }
        });
    }

    /** The body of a GET of the path on the debug server; any status but 200 fails. */
    public static String fetch(String path) throws IOException {
        // The connection is disconnected in finally, on success and on a non-200 status alike.
        HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl + path).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
