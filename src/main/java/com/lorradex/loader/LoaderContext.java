package com.lorradex.loader;

import com.lorradex.cache2.ReadTask;
import com.lorradex.cache2.WriteTask;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The process-wide loader state: the read and write tasks of every opened entry, by file. */
public class LoaderContext {

    private static final LoaderContext INSTANCE = new LoaderContext();

    final Map<File, ReadTask> readTasks = new ConcurrentHashMap<>();
    final Map<File, WriteTask> writeTasks = new ConcurrentHashMap<>();

    public static LoaderContext get() {
        return INSTANCE;
    }
}
