package com.lorradex.kv;

import android.content.SharedPreferences;

import java.util.Set;

/**
 * A SharedPreferences that also writes: each put or remove takes effect at once, and get reads a
 * value by the static type of its default.
 */
public interface KeyValueStore extends SharedPreferences {
    void put(String key, int value);

    void put(String key, long value);

    void put(String key, float value);

    void put(String key, boolean value);

    void put(String key, String value);

    void put(String key, Set<String> value);

    void remove(String key);

    void clear();

    void commit();

    void apply();

    int get(String key, int def);

    long get(String key, long def);

    float get(String key, float def);

    boolean get(String key, boolean def);

    String get(String key, String def);

    Set<String> get(String key, Set<String> def);
}
