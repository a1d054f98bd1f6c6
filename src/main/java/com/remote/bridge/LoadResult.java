package com.remote.bridge;

import com.lorradex.channel.TimingInfo;

/** The answer to one request: whether it succeeded, its body, and when it ran. */
public class LoadResult {

    private final boolean success;
    private final String body;
    private final TimingInfo timing;

    public LoadResult(boolean success, String body, TimingInfo timing) {
        this.success = success;
        this.body = body;
        this.timing = timing;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getBody() {
        return body;
    }

    public TimingInfo getTiming() {
        return timing;
    }

    public long getCostTime() {
        return timing == null ? 0 : timing.getEndTime() - timing.getStartTime();
    }
}
