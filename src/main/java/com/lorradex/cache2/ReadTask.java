package com.lorradex.cache2;

import java.io.File;
import java.util.Map;

/** The read side of an opened entry. */
public class ReadTask extends EntryTask {

    public ReadTask(Map<File, ReadTask> registry, File file) {
        super(registry, file);
    }
}
