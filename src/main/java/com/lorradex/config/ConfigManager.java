package com.lorradex.config;

import com.lorradex.queue.RequestConfig;

/** Holds the request config in force; until one is set, fill type 0 sends no request. */
public class ConfigManager {

    private static volatile RequestConfig config = new RequestConfig(0, false, 0);

    public static RequestConfig getConfig() {
        return config;
    }

    public static void setConfig(RequestConfig requestConfig) {
        config = requestConfig;
    }
}
