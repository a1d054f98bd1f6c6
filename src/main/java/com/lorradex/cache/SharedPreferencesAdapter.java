package com.lorradex.cache;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.lorradex.kv.KeyValueStore;
import com.lorradex.store.BackingStore;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Exposes a BackingStore as KeyValueStore by forwarding every call. It keeps no state except the
 * delegate and the proxy reference.
 */
@com.lorradex.meta.ClassInfo(data = {0, 1, 196, 21})
public class SharedPreferencesAdapter implements KeyValueStore, Function {
    public final BackingStore delegate;
    public Object ats_proxy_ref;

    public SharedPreferencesAdapter(BackingStore store) {
        this.delegate = store;
    }

    // Only code -6 is handled, storing slot 1. The result is always null.
    public Object apply(Object sparseArray) {
        if ((sparseArray instanceof SparseArray) && (((SparseArray) sparseArray).get(0) instanceof Integer) && ((Integer) ((SparseArray) sparseArray).get(0)).intValue() == -6) {
            this.ats_proxy_ref = ((SparseArray) sparseArray).get(1);
        }
        return null;
    }

    @Override
    public void put(String str, int i) {
        this.delegate.put(str, i);
    }

    @Override
    public void put(String str, long j) {
        this.delegate.put(str, j);
    }

    @Override
    public void put(String str, float f) {
        this.delegate.put(str, f);
    }

    @Override
    public void put(String str, boolean z) {
        this.delegate.put(str, z);
    }

    @Override
    public void put(String str, String str2) {
        this.delegate.put(str, str2);
    }

    @Override
    public void put(String str, Set<String> set) {
        this.delegate.put(str, set);
    }

    @Override
    public void remove(String str) {
        this.delegate.remove(str);
    }

    @Override
    public void clear() {
        this.delegate.clear();
    }

    @Override
    public void commit() {
        this.delegate.commit();
    }

    @Override
    public void apply() {
        this.delegate.apply();
    }

    // Overloads are chosen by the default value's static type. get(key, 0) reads an int, and
    // get(key, 0L) reads a long. Each overload makes the same delegate call as its named getter.
    @Override
    public int get(String str, int i) {
        return this.delegate.getInt(str, i);
    }

    @Override
    public long get(String str, long j) {
        return this.delegate.getLong(str, j);
    }

    @Override
    public float get(String str, float f) {
        return this.delegate.getFloat(str, f);
    }

    @Override
    public boolean get(String str, boolean z) {
        return this.delegate.getBoolean(str, z);
    }

    @Override
    public String get(String str, String str2) {
        return this.delegate.getString(str, str2);
    }

    @Override
    public Set<String> get(String str, Set<String> set) {
        return this.delegate.getStringSet(str, set);
    }

    @Override
    public String getString(String str, String str2) {
        return this.delegate.getString(str, str2);
    }

    @Override
    public Set<String> getStringSet(String str, Set<String> set) {
        return this.delegate.getStringSet(str, set);
    }

    @Override
    public Map<String, ?> getAll() {
        return this.delegate.getAll();
    }

    @Override
    public int getInt(String str, int i) {
        return this.delegate.getInt(str, i);
    }

    @Override
    public long getLong(String str, long j) {
        return this.delegate.getLong(str, j);
    }

    @Override
    public float getFloat(String str, float f) {
        return this.delegate.getFloat(str, f);
    }

    @Override
    public boolean getBoolean(String str, boolean z) {
        return this.delegate.getBoolean(str, z);
    }

    @Override
    public boolean contains(String str) {
        return this.delegate.contains(str);
    }

    // Returns the delegate's editor, so edits made through it never pass through this adapter.
    @Override
    public SharedPreferences.Editor edit() {
        return this.delegate.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        // Registered on the delegate, so the same listener instance must be passed to unregister.
        this.delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
