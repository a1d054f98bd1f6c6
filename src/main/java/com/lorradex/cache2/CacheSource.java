package com.lorradex.cache2;

/** A cache whose entries are opened for editing and whose tasks can be cancelled or evicted. */
public interface CacheSource {
    CacheEditor open(CacheRequest request);

    void remove(CacheRequest request);

    void purge(CacheRequest request);

    void clearAll();
}
