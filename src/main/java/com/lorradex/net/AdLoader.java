/*
 * Runs one GET per enqueue on a new thread, and calls the callback from that thread. A server that
 * answers always leads to onSuccess, even for a non-2xx status; only an exception, such as a
 * timeout or an I/O error, leads to onFailure.
 */
package com.lorradex.net;

import com.lorradex.bridge.LoadCallback;
import com.lorradex.channel.TimingInfo;
import com.remote.bridge.LoadResult;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * An HTTP GET of one url, run on a thread of its own. The callback hears onSuccess with the
 * answer (successful for a 2xx status, with the body) or onFailure(-1, ...) when none came.
 */
public class AdLoader {
    private final String url;

    private AdLoader(String url) {
        this.url = url;
    }

    public static AdLoader newRequest(String url) {
        return new AdLoader(url);
    }

    public void enqueue(LoadCallback callback) {
        new Thread(() -> run(callback), "lorradex-load").start();
    }

    private void run(LoadCallback callback) {
        // Taken before connecting, so the timing covers the connect, the status and the body read.
        long start = System.currentTimeMillis();
        LoadResult result;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Ten seconds each for connecting and for every read; running out throws into the
            // failure path.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                int code = connection.getResponseCode();
                // For example, 204 gives success with an empty body, while 404 gives success false
                // and a null body that still goes to onSuccess.
                boolean success = code >= 200 && code < 300;
                String body = null;
                if (success) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    body = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                result = new LoadResult(success, body, new TimingInfo(start, System.currentTimeMillis()));
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            callback.onFailure(-1, String.valueOf(e), e);
            return;
        }
        // Called outside the try, so an exception thrown by the callback's onSuccess is not
        // reported again as onFailure.
        callback.onSuccess(result);
    }
}
