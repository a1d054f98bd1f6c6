package com.lorradex.cache2;

import java.io.File;
import java.util.Map;

/** A task of an opened entry; it stays in its registry until cancelled or evicted. */
public abstract class EntryTask implements Evictable {

    private final Map<File, ? extends EntryTask> registry;
    private final File file;

    protected EntryTask(Map<File, ? extends EntryTask> registry, File file) {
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
