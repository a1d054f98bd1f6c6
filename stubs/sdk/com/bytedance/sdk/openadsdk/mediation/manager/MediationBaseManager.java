/*
 * Stand-in for the ad SDK's mediation manager of one loaded ad (com.bytedance.sdk.openadsdk),
 * which no registry here serves. It runs the load's auction: each stand-in network bids a random
 * ecpm (in 分) for the slot, and the highest bid wins and is the one shown.
 */
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Random;

public class MediationBaseManager {
    private static final String[] NETWORKS = {"pangle", "gdt", "ks"};
    private static final Random RANDOM = new Random();

    private final MediationAdEcpmInfo best;

    public MediationBaseManager(String slotId) {
        MediationAdEcpmInfo top = null;
        int topEcpm = -1;
        for (String network : NETWORKS) {
            int ecpm = 100 + RANDOM.nextInt(4900);
            if (ecpm > topEcpm) {
                topEcpm = ecpm;
                top = new MediationAdEcpmInfo(network, slotId, String.valueOf(ecpm), RANDOM.nextInt(2));
            }
        }
        best = top;
    }

    /** The bid of the ad that shows: the auction's winner. */
    public MediationAdEcpmInfo getShowEcpm() {
        return best;
    }

    public MediationAdEcpmInfo getBestEcpm() {
        return best;
    }
}
