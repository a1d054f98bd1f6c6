/*
 * Opens a named storage for an app scope in one of three forms: key-value preferences, KvStorage
 * or ObjectStorage; the WithOptions variants also take a type and an options map.
 */
package com.lorradex.bridge;

import com.lorradex.kv.KeyValueStore;
import com.lorradex.kv.KvStorage;
import com.lorradex.kv.ObjectStorage;

import java.util.Map;

/** Opens the storages of a scope by name. */
public interface StorageService {
    KeyValueStore openPrefs(AppScope scope, String name);

    KvStorage openKvStorage(AppScope scope, String name);

    ObjectStorage openObjectStorage(AppScope scope, String name);

    KeyValueStore openPrefsWithOptions(AppScope scope, String name, int type, Map<String, Object> options);

    KvStorage openKvStorageWithOptions(AppScope scope, String name, int type, Map<String, Object> options);
}
