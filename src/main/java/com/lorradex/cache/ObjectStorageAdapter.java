package com.lorradex.cache;

import com.lorradex.kv.ObjectStorage;
import com.lorradex.store.BackingStore;

/** Exposes a BackingStore as ObjectStorage, forwarding as SharedPreferencesAdapter does. */
public class ObjectStorageAdapter extends SharedPreferencesAdapter implements ObjectStorage {
    public ObjectStorageAdapter(BackingStore store) {
        super(store);
    }
}
