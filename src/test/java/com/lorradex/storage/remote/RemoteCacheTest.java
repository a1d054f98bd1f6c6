/*
 * Checks that RemoteCacheClient, reached directly or through proxies, stores keyed strings and
 * byte arrays in a folder on disk, so handles opened on one path see each other's writes and
 * deletes. It also checks that a folder's byte cap is its entry size times a scale, and that
 * overflow evicts the oldest values first.
 */
package com.lorradex.storage.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class RemoteCacheTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static CacheEntry entry(File folder, long size) {
        return new CacheEntry() {
            public File getFile() { return folder; }
            public long getSize() { return size; }
        };
    }

    @Test
    public void remoteCacheClientServesLocalCacheThroughProxies() throws Exception {
        File folder = new File(tmp.getRoot(), "entry");
        // Straight to the client, and through a proxy pair in front of it.
        RemoteCache direct = new RemoteCacheProxy((Function) new RemoteCacheClient());
        RemoteCache paired = new RemoteCacheProxy((Function) new RemoteCacheProxy((RemoteCache) new RemoteCacheClient()));

        assertFalse(direct.exists(entry(folder, 0)));
        Storage writer = direct.open(entry(folder, 0));
        // Opening the folder through one proxy makes it exist for the other, because both reach
        // the same folder.
        assertTrue(paired.exists(entry(folder, 0)));
        assertTrue(writer.putString("name", "lorra"));
        assertTrue(writer.putBytes("raw", new byte[] {1, 2, 3}));

        Storage reader = paired.openFile(folder, 0L);
        assertEquals(folder, reader.getFile());
        assertEquals("lorra", reader.getString("name"));
        try (InputStream in = reader.openStream("raw")) {
            assertEquals(1, in.read());
        }
        assertEquals(2, reader.count());
        // Size counts content bytes: five for lorra plus three raw bytes.
        assertEquals(8, reader.getSize());
        assertTrue(reader.contains("raw") && reader.remove("raw"));
        assertEquals(1, writer.count());
        writer.clear();
        assertEquals(0, reader.count());
    }

    @Test
    public void entrySizeTimesScaleCapsTheFolder() {
        Storage storage = new RemoteCacheProxy((Function) new RemoteCacheClient())
                .openFile(new File(tmp.getRoot(), "capped"), 10L);
        assertTrue(storage.putString("a", "12345"));
        assertTrue(storage.putString("b", "123"));
        assertEquals(8, storage.getSize());
        storage.setScale(0.0);
        // A scale of 0 caps the folder at zero bytes, which evicts both values.
        assertEquals(0, storage.count());

        // Values written back to back, often within one millisecond, still go oldest first.
        storage.setScale(1.0);
        for (int i = 0; i < 200; i++) {
            assertTrue(storage.putString("v" + i, "12345"));
            assertTrue(i == 0 || storage.contains("v" + (i - 1)));
        }
        // With a 10-byte cap each five-byte put evicts the oldest value and never the one just
        // written, so two values remain.
        assertEquals(2, storage.count());
    }
}
