package com.lorradex.kv;

/** An object storage opened by name; it stores as a KeyValueStore does. */
public interface ObjectStorage extends KeyValueStore {
}
