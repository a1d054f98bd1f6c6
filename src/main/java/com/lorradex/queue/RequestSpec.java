package com.lorradex.queue;

/** How one request is dispatched: its merge key, its ad count, its batch size and its keep count. */
public class RequestSpec {

    private final String key;
    private final int adCount;
    private final int batchSize;
    private final int keepCount;

    RequestSpec(String key, int adCount, int batchSize, int keepCount) {
        this.key = key;
        this.adCount = adCount;
        this.batchSize = batchSize;
        this.keepCount = keepCount;
    }

    /** Whether a batch has room (buckets) for ads; without any the request can only be kept. */
    public boolean hasBuckets() {
        return batchSize > 0;
    }

    /** How many requests of this slot the queue keeps. */
    public int getKeepCount() {
        return keepCount;
    }

    String getKey() {
        return key;
    }

    int getAdCount() {
        return adCount;
    }

    int getBatchSize() {
        return batchSize;
    }
}
