/*
 * Opens and caches named storages of three kinds (preferences, KV storage and object storage)
 * behind the StorageService interface and a SparseArray dispatch in apply(Object). Each open path
 * builds a final name through StorageNames. loadOrCreate then returns the cached wrapper, or opens
 * a BackingStore through a StoreBuilder whose type follows StorageSettings and AppEnv, wraps it
 * with the matching factory and caches it. While no report is pending, opens are also counted per
 * name in entries. reportStats later posts those counts once to EventReporter and clears them,
 * after which counting stops.
 */
package com.lorradex.cache;

import android.util.SparseArray;

import com.lorradex.config.AppConfig;
import com.lorradex.app.AppEnv;
import com.lorradex.backend.builder.StoreBuilder;
import com.lorradex.bridge.AppScope;
import com.lorradex.bridge.StorageService;
import com.lorradex.kv.KeyValueStore;
import com.lorradex.kv.KeyValueStoreProxy;
import com.lorradex.kv.KvStorage;
import com.lorradex.kv.KvStorageProxy;
import com.lorradex.kv.ObjectStorage;
import com.lorradex.kv.ObjectStorageProxy;
import com.lorradex.kv.StorageDefaults;
import com.lorradex.meta.ClassInfo;
import com.lorradex.monitor.EventReporter;
import com.lorradex.naming.StorageNames;
import com.lorradex.service.ServiceRegistry;
import com.lorradex.settings.StorageSettings;
import com.lorradex.store.BackingStore;
import com.lorradex.thread.MainThread;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.json.JSONException;
import org.json.JSONObject;

@ClassInfo(data = {0, 1, 196, 45})
public final class StorageCache implements StorageService, Function {
    // Creation statistics per final storage name, filled by registerStorage and emptied by the
    // delayed task in reportStats.
    public static final Map<String, CacheEntry> entries = new ConcurrentHashMap<String, CacheEntry>();
    // Turns true once reportStats wins its compareAndSet. Nothing in this class sets it back, so
    // from then on loadOrCreate skips registerStorage and no second report is scheduled.
    public static final AtomicBoolean flushScheduled = new AtomicBoolean(false);
    // Wrapper caches, one per storage kind, keyed by the final name; a stored wrapper is returned
    // for every later open of that name.
    public static final Map<String, KeyValueStore> prefsCache = new ConcurrentHashMap<>();
    public static final Map<String, KvStorage> kvCache = new ConcurrentHashMap<>();
    public static final Map<String, ObjectStorage> objectCache = new ConcurrentHashMap<>();
    // Each factory wraps the opened BackingStore in the adapter for its kind; loadOrCreate is
    // handed the factory matching the cache it receives.
    public static final StorageFactory<KeyValueStore> prefsFactory = new StorageFactory<KeyValueStore>() {
        public KeyValueStore create(BackingStore store) {
            return new SharedPreferencesAdapter(store);
        }
    };
    public static final StorageFactory<KvStorage> kvFactory = new StorageFactory<KvStorage>() {
        public KvStorage create(BackingStore store) {
            return new KvStorageAdapter(store);
        }
    };
    public static final StorageFactory<ObjectStorage> objectFactory = new StorageFactory<ObjectStorage>() {
        public ObjectStorage create(BackingStore store) {
            return new ObjectStorageAdapter(store);
        }
    };
    // Set only by the -6 case of apply(Object).
    public Object ats_proxy_ref;

    private interface StorageFactory<S> {
        S create(BackingStore store);
    }

    @ClassInfo(data = {0, 1, 196, 320})
    private static final class CacheEntry {
        public int createCount;
        public int createType;
        public final WeakReference<BackingStore> storageRef;
        public int settingType;

        public CacheEntry(BackingStore store) {
            this.storageRef = new WeakReference<>(store);
        }

        public BackingStore getStorage() {
            return this.storageRef.get();
        }

        // Counts every recorded open but keeps only the latest types. For example, opens with
        // create types 1 and then 3 give createCount 2 and createType 3.
        public synchronized void recordCreate(int createType, int settingType) {
            this.createCount++;
            this.createType = createType;
            this.settingType = settingType;
        }

        public synchronized JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("create_count", this.createCount);
            json.put("create_type", this.createType);
            json.put("setting_type", this.settingType);
            return json;
        }
    }

    public static Map<String, CacheEntry> getEntries() {
        return entries;
    }

    // Returns the cached storage for the name, or opens, records and caches a new one.
    private static <S> S loadOrCreate(Map<String, S> cache, String name, AppScope scope, int type, StorageFactory<S> storageFactory) {
        // A cache hit returns at once, without opening or recording anything.
        S cached = cache.get(name);
        if (cached != null) {
            return cached;
        }
        // Only a non-null scope that reports itself isolated makes the store isolated; a null
        // scope counts as not isolated.
        BackingStore store = openStorage(name, scope != null && scope.isIsolated(), type);
        // Registration runs before the null check, but registerStorage ignores a null store
        // itself.
        if (!flushScheduled.get()) {
            registerStorage(name, store);
        }
        // A failed open returns the shared empty storage and caches nothing, so the next call for
        // the same name tries to open again.
        if (store == null) {
            return (S) StorageDefaults.EMPTY_STORAGE;
        }
        S storage = storageFactory.create(store);
        cache.put(name, storage);
        return storage;
    }

    private static boolean hasGmPrefix(String name) {
        // Requires at least one character after the prefix. stripPrefix turns "gm_cfg" into "cfg",
        // while "gm_" alone and null pass through unchanged.
        return name != null && name.startsWith("gm_") && name.length() > 3;
    }

    public static String stripPrefix(String name) {
        return hasGmPrefix(name) ? name.substring(3) : name;
    }

    private static BackingStore openStorage(String name, boolean isolated, int type) {
        // Type 1 always uses a builder of store type 1; any other type goes through
        // createDefaultBuilder, whose store type follows the current settings.
        if (type == 1) {
            return createBuilder().setIsolated(isolated).setName(name).build();
        }
        return createDefaultBuilder().setIsolated(isolated).setName(name).build();
    }

    // Only a Boolean true under the key counts; a missing key, a null map or the String "true" all
    // give false. The same holds for keep_original_sp_name below.
    private static boolean isNoAppidPrefix(Map<String, Object> map) {
        if (map == null) {
            return false;
        }
        Object value = map.get("no_appid_prefix");
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return false;
    }

    private static boolean isKeepOriginalSpName(Map<String, Object> map) {
        if (map == null) {
            return false;
        }
        Object value = map.get("keep_original_sp_name");
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        return false;
    }

    private static StoreBuilder createBuilder() {
        return new StoreBuilder().setContext(AppConfig.getContext()).setType(1);
    }

    // Checks run in order. The AppEnv flag with an OS version below 7900 gives 4; a setting type
    // of 1 or above 20 gives 2; otherwise the result is 1 if the default builder reports itself
    // available, else 0. For example, setting type 25 gives 2, while setting type 3 depends on
    // availability.
    public static int getStorageType() {
        if (AppEnv.flagBit1 && AppEnv.osVersion < 7900) {
            return 4;
        }
        int settingType = StorageSettings.getInstance().getSettingType();
        if (settingType == 1) {
            return 2;
        }
        if (settingType > 20) {
            return 2;
        }
        return createDefaultBuilder().isAvailable() ? 1 : 0;
    }

    private static void registerStorage(String name, Object store) {
        if (store == null) {
            return;
        }
        // putIfAbsent makes two threads registering the same name at once end up with one entry,
        // on which both record.
        CacheEntry cacheEntry = getEntries().get(name);
        if (cacheEntry == null) {
            cacheEntry = new CacheEntry((BackingStore) store);
            CacheEntry existing = getEntries().putIfAbsent(name, cacheEntry);
            // If another thread's entry already holds this very store, this open is not counted a
            // second time. Otherwise the creation is recorded, either on the freshly inserted
            // entry or on the existing one, whose weak reference keeps pointing at its first
            // store.
            if (existing != null && existing.getStorage() == store) {
                return;
            }
            if (existing != null) {
                cacheEntry = existing;
            }
        }
        cacheEntry.recordCreate(((BackingStore) store).getCreateType(), StorageSettings.getInstance().getSettingType());
    }

    // Reports the collected creation statistics once, a few seconds after the first call.
    public static void reportStats() {
        // The cheap checks skip work when a report is already pending or nothing was recorded;
        // compareAndSet then lets only one of several concurrent callers schedule the report.
        if (flushScheduled.get() || getEntries().isEmpty() || !flushScheduled.compareAndSet(false, true)) {
            return;
        }
        // Runs on the main-thread handler after 3000 ms. Because flushScheduled is already true,
        // opens made during the wait are not added to entries.
        MainThread.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                JSONObject report = new JSONObject();
                try {
                    report.put("kv_cache_type", StorageSettings.getInstance().getCacheType());
                    for (Map.Entry entry : StorageCache.getEntries().entrySet()) {
                        report.put((String) entry.getKey(), ((CacheEntry) entry.getValue()).toJson());
                    }
                    // Entries are cleared only after all of them were written. If writing throws,
                    // they stay, and the report is still sent with whatever was added plus an
                    // error field.
                    StorageCache.getEntries().clear();
                } catch (Throwable th) {
                    try {
                        report.put("error", String.valueOf(th));
                    } catch (JSONException unused) {
                    }
                }
                EventReporter.getInstance().report("kv_cache_type", report);
            }
        }, 3000);
    }

    // Proxy dispatch: slot 0 holds the operation code, the following slots its arguments.
    public Object apply(Object sparseArray) {
        // Slot 1 holds a scope id resolved through ServiceRegistry, or null for no scope; slot 2
        // holds the storage name. For codes 4 to 6, slot 3 holds the Integer type and slot 4 the
        // options map; slot 3 is unboxed directly, so a missing value there throws. Non-null
        // results are wrapped in the proxy for their kind, and unknown codes or non-SparseArray
        // input give null.
        if (sparseArray instanceof SparseArray) {
            Object code = ((SparseArray) sparseArray).get(0);
            if (code instanceof Integer) {
                switch (((Integer) code).intValue()) {
                    case -6:
                        this.ats_proxy_ref = ((SparseArray) sparseArray).get(1);
                        break;
                    case 1: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        KeyValueStore store = openPrefs(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, (String) ((SparseArray) sparseArray).get(2));
                        return store != null ? new KeyValueStoreProxy(store) : null;
                    }
                    case 2: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        KvStorage storage = openKvStorage(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, (String) ((SparseArray) sparseArray).get(2));
                        return storage != null ? new KvStorageProxy(storage) : null;
                    }
                    case 3: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        ObjectStorage storage = openObjectStorage(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, (String) ((SparseArray) sparseArray).get(2));
                        return storage != null ? new ObjectStorageProxy(storage) : null;
                    }
                    case 4: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        String name = (String) ((SparseArray) sparseArray).get(2);
                        KeyValueStore store = openPrefsWithOptions(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, name, ((Integer) ((SparseArray) sparseArray).get(3)).intValue(), (Map) ((SparseArray) sparseArray).get(4));
                        return store != null ? new KeyValueStoreProxy(store) : null;
                    }
                    case 5: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        String name = (String) ((SparseArray) sparseArray).get(2);
                        KvStorage storage = openKvStorageWithOptions(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, name, ((Integer) ((SparseArray) sparseArray).get(3)).intValue(), (Map) ((SparseArray) sparseArray).get(4));
                        return storage != null ? new KvStorageProxy(storage) : null;
                    }
                    case 6: {
                        String scopeId = (String) ((SparseArray) sparseArray).get(1);
                        String name = (String) ((SparseArray) sparseArray).get(2);
                        ObjectStorage storage = openObjectStorageWithOptions(scopeId != null ? ServiceRegistry.resolveScope(scopeId) : null, name, ((Integer) ((SparseArray) sparseArray).get(3)).intValue(), (Map) ((SparseArray) sparseArray).get(4));
                        return storage != null ? new ObjectStorageProxy(storage) : null;
                    }
                }
            }
        }
        return null;
    }

    public KeyValueStore openPrefs(AppScope scope, String name) {
        // Strips the gm_ prefix before naming, so "gm_cfg" and "cfg" reach the same cached store;
        // openObjectStorage and the option variants keep the prefix.
        if (hasGmPrefix(name)) {
            name = stripPrefix(name);
        }
        return loadOrCreate(prefsCache, StorageNames.prefsName(scope, name), scope, 0, prefsFactory);
    }

    public KvStorage openKvStorage(AppScope scope, String name) {
        if (hasGmPrefix(name)) {
            name = stripPrefix(name);
        }
        return loadOrCreate(kvCache, StorageNames.kvName(scope, name), scope, 0, kvFactory);
    }

    public ObjectStorage openObjectStorage(AppScope scope, String name) {
        return loadOrCreate(objectCache, StorageNames.objectName(scope, name), scope, 0, objectFactory);
    }

    public KeyValueStore openPrefsWithOptions(AppScope scope, String name, int type, Map<String, Object> options) {
        // The app id prefix is left off only when options holds Boolean true under
        // no_appid_prefix.
        boolean appidPrefix = !isNoAppidPrefix(options);
        return loadOrCreate(prefsCache, StorageNames.prefsName(scope, name, appidPrefix), scope, mapSettingType(type), prefsFactory);
    }

    public KvStorage openKvStorageWithOptions(AppScope scope, String name, int type, Map<String, Object> options) {
        boolean appidPrefix = !isNoAppidPrefix(options);
        // With keep_original_sp_name set, the raw name serves as both cache key and store name,
        // bypassing StorageNames.
        return loadOrCreate(kvCache, isKeepOriginalSpName(options) ? name : StorageNames.kvName(scope, name, appidPrefix), scope, mapSettingType(type), kvFactory);
    }

    public ObjectStorage openObjectStorageWithOptions(AppScope scope, String name, int type, Map<String, Object> options) {
        return loadOrCreate(objectCache, StorageNames.objectNameWithOptions(scope, name), scope, mapSettingType(type), objectFactory);
    }

    private static StoreBuilder createDefaultBuilder() {
        int settingType = StorageSettings.getInstance().getSettingType();
        // Maps the setting type to a store type: 0 and 2 give 2, while 1 and any other value give
        // 1 (for example, 5 gives 1). The AppEnv flag with an OS version below 7900 then forces 1.
        int type = (settingType != 0 && (settingType == 1 || settingType != 2)) ? 1 : 2;
        if (AppEnv.flagBit1 && AppEnv.osVersion < 7900) {
            type = 1;
        }
        if (AppEnv.flagBit1) {
        }
        return new StoreBuilder().setContext(AppConfig.getContext()).setType(type).setOptions(StorageSettings.getInstance().getStoreOptions());
    }

    private static int mapSettingType(int type) {
        // Passes 1 and 2 through and turns any other value into 0, which openStorage sends down
        // the default builder path; for example, 5 becomes 0.
        if (type == 2) {
            return 2;
        }
        if (type == 1) {
            return 1;
        }
        return 0;
    }
}
