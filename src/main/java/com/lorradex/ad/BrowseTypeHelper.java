package com.lorradex.ad;

/** How a rewarded ad is browsed. */
public class BrowseTypeHelper {
    /** The ad's "reward_browse_type" (3: a reward landing page), 0 when absent. */
    public static int getRewardBrowseType(AdData ad) {
        return ad.getJson().optInt("reward_browse_type", 0);
    }
}
