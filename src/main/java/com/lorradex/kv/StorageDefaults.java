/*
 * Provides a no-op storage that serves as both KvStorage and ObjectStorage through the shared
 * instance EMPTY_STORAGE. Every write is discarded, whether through put, remove or clear, or
 * through the SharedPreferences Editor. Every read returns the caller's default, getAll an empty
 * map and contains false, so nothing written is ever seen again.
 */
package com.lorradex.kv;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The empty storage: it keeps nothing, so every read gives its default. */
public class StorageDefaults implements KvStorage, ObjectStorage {
    public static final StorageDefaults EMPTY_STORAGE = new StorageDefaults();

    /**
     * One shared editor serves every edit call; its put methods return itself so chained calls
     * still work, and commit reports false because nothing is written.
     */
    private static final Editor EMPTY_EDITOR = new Editor() {
        public Editor putString(String key, String value) { return this; }
        public Editor putStringSet(String key, Set<String> values) { return this; }
        public Editor putInt(String key, int value) { return this; }
        public Editor putLong(String key, long value) { return this; }
        public Editor putFloat(String key, float value) { return this; }
        public Editor putBoolean(String key, boolean value) { return this; }
        public Editor remove(String key) { return this; }
        public Editor clear() { return this; }
        public boolean commit() { return false; }
        public void apply() { }
    };

    public void put(String key, int value) { }
    public void put(String key, long value) { }
    public void put(String key, float value) { }
    public void put(String key, boolean value) { }
    public void put(String key, String value) { }
    public void put(String key, Set<String> value) { }
    public void remove(String key) { }
    public void clear() { }
    public void commit() { }
    public void apply() { }
    /**
     * Each typed get returns def unchanged, including a null String or Set default.
     */
    public int get(String key, int def) { return def; }
    public long get(String key, long def) { return def; }
    public float get(String key, float def) { return def; }
    public boolean get(String key, boolean def) { return def; }
    public String get(String key, String def) { return def; }
    public Set<String> get(String key, Set<String> def) { return def; }
    public String getString(String key, String def) { return def; }
    public Set<String> getStringSet(String key, Set<String> def) { return def; }
    public int getInt(String key, int def) { return def; }
    public long getLong(String key, long def) { return def; }
    public float getFloat(String key, float def) { return def; }
    public boolean getBoolean(String key, boolean def) { return def; }
    /**
     * An immutable empty map, so a caller that tries to modify it gets
     * UnsupportedOperationException.
     */
    public Map<String, ?> getAll() { return Collections.emptyMap(); }
    public boolean contains(String key) { return false; }
    public Editor edit() { return EMPTY_EDITOR; }
    /**
     * Listeners are neither stored nor called, since no value here ever changes.
     */
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
}
