package com.lorradex.util;

/** Cache keys of entries. */
public class CacheKeys {

    /** One key for a path and an entry key under it. */
    public static String build(String path, String key) {
        return path + "/" + key;
    }
}
