package com.lorradex.cache2;

/** Edits one cache entry: told its cache key, its path and the entry it stands for. */
public interface CacheEditor {
    void setCacheKey(String cacheKey);

    void setPath(String path);

    void setEntryInfo(EntryInfo entryInfo);
}
