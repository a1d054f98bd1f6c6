package com.lorradex.queue;

/** The settings ad requests follow. */
public class RequestConfig {

    private final int fillType;
    private final boolean tokenRequired;
    private final int batchSize;

    /**
     * @param fillType      0 sends no request; 1 always asks for a token
     * @param tokenRequired whether other fill types ask for a token too
     * @param batchSize     the most ads one batch asks for; 0 keeps requests in the queue instead
     */
    public RequestConfig(int fillType, boolean tokenRequired, int batchSize) {
        this.fillType = fillType;
        this.tokenRequired = tokenRequired;
        this.batchSize = batchSize;
    }

    public int getFillType() {
        return fillType;
    }

    public boolean isTokenRequired() {
        return tokenRequired;
    }

    int getBatchSize() {
        return batchSize;
    }
}
