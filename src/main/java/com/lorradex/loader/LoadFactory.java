package com.lorradex.loader;

import com.lorradex.cache2.EntryInfo;
import com.lorradex.cache2.ReadTask;
import com.lorradex.cache2.WriteTask;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The registry of read and write tasks, one of each per entry file. */
public class LoadFactory {

    private final Map<File, ReadTask> readTasks;
    private final Map<File, WriteTask> writeTasks;

    // An isolated factory keeps its tasks to itself; otherwise it shares the context's registry.
    public LoadFactory(LoaderContext context, boolean isolated) {
        readTasks = isolated ? new ConcurrentHashMap<>() : context.readTasks;
        writeTasks = isolated ? new ConcurrentHashMap<>() : context.writeTasks;
    }

    /** Gives the entry a read and a write task, keeping those it already has. */
    public void track(EntryInfo entry) {
        File file = entry.getFile();
        readTasks.putIfAbsent(file, new ReadTask(readTasks, file));
        writeTasks.putIfAbsent(file, new WriteTask(writeTasks, file));
    }

    public ReadTask getReadTask(EntryInfo entry) {
        return readTasks.get(entry.getFile());
    }

    public WriteTask getWriteTask(EntryInfo entry) {
        return writeTasks.get(entry.getFile());
    }

    public Collection<ReadTask> getReadTasks() {
        return readTasks.values();
    }

    public Collection<WriteTask> getWriteTasks() {
        return writeTasks.values();
    }
}
