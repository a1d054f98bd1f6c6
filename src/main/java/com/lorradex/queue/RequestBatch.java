package com.lorradex.queue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Requests for one slot sent as one request, which asks for their ads up to the batch size. */
public class RequestBatch {

    private final String requestId = UUID.randomUUID().toString();
    private final int groupId;
    private final String key;
    private final int batchSize;
    private final List<RequestItem> items = new ArrayList<>();
    private int requestCount;

    RequestBatch(int groupId, String key, int batchSize) {
        this.groupId = groupId;
        this.key = key;
        this.batchSize = batchSize;
    }

    public String getRequestId() {
        return requestId;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The merge key of the requests in this batch. */
    public String getKey() {
        return key;
    }

    /** How many ads the batch asks for. */
    public int getRequestCount() {
        return requestCount;
    }

    boolean isFull() {
        return requestCount >= batchSize;
    }

    void add(RequestItem item, int adCount) {
        items.add(item);
        requestCount = Math.min(requestCount + adCount, batchSize);
        item.join(this);
    }

    List<RequestItem> getItems() {
        return items;
    }
}
