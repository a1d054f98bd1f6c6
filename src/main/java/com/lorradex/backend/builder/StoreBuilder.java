package com.lorradex.backend.builder;

import android.content.Context;

import com.lorradex.store.BackingStore;

/**
 * Builds a BackingStore on the Android SharedPreferences file of the given name. An isolated
 * store gets a file of its own, apart from the host app's file of the same name.
 */
public class StoreBuilder {
    private Context context;
    private int type;
    private boolean isolated;
    private String name;
    private int mode = Context.MODE_PRIVATE;

    public StoreBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    /** Recorded as the store's create type. */
    public StoreBuilder setType(int type) {
        this.type = type;
        return this;
    }

    public StoreBuilder setIsolated(boolean isolated) {
        this.isolated = isolated;
        return this;
    }

    public StoreBuilder setName(String name) {
        this.name = name;
        return this;
    }

    /** The file mode the SharedPreferences file is opened with. */
    public StoreBuilder setOptions(int mode) {
        this.mode = mode;
        return this;
    }

    /** Whether a store can be built: the library has been given a context. */
    public boolean isAvailable() {
        return context != null;
    }

    /** The store, or null without a context or a name. */
    public BackingStore build() {
        if (!isAvailable() || name == null) {
            return null;
        }
        return new BackingStore(context.getSharedPreferences(isolated ? "isolated_" + name : name, mode), type);
    }
}
