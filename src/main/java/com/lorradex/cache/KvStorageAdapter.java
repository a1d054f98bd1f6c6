package com.lorradex.cache;

import com.lorradex.kv.KvStorage;
import com.lorradex.store.BackingStore;

/** Exposes a BackingStore as KvStorage, forwarding as SharedPreferencesAdapter does. */
public class KvStorageAdapter extends SharedPreferencesAdapter implements KvStorage {
    public KvStorageAdapter(BackingStore store) {
        super(store);
    }
}
