package com.lorradex.cache2;

/** A task the cache can throw out. */
public interface Evictable {
    void evict(double priority);
}
