/*
 * Adapts a BackingStore to the KeyValueStore interface by forwarding each read, write, commit and
 * listener call to the delegate given at construction. Its only own state is one reference slot
 * filled through apply(Object). StorageCache builds one adapter per opened store through its prefs
 * factory and caches it by storage name, so callers of one name share the same adapter and
 * delegate.
 */
package com.lorradex.cache;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.lorradex.kv.KeyValueStore;
import com.lorradex.store.BackingStore;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Implements both Function and KeyValueStore, so it has two apply overloads: apply(Object) for
 * Function and the argument-less apply() that KeyValueStore declares.
 */
@com.lorradex.meta.ClassInfo(data = {0, 1, 196, 21})
public class SharedPreferencesAdapter implements KeyValueStore, Function {
    // Final, so an adapter stays bound to one store for its whole lifetime.
    public final BackingStore delegate;
    // Set only by apply(Object) when its argument matches; nothing in this class reads it.
    public Object ats_proxy_ref;

    public SharedPreferencesAdapter(BackingStore store) {
        this.delegate = store;
    }

    // Acts only on a SparseArray whose slot 0 holds the Integer -6, and then keeps slot 1. Any
    // other argument, including null or a code such as 1, changes nothing. Returns null in every
    // case.
    public Object apply(Object sparseArray) {
        if ((sparseArray instanceof SparseArray) && (((SparseArray) sparseArray).get(0) instanceof Integer) && ((Integer) ((SparseArray) sparseArray).get(0)).intValue() == -6) {
            this.ats_proxy_ref = ((SparseArray) sparseArray).get(1);
        }
        return null;
    }

    // Java picks the put overload from the value's static type, so an int literal reaches the int
    // version, not the long one.
    @Override
    public void put(String key, int value) {
        this.delegate.put(key, value);
    }

    @Override
    public void put(String key, long value) {
        this.delegate.put(key, value);
    }

    @Override
    public void put(String key, float value) {
        this.delegate.put(key, value);
    }

    @Override
    public void put(String key, boolean value) {
        this.delegate.put(key, value);
    }

    @Override
    public void put(String key, String value) {
        this.delegate.put(key, value);
    }

    @Override
    public void put(String key, Set<String> value) {
        this.delegate.put(key, value);
    }

    @Override
    public void remove(String key) {
        this.delegate.remove(key);
    }

    @Override
    public void clear() {
        this.delegate.clear();
    }

    @Override
    public void commit() {
        this.delegate.commit();
    }

    // Distinct from apply(Object) above: it forwards to the delegate's apply and never touches
    // ats_proxy_ref.
    @Override
    public void apply() {
        this.delegate.apply();
    }

    // The get overloads choose the typed getter from the default's static type, so get(key, 0L)
    // and getLong(key, 0L) reach the same delegate call.
    @Override
    public int get(String key, int def) {
        return this.delegate.getInt(key, def);
    }

    @Override
    public long get(String key, long def) {
        return this.delegate.getLong(key, def);
    }

    @Override
    public float get(String key, float def) {
        return this.delegate.getFloat(key, def);
    }

    @Override
    public boolean get(String key, boolean def) {
        return this.delegate.getBoolean(key, def);
    }

    @Override
    public String get(String key, String def) {
        return this.delegate.getString(key, def);
    }

    @Override
    public Set<String> get(String key, Set<String> def) {
        return this.delegate.getStringSet(key, def);
    }

    @Override
    public String getString(String key, String def) {
        return this.delegate.getString(key, def);
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> def) {
        return this.delegate.getStringSet(key, def);
    }

    @Override
    public Map<String, ?> getAll() {
        return this.delegate.getAll();
    }

    @Override
    public int getInt(String key, int def) {
        return this.delegate.getInt(key, def);
    }

    @Override
    public long getLong(String key, long def) {
        return this.delegate.getLong(key, def);
    }

    @Override
    public float getFloat(String key, float def) {
        return this.delegate.getFloat(key, def);
    }

    @Override
    public boolean getBoolean(String key, boolean def) {
        return this.delegate.getBoolean(key, def);
    }

    @Override
    public boolean contains(String key) {
        return this.delegate.contains(key);
    }

    // Returns the delegate's own editor, so edits made through it bypass this adapter's put
    // methods.
    @Override
    public SharedPreferences.Editor edit() {
        return this.delegate.edit();
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        this.delegate.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }
}
