package com.lorradex.kv;

/** Answers a peer's messages for an ObjectStorage, with the codes of KeyValueStoreProxy. */
public class ObjectStorageProxy extends KeyValueStoreProxy {
    public ObjectStorageProxy(ObjectStorage target) {
        super(target);
    }
}
