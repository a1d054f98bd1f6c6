package com.lorradex.cache2;

import java.io.File;
import java.util.Map;

/** The write side of an opened entry. */
public class WriteTask extends EntryTask {

    public WriteTask(Map<File, WriteTask> registry, File file) {
        super(registry, file);
    }
}
