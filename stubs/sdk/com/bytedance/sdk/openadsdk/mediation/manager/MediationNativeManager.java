/*
 * Stand-in for the ad SDK's mediation manager of a feed ad (com.bytedance.sdk.openadsdk), which no
 * registry here serves: it tells whether the ad renders itself (express) or the app builds it.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationNativeManager extends MediationBaseManager {
    private final boolean express;

    public MediationNativeManager(String slotId, boolean express) {
        super(slotId);
        this.express = express;
    }

    public boolean isExpress() {
        return express;
    }
}
