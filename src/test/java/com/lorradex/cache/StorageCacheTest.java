/*
 * Exercises the storage layer reached through StorageProvider after Ads.start registers the
 * storage service. It covers one cached store instance per name, how a name becomes a
 * SharedPreferences file name, and the SparseArray message protocol of StorageCache and its
 * proxies. It also covers the empty fallback store and the one-time stats report. The @Before
 * method clears every static cache and the flush flag and then re-runs initialize and start, so
 * each test begins with fresh instances and a registered service.
 */
package com.lorradex.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.SparseArray;

import com.lorradex.ads.Ads;
import com.lorradex.kv.KeyValueStore;
import com.lorradex.kv.KeyValueStoreProxy;
import com.lorradex.kv.KvStorageProxy;
import com.lorradex.kv.ObjectStorageProxy;
import com.lorradex.kv.StorageDefaults;
import com.lorradex.service.ServiceRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/** Storage opened through the library's start and StorageProvider, as the README shows it. */
@RunWith(RobolectricTestRunner.class)
public class StorageCacheTest {
    private Context context;
    /**
     * Package name used as the app id; by default a store named n lives in the preferences file
     * app + "_" + n.
     */
    private String app;

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        app = context.getPackageName();
        // The caches are static and outlive each test's SharedPreferences.
        StorageCache.prefsCache.clear();
        StorageCache.kvCache.clear();
        StorageCache.objectCache.clear();
        StorageCache.entries.clear();
        // Cleared so that reportStats can schedule a flush again in this test.
        StorageCache.flushScheduled.set(false);
        Ads.initialize();
        Ads.start(context);
    }

    /**
     * Puts argument i into slot i; slot 0 holds the operation code the receiver switches on.
     */
    private static SparseArray<Object> message(Object... slots) {
        SparseArray<Object> m = new SparseArray<>();
        for (int i = 0; i < slots.length; i++) m.put(i, slots[i]);
        return m;
    }

    @Test
    public void valuesSurviveIntoTheNextOpenOfTheSameName() {
        // The README's example.
        KeyValueStore prefs = StorageProvider.getPrefs(context.getPackageName(), "user");
        prefs.put("launches", prefs.get("launches", 0) + 1);

        // The same app and name return the same instance, so the value written above is visible.
        assertSame(prefs, StorageProvider.getPrefs(app, "user"));
        assertEquals(1, StorageProvider.getPrefs(app, "user").get("launches", 0));
        // The counter is written through to the file app_user.
        assertEquals(1, context.getSharedPreferences(app + "_user", Context.MODE_PRIVATE).getInt("launches", 0));
        StorageProvider.getKvStorage(app, "kv1").put("s", "v");
        assertEquals("v", StorageProvider.getKvStorage(app, "kv1").getString("s", null));
        StorageProvider.getObjectStorage(app, "obj1").put("b", true);
        assertSame(StorageProvider.getObjectStorage(app, "obj1"), StorageProvider.getObjectStorage(app, "obj1"));
        assertTrue(StorageProvider.getObjectStorage(app, "obj1").get("b", false));
    }

    @Test
    public void gmPrefixAndNamingOptions() {
        // A leading gm_ is stripped for prefs and kv stores, so both names share one instance.
        // "gm_" alone does not map to the empty name, and object storage does not strip the
        // prefix.
        assertSame(StorageProvider.getPrefs(app, "gm_n1"), StorageProvider.getPrefs(app, "n1"));
        assertSame(StorageProvider.getKvStorage(app, "gm_n1"), StorageProvider.getKvStorage(app, "n1"));
        assertNotSame(StorageProvider.getPrefs(app, "gm_"), StorageProvider.getPrefs(app, ""));
        assertNotSame(StorageProvider.getObjectStorage(app, "gm_n1"), StorageProvider.getObjectStorage(app, "n1"));

        // With a Boolean true for no_appid_prefix the file is named just "n2".
        StorageProvider.getPrefsWithOptions(app, "n2", 0, Collections.singletonMap("no_appid_prefix", true)).put("k", 2);
        assertEquals(2, context.getSharedPreferences("n2", Context.MODE_PRIVATE).getInt("k", 0));
        // Only a Boolean true counts: the string keeps the app id prefix.
        StorageProvider.getPrefsWithOptions(app, "n3", 0, Collections.singletonMap("no_appid_prefix", "true")).put("k", 3);
        assertEquals(3, context.getSharedPreferences(app + "_n3", Context.MODE_PRIVATE).getInt("k", 0));
        // The original name is kept as given, gm_ included.
        StorageProvider.getKvStorageWithOptions(app, "gm_n4", 1, Collections.singletonMap("keep_original_sp_name", true)).put("k", 4);
        assertEquals(4, context.getSharedPreferences("gm_n4", Context.MODE_PRIVATE).getInt("k", 0));
    }

    @Test
    public void sparseArrayOperationsAnswerWithWorkingProxies() {
        // Ads.start registered a StorageCache under "storage_service".
        StorageCache cache = (StorageCache) ServiceRegistry.getService("storage_service");
        // Code 1 with app and name opens a prefs proxy. On the proxy, code 1 puts, code 2 gets
        // with a default, and -5 returns the underlying store, the same instance StorageProvider
        // hands out.
        KeyValueStoreProxy prefs = (KeyValueStoreProxy) cache.apply(message(1, app, "p1"));
        prefs.apply(message(1, "k", 7L));
        assertEquals(7L, StorageProvider.getPrefs(app, "p1").get("k", 0L));
        assertEquals(7L, prefs.apply(message(2, "k", 0L)));
        assertSame(StorageProvider.getPrefs(app, "p1"), prefs.apply(message(-5)));

        Map<String, Object> keep = Collections.singletonMap("keep_original_sp_name", true);
        // Code 5 takes app, name, mode and an options map; keep_original_sp_name makes the file
        // "p2".
        KvStorageProxy kv = (KvStorageProxy) cache.apply(message(5, app, "p2", 0, keep));
        kv.apply(message(1, "s", "x"));
        assertEquals("x", context.getSharedPreferences("p2", Context.MODE_PRIVATE).getString("s", null));
        // Code 3 with a null app id opens object storage without a prefix, so the file is "p3".
        ObjectStorageProxy object = (ObjectStorageProxy) cache.apply(message(3, null, "p3"));
        object.apply(message(1, "f", 1.5f));
        assertEquals(1.5f, context.getSharedPreferences("p3", Context.MODE_PRIVATE).getFloat("f", 0), 0);
    }

    @Test
    public void emptyStoreWhenNoServiceIsRegistered() {
        // With no service registered, every lookup gives StorageDefaults.EMPTY_STORAGE, which
        // ignores put and answers get with the default.
        ServiceRegistry.registerService("storage_service", null);
        KeyValueStore prefs = StorageProvider.getPrefs(app, "e1");
        prefs.put("k", 1);
        assertSame(StorageDefaults.EMPTY_STORAGE, prefs);
        assertEquals(0, prefs.get("k", 0));
        assertSame(StorageDefaults.EMPTY_STORAGE, StorageProvider.getObjectStorage(app, "e1"));
        Ads.start(context); // registers the service again for the tests that follow
    }

    @Test
    public void reportStatsReportsOnce() {
        StorageProvider.getPrefs(app, "r1");
        // Two calls before the looper runs collapse into one scheduled report.
        StorageCache.reportStats();
        StorageCache.reportStats();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The first report emptied the entries, so this call logs nothing more; only one
        // EventReporter line exists at the end.
        StorageCache.reportStats();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals(1, ShadowLog.getLogsForTag("EventReporter").size());
        String report = ShadowLog.getLogsForTag("EventReporter").get(0).msg;
        // The report is tagged kv_cache_type 0 and counts one creation of the file app_r1.
        assertTrue(report, report.startsWith("kv_cache_type {\"kv_cache_type\":0,") && report.contains("\"" + app + "_r1\":{\"create_count\":1"));
        assertTrue(StorageCache.getEntries().isEmpty());
    }
}
