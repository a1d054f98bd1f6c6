package com.lorradex.cache2;

import java.io.File;

/** One cache entry as the loader sees it. */
public interface EntryInfo {
    long getTimestamp();

    int getSlot();

    boolean hasSlot();

    boolean isLocked();

    File getFile();

    boolean isValid();

    int getLength();

    boolean hasData();
}
