/*
 * Stand-in for the ad SDK's mediation part of an ad request (com.bytedance.sdk.openadsdk), which
 * no registry here serves: it keeps the extras the app sets.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public final class MediationAdSlot {
    private final Map<String, Object> extras;
    private final boolean bidNotify;

    private MediationAdSlot(Builder b) {
        extras = new HashMap<>(b.extras);
        bidNotify = b.bidNotify;
    }

    public static final class Builder {
        private final Map<String, Object> extras = new HashMap<>();
        private boolean bidNotify;

        public Builder setExtraObject(String key, Object value) {
            extras.put(key, value);
            return this;
        }

        public Builder setBidNotify(boolean bidNotify) {
            this.bidNotify = bidNotify;
            return this;
        }

        public MediationAdSlot build() {
            return new MediationAdSlot(this);
        }
    }
}
