package com.lorradex.cache2;

/** Receives values by index. */
public interface ValueStore {
    void put(int index, Object value);
}
