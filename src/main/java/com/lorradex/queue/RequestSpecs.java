package com.lorradex.queue;

import com.lorradex.info.AdShowInfo;

/** Makes the {@link RequestSpec} of a request. */
public class RequestSpecs {

    /**
     * Requests merge when their slot, type and token are the same. The batch size comes from the
     * config; the queue keeps keepPercent of the ads asked for, counted in requests.
     */
    public static RequestSpec create(AdShowInfo adsInfo, int type, int keepPercent, String token,
                                     RequestConfig config) {
        int adCount = Math.max(adsInfo.getAdCount(), 1);
        String key = adsInfo.getRitId() + "|" + type + "|" + token;
        return new RequestSpec(key, adCount, config.getBatchSize(), adCount * keepPercent / 100);
    }
}
