/*
 * Creates per-key cache editors that all share one LoadFactory. An editor only records the values
 * it is given. Setting its entry info is the one step with an outside effect: it registers read
 * and write tasks for that entry's file in the factory.
 */
package com.lorradex.loader.editor;

import com.lorradex.cache2.CacheEditor;
import com.lorradex.cache2.EntryInfo;
import com.lorradex.loader.LoadFactory;

/** Makes the editors of cache entries; an editor's entry gets its tasks in the LoadFactory. */
public class EditorFactory {

    private final LoadFactory loadFactory;

    public EditorFactory(LoadFactory loadFactory) {
        this.loadFactory = loadFactory;
    }

    public CacheEditor create(String key) {
        return new Editor(key);
    }

    private class Editor implements CacheEditor {
        final String key;
        String cacheKey;
        String path;
        EntryInfo entryInfo;

        Editor(String key) {
            this.key = key;
        }

        @Override
        public void setCacheKey(String cacheKey) {
            this.cacheKey = cacheKey;
        }

        @Override
        public void setPath(String path) {
            this.path = path;
        }

        @Override
        public void setEntryInfo(EntryInfo entryInfo) {
            this.entryInfo = entryInfo;
            // Tracks on every call; putIfAbsent keeps the tasks a file already has, so setting the
            // same entry twice adds none, while a null entry info throws when track reads its
            // file.
            loadFactory.track(entryInfo);
        }
    }
}
