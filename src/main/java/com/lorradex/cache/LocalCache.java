/*
 * Stores values as files in per-entry folders: open creates the entry's folder and returns a
 * Folder bound to it and the entry's size limit, and exists checks for that folder. Each Folder
 * write stamps its file later than any earlier write in the process, then deletes oldest files
 * until the folder's total bytes fit the limit times the current scale. A Folder keeps no index,
 * so every size, count and trim lists the folder anew.
 */
package com.lorradex.cache;

import com.lorradex.storage.remote.CacheEntry;
import com.lorradex.storage.remote.Storage;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

/** A file cache: each entry is a folder of named values, one file per value. */
public class LocalCache {

    public Storage open(CacheEntry entry) {
        File folder = entry.getFile();
        // The result of mkdirs is not checked, so an existing folder keeps its files.
        folder.mkdirs();
        return new Folder(folder, entry.getSize());
    }

    public boolean exists(CacheEntry entry) {
        // Only the folder is checked, so an entry with an empty folder counts as present.
        return entry.getFile().isDirectory();
    }

    /**
     * The values under one entry's folder. Their bytes are held to the entry's size times the
     * scale (no cap when the size is 0 or less); the oldest values go first.
     */
    static class Folder implements Storage {

        /** The stamp of the last value written, in any folder. */
        private static final AtomicLong lastStamp = new AtomicLong();

        private final File folder;
        private final long maxSize;
        private volatile double scale = 1;

        Folder(File folder, long maxSize) {
            this.folder = folder;
            this.maxSize = maxSize;
        }

        private File[] files() {
            File[] files = folder.listFiles();
            // listFiles returns null when the folder is missing or unreadable; the empty array
            // makes that read as an empty folder.
            return files == null ? new File[0] : files;
        }

        private void trim() {
            if (maxSize <= 0)
                return;
            File[] files = files();
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            long size = getSize();
            // Deletes oldest first while over the cap: maxSize 100 and scale 0.5 give a cap of 50,
            // so files of 30, 30 and 30 bytes (90) lose the oldest (60 left), then the next (30
            // left), and stop. A newly written value larger than the cap is itself deleted after
            // all older ones.
            for (int i = 0; i < files.length && size > maxSize * scale; i++) {
                size -= files[i].length();
                files[i].delete();
            }
        }

        @Override
        public File getFile() {
            return folder;
        }

        @Override
        public long getSize() {
            long size = 0;
            for (File file : files())
                size += file.length();
            return size;
        }

        @Override
        public String getString(String name) {
            byte[] bytes = getBytes(name);
            return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
        }

        @Override
        public byte[] getBytes(String name) {
            File file = new File(folder, name);
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The buffer is sized from the file's length before the read; a missing file makes
                // the stream constructor throw, which returns null.
                byte[] bytes = new byte[(int) file.length()];
                in.readFully(bytes);
                return bytes;
            } catch (IOException e) {
                return null;
            }
        }

        @Override
        public void setScale(double scale) {
            this.scale = scale;
            // Trimming at once makes a lower scale take effect without waiting for the next write.
            trim();
        }

        @Override
        public boolean putString(String name, String value) {
            return putBytes(name, value.getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public boolean putBytes(String name, byte[] value) {
            File file = new File(folder, name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(value);
            } catch (IOException e) {
                return false;
            }
            // Stamped after every earlier write, so values written in one millisecond keep their
            // write order for trim().
            file.setLastModified(lastStamp.updateAndGet(last -> Math.max(System.currentTimeMillis(), last + 1)));
            trim();
            // False when trim deleted the new file, as happens when it alone exceeds the cap.
            return file.exists();
        }

        @Override
        public boolean contains(String name) {
            return new File(folder, name).isFile();
        }

        @Override
        public InputStream openStream(String name) {
            try {
                // The caller owns the returned stream and must close it; null when the file cannot
                // be opened.
                return new FileInputStream(new File(folder, name));
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        @Override
        public boolean remove(String name) {
            return new File(folder, name).delete();
        }

        @Override
        public void clear() {
            for (File file : files())
                file.delete();
        }

        @Override
        public int count() {
            return files().length;
        }
    }
}
