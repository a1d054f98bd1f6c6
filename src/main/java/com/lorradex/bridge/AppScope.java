package com.lorradex.bridge;

/** The app a storage belongs to, by its id. */
public class AppScope {
    private final String id;
    private final boolean isolated;

    public AppScope(String id, boolean isolated) {
        this.id = id;
        this.isolated = isolated;
    }

    public String getId() {
        return id;
    }

    /** True for a scope other than the host app's own: its stores are kept apart. */
    public boolean isIsolated() {
        return isolated;
    }
}
