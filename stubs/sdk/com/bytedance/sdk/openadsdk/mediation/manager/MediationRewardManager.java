/*
 * Stand-in for the ad SDK's mediation manager of a reward video (com.bytedance.sdk.openadsdk),
 * which no registry here serves.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationRewardManager extends MediationBaseManager {
    public MediationRewardManager(String slotId) {
        super(slotId);
    }

    public void destroy() {
    }
}
