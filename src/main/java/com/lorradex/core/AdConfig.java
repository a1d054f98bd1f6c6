package com.lorradex.core;

/** How the app loads its ads: whether through the SDK's mediation. */
public class AdConfig {

    private static final AdConfig INSTANCE = new AdConfig();

    private volatile boolean useMediation;

    public static AdConfig getInstance() {
        return INSTANCE;
    }

    public boolean getUseMediation() {
        return useMediation;
    }

    public void setUseMediation(boolean value) {
        useMediation = value;
    }
}
