package com.lorradex.cache2;

/** Fetches or deletes a stored item by uuid, telling the callback. */
public interface AsyncStore {
    void fetch(String uuid, StoreCallback callback);

    void delete(String uuid, StoreCallback callback);
}
