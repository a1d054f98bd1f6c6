/*
 * Static entry points that look up the service registered as "storage_service", resolve the scope
 * id and forward to the matching open method. When no service is registered they return
 * StorageDefaults.EMPTY_STORAGE, one value that serves as KV storage, preferences and object
 * storage alike, so that branch never yields null.
 */
package com.lorradex.cache;

import com.lorradex.bridge.AppScope;
import com.lorradex.bridge.StorageService;
import com.lorradex.kv.KeyValueStore;
import com.lorradex.kv.KvStorage;
import com.lorradex.kv.ObjectStorage;
import com.lorradex.kv.StorageDefaults;
import com.lorradex.service.ServiceRegistry;
import com.lorradex.settings.StorageSettings;

import java.util.Map;

@com.lorradex.meta.ClassInfo(data = {0, 1, 196, 20})
public class StorageProvider {
    // Forwards scopeId unchanged, null included, whereas StorageCache.apply passes a null scope
    // directly when the id is null.
    private static AppScope resolveNamespace(String scopeId) {
        return ServiceRegistry.resolveScope(scopeId);
    }

    public static KvStorage getKvStorage(String scopeId, String name) {
        // The lookup repeats on every call, so a service registered after an earlier miss is used
        // by the next call.
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openKvStorage(resolveNamespace(scopeId), name);
    }

    public static KeyValueStore getPrefs(String scopeId, String name) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openPrefs(resolveNamespace(scopeId), name);
    }

    public static ObjectStorage getObjectStorage(String scopeId, String name) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openObjectStorage(resolveNamespace(scopeId), name);
    }

    public static KeyValueStore getPrefsWithOptions(String scopeId, String name, int type, Map<String, Object> options) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openPrefsWithOptions(resolveNamespace(scopeId), name, type, options);
    }

    public static KvStorage getKvStorageWithOptions(String scopeId, String name, int type, Map<String, Object> options) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openKvStorageWithOptions(resolveNamespace(scopeId), name, type, options);
    }

    // Tests single bits of the settings flags: flags 6 set both bit 2 and bit 4, while flags 4 set
    // only bit 4.
    public static boolean hasFlagBit2() {
        return (StorageSettings.getInstance().getFlags() & 2) == 2;
    }

    public static boolean hasFlagBit4() {
        return (StorageSettings.getInstance().getFlags() & 4) == 4;
    }
}
