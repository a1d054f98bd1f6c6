/*
 * Wraps one SharedPreferences file with typed puts, reads that take a default, and listener
 * registration. Every put, remove and clear opens its own editor and applies it by itself, so each
 * change goes to disk separately. createType is only stored and returned.
 */
package com.lorradex.store;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * A store on one Android SharedPreferences file. Each put and remove is applied at once, so a
 * later read sees it; commit waits until the writes are on disk, apply starts writing them.
 */
public class BackingStore {
    private final SharedPreferences prefs;
    private final int createType;

    public BackingStore(SharedPreferences prefs, int createType) {
        this.prefs = prefs;
        this.createType = createType;
    }

    /** The type of the builder that created this store. */
    public int getCreateType() {
        return createType;
    }

    public void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public void put(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public void put(String key, float value) {
        prefs.edit().putFloat(key, value).apply();
    }

    public void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public void put(String key, Set<String> value) {
        prefs.edit().putStringSet(key, value).apply();
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    /**
     * Removes every key in the preferences file, not only the keys written through this class.
     */
    public void clear() {
        prefs.edit().clear().apply();
    }

    public void commit() {
        prefs.edit().commit();
    }

    public void apply() {
        prefs.edit().apply();
    }

    /**
     * A key that holds another type makes the read throw ClassCastException; the default is
     * returned only when the key is absent.
     */
    public int getInt(String key, int def) {
        return prefs.getInt(key, def);
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs.getBoolean(key, def);
    }

    public String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    /**
     * The returned set must not be modified, so copy it before changing it.
     */
    public Set<String> getStringSet(String key, Set<String> def) {
        return prefs.getStringSet(key, def);
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    /**
     * Each call returns a new editor, and its changes stay unwritten until the caller commits or
     * applies that same editor.
     */
    public SharedPreferences.Editor edit() {
        return prefs.edit();
    }

    /**
     * SharedPreferences keeps listeners by weak reference, so the caller must hold a strong
     * reference or the listener may stop being called.
     */
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
    }
}
