/*
 * Checks the Forwarding* adapters around the cache interfaces. Each adapter is built either from
 * the interface itself or from another adapter cast to Function, so most calls pass through two
 * adapter layers and still reach the real CacheManager, a RequestEntryInfo, a lambda value store
 * or an anonymous AsyncStore with their arguments unchanged.
 */
package com.lorradex.cache2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class CacheBridgeTest {

    /**
     * Builds a request that returns the fixed path, key, slot and length it was given.
     */
    private static CacheRequest request(String path, String key, int slot, int length) {
        return new CacheRequest() {
            public String getPath() { return path; }
            public String getKey() { return key; }
            public int getSlot() { return slot; }
            public int getLength() { return length; }
        };
    }

    @Test
    public void cacheSourceThroughForwardingCachePairReachesManagerTasks() {
        CacheManager manager = new CacheManager();
        // The outer ForwardingCache wraps the inner one as a raw Function, and the inner wraps the
        // manager.
        CacheSource client = new ForwardingCache((Function) new ForwardingCache((CacheSource) manager));
        CacheRequest a = request("/cache/a", "ka", 1, 10);
        CacheRequest b = request("/cache/b", "kb", 2, 20);

        assertNotNull(client.open(a));
        assertNotNull(client.open(b));
        // An entry built from the same request is the key used to look up the manager's
        // loadFactory tasks; open has registered a read task for it.
        EntryInfo entryA = manager.new RequestEntryInfo(a);
        assertNotNull(manager.loadFactory.getReadTask(entryA));

        // remove drops the read task and keeps the write task; purge then drops the write task,
        // and clearAll empties both maps.
        client.remove(a);
        assertNull(manager.loadFactory.getReadTask(entryA));
        assertNotNull(manager.loadFactory.getWriteTask(entryA));
        client.purge(a);
        assertNull(manager.loadFactory.getWriteTask(entryA));

        client.clearAll();
        assertTrue(manager.loadFactory.getReadTasks().isEmpty());
        assertTrue(manager.loadFactory.getWriteTasks().isEmpty());
    }

    @Test
    public void entryValueAndAsyncStoresCrossTheirBridges() {
        EntryInfo local = new CacheManager().new RequestEntryInfo(request("/cache/e", "k", 3, 7));
        EntryInfo entry = new ForwardingEntryInfo((Function) new ForwardingEntryInfo(local));
        // Path, slot, flags, length and a zero timestamp all come through two layers from the
        // request.
        assertEquals(new File("/cache/e"), entry.getFile());
        assertEquals(3, entry.getSlot());
        assertTrue(entry.hasSlot() && entry.hasData());
        assertEquals(7, entry.getLength());
        assertEquals(0L, entry.getTimestamp());
        // A single wrap directly around the entry gives the same values.
        EntryInfo wrapped = new ForwardingEntryInfo(local);
        assertEquals(new File("/cache/e"), wrapped.getFile());
        assertTrue(wrapped.hasData() && wrapped.getSlot() == 3 && wrapped.getLength() == 7);

        List<Object> puts = new ArrayList<>();
        // The two-layer store records both index and value; the single wrap in the next line goes
        // to a lambda that records only the value, which gives [4, v, w].
        ValueStore values = new ForwardingValueStore((Function) new ForwardingValueStore(
                (index, value) -> { puts.add(index); puts.add(value); }));
        values.put(4, "v");
        new ForwardingValueStore((index, value) -> puts.add(value)).put(5, "w");
        assertEquals(List.of(4, "v", "w"), puts);

        List<Object> calls = new ArrayList<>();
        // Each call records its name and then the callback it received, two slots per call.
        AsyncStore store = new ForwardingAsyncStore((Function) new ForwardingAsyncStore(new AsyncStore() {
            public void fetch(String uuid, StoreCallback cb) { calls.add("fetch " + uuid); calls.add(cb); }
            public void delete(String uuid, StoreCallback cb) { calls.add("delete " + uuid); calls.add(cb); }
        }));
        store.fetch("u1", new StoreCallback() {});
        store.delete("u2", null);
        new ForwardingAsyncStore((AsyncStore) store).delete("u3", null);
        assertEquals("fetch u1", calls.get(0));
        // A non-null callback arrives wrapped in ForwardingStoreCallback, not as the original
        // object.
        assertTrue(calls.get(1) instanceof ForwardingStoreCallback);
        assertEquals("delete u2", calls.get(2));
        // A null callback stays null across the adapters.
        assertNull(calls.get(3));
        // A third layer, built by wrapping the forwarding store as a plain AsyncStore, still
        // reaches the inner store.
        assertEquals("delete u3", calls.get(4));
    }
}
