package com.lorradex.queue;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/** Holds the requests kept for a later dispatch and the reports of finished batches. */
public class RequestQueue {

    private final List<RequestItem> kept = new ArrayList<>();
    private final List<Stats> reports = new ArrayList<>();

    /** Keeps the item unless its slot already has keepCount requests kept; true when kept. */
    public synchronized boolean store(RequestItem item, RequestConfig config, int keepCount) {
        int held = 0;
        for (RequestItem other : kept) {
            if (TextUtils.equals(other.getShowInfo().getRitId(), item.getShowInfo().getRitId())) {
                held++;
            }
        }
        if (held >= keepCount) {
            return false;
        }
        kept.add(item);
        return true;
    }

    /** Records the report of a finished batch. */
    public synchronized void report(RequestBatch batch, Stats stats) {
        reports.add(stats);
    }

    /** The reports recorded so far, oldest first. */
    public synchronized List<Stats> getReports() {
        return new ArrayList<>(reports);
    }

    synchronized List<RequestItem> takeAll() {
        List<RequestItem> items = new ArrayList<>(kept);
        kept.clear();
        return items;
    }

    /** The figures of one finished batch. */
    public static class Stats {
        public String status;
        public String reason;
        public int itemCount;
        public int requestCount;
        public int successCount;
        public int cacheCount;
        public int fillCount;
        public int failCount;
        public int errorCode;
        public long costTime;
        public long reportDelay;
    }
}
