package com.lorradex.cache2;

/** What a caller asks the cache for: the entry's path and key, its slot and its length. */
public interface CacheRequest {
    String getPath();

    String getKey();

    int getSlot();

    int getLength();
}
