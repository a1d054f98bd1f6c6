package com.lorradex.cache2;

import java.io.File;
import java.util.Map;

/** The read side of an opened entry; it stays in its registry until cancelled or evicted. */
public class ReadTask implements Evictable {

    private final Map<File, ReadTask> registry;
    private final File file;

    public ReadTask(Map<File, ReadTask> registry, File file) {
        this.registry = registry;
        this.file = file;
    }

    public void cancel() {
        registry.remove(file, this);
    }

    // A task carries no priority of its own, so any eviction drops it.
    @Override
    public void evict(double priority) {
        cancel();
    }
}
