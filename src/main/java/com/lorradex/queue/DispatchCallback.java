package com.lorradex.queue;

import java.util.List;

/** Sends what the {@link RequestDispatcher} hands out. */
public interface DispatchCallback {

    /** Sends a batch for its items; false when it was not sent. */
    boolean onBatchReady(RequestBatch batch, List<RequestItem> items);

    /** Sends one item the queue kept; 1 when it was sent. */
    int onCachedItem(RequestItem item);
}
