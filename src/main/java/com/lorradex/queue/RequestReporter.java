package com.lorradex.queue;

import java.util.List;

/** Reports the batches answered with success into the {@link RequestQueue}. */
public class RequestReporter {

    private final RequestQueue queue;

    public RequestReporter(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * Completes the handler's stats (or new ones): every item counts as a success and the bundle's
     * ads as filled; the cost is the wait for the answer.
     */
    public void reportSuccess(List<RequestItem> items, ResultBundle bundle, RequestQueue.Stats stats,
                              RequestBatch batch, long waitTime, long end) {
        RequestQueue.Stats stat = stats == null ? new RequestQueue.Stats() : stats;
        stat.status = "success";
        stat.itemCount = items.size();
        stat.requestCount = batch.getRequestCount();
        stat.successCount = stat.itemCount;
        stat.fillCount = bundle == null || bundle.getAds() == null ? 0 : bundle.getAds().size();
        stat.failCount = 0;
        stat.costTime = Math.max(waitTime, 0L);
        stat.reportDelay = Math.max(System.currentTimeMillis() - end, 0L);
        queue.report(batch, stat);
    }
}
