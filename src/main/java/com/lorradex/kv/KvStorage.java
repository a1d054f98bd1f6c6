package com.lorradex.kv;

/** A key-value storage opened by name; it stores as a KeyValueStore does. */
public interface KvStorage extends KeyValueStore {
}
