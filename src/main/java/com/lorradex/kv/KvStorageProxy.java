package com.lorradex.kv;

/** Answers a peer's messages for a KvStorage, with the codes of KeyValueStoreProxy. */
public class KvStorageProxy extends KeyValueStoreProxy {
    public KvStorageProxy(KvStorage target) {
        super(target);
    }
}
