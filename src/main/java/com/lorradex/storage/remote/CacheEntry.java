package com.lorradex.storage.remote;

import java.io.File;

/** A cache entry: its folder and its size. */
public interface CacheEntry {
    File getFile();

    long getSize();
}
