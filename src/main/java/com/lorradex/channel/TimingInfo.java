package com.lorradex.channel;

/** When a request started and ended, in milliseconds. */
public class TimingInfo {

    private final long startTime;
    private final long endTime;

    public TimingInfo(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }
}
