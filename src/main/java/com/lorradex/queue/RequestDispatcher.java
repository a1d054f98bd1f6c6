package com.lorradex.queue;

import com.lorradex.thread.MainThread;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sends requests in batches: a request joins the open batch of its merge key, and a batch is sent
 * on the main thread, so the requests for one slot made before it runs share it. Each batch, and
 * each kept request sent alone, is a group that stays running until it is finished.
 */
public class RequestDispatcher {

    private final RequestQueue queue;
    private final Map<String, RequestBatch> open = new HashMap<>();
    private final Set<Integer> running = new HashSet<>();
    private int lastGroupId;

    public RequestDispatcher(RequestQueue queue) {
        this.queue = queue;
    }

    /** Sends the requests the queue kept, each alone, then adds the item to a batch; true when scheduled. */
    public boolean dispatch(RequestItem item, RequestSpec spec, final DispatchCallback callback,
                            RequestConfig config) {
        for (RequestItem kept : queue.takeAll()) {
            start(kept);
            if (callback.onCachedItem(kept) != 1) {
                finish(kept.getGroupId());
            }
        }
        final RequestBatch batch;
        synchronized (this) {
            RequestBatch current = open.get(spec.getKey());
            if (current != null && !current.isFull()) {
                current.add(item, spec.getAdCount());
                return true;
            }
            batch = new RequestBatch(++lastGroupId, spec.getKey(), spec.getBatchSize());
            batch.add(item, spec.getAdCount());
            open.put(spec.getKey(), batch);
        }
        MainThread.getHandler().post(() -> send(batch, callback));
        return true;
    }

    public synchronized boolean isFinished(int groupId) {
        return !running.contains(groupId);
    }

    public synchronized void finish(int groupId) {
        running.remove(groupId);
    }

    private synchronized void start(RequestItem item) {
        item.setGroupId(++lastGroupId);
        running.add(item.getGroupId());
    }

    private void send(RequestBatch batch, DispatchCallback callback) {
        synchronized (this) {
            open.remove(batch.getKey(), batch);
            running.add(batch.getGroupId());
        }
        if (!callback.onBatchReady(batch, batch.getItems())) {
            finish(batch.getGroupId());
        }
    }
}
