package com.lorradex.storage.remote;

import java.io.File;

/** Opens the storage of a cache entry, or of a file and its size. */
public interface RemoteCache {
    Storage open(CacheEntry entry);

    Storage openFile(File file, long size);

    boolean exists(CacheEntry entry);
}
