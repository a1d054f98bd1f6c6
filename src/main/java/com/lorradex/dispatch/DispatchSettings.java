package com.lorradex.dispatch;

import java.util.function.IntSupplier;

/** The HTTP dispatcher's settings: how many requests may run at once, and the app state it reads. */
public class DispatchSettings {

    private volatile int maxCount;
    private volatile IntSupplier provider;

    public int getMaxCount() {
        return maxCount;
    }

    public void setMaxCount(int count) {
        maxCount = count;
    }

    public IntSupplier getProvider() {
        return provider;
    }

    public void setProvider(IntSupplier provider) {
        this.provider = provider;
    }
}
