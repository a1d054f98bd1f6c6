package com.lorradex.settings;

import android.content.Context;

/** The storage settings, as the host sets them; all start at 0 (the file mode at MODE_PRIVATE). */
public class StorageSettings {
    private static final StorageSettings INSTANCE = new StorageSettings();

    public volatile int settingType;
    public volatile int cacheType;
    public volatile int flags;
    public volatile int storeMode = Context.MODE_PRIVATE;

    public static StorageSettings getInstance() {
        return INSTANCE;
    }

    public int getSettingType() {
        return settingType;
    }

    public int getCacheType() {
        return cacheType;
    }

    /** The file mode new stores are opened with. */
    public int getStoreOptions() {
        return storeMode;
    }

    public int getFlags() {
        return flags;
    }
}
