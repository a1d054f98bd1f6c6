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

/**
 * Static entry points. Each call looks up "storage_service" again, so a service registered later
 * is picked up.
 */
@com.lorradex.meta.ClassInfo(data = {0, 1, 196, 20})
public class StorageProvider {
    private static AppScope resolveNamespace(String str) {
        return ServiceRegistry.resolveScope(str);
    }

    public static KvStorage getKvStorage(String str, String str2) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            // With no service registered, callers get the shared empty storage rather than null.
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openKvStorage(resolveNamespace(str), str2);
    }

    public static KeyValueStore getPrefs(String str, String str2) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openPrefs(resolveNamespace(str), str2);
    }

    public static ObjectStorage getObjectStorage(String str, String str2) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openObjectStorage(resolveNamespace(str), str2);
    }

    public static KeyValueStore getPrefsWithOptions(String str, String str2, int i, Map<String, Object> map) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openPrefsWithOptions(resolveNamespace(str), str2, i, map);
    }

    public static KvStorage getKvStorageWithOptions(String str, String str2, int i, Map<String, Object> map) {
        StorageService service = (StorageService) ServiceRegistry.getService("storage_service");
        if (service == null) {
            return StorageDefaults.EMPTY_STORAGE;
        }
        return service.openKvStorageWithOptions(resolveNamespace(str), str2, i, map);
    }

    // Bit tests on the settings flags. Flags 6 make both checks true, and flags 2 make only this
    // one true.
    public static boolean hasFlagBit2() {
        return (StorageSettings.getInstance().getFlags() & 2) == 2;
    }

    public static boolean hasFlagBit4() {
        return (StorageSettings.getInstance().getFlags() & 4) == 4;
    }
}
