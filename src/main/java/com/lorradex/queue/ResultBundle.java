/*
 * Wraps a batch answer's ad list as given; RequestReporter counts a null list as zero filled.
 */
package com.lorradex.queue;

import com.lorradex.ad.AdResult;

import java.util.List;

/** The ads a batch's answer holds. */
public class ResultBundle {

    private final List<AdResult> ads;

    public ResultBundle(List<AdResult> ads) {
        this.ads = ads;
    }

    public List<AdResult> getAds() {
        return ads;
    }
}
