package com.lorradex.ad;

import org.json.JSONException;

/** The reward settings of an ad, read from and written to its JSON under their own names. */
public class RewardHelper {
    /** How the reward countdown counts: 0 by the video's length, 1 and 2 by a fixed play time. */
    public static int getRewardFullTimeType(AdData ad) {
        return ad.getJson().optInt("reward_full_time_type", 0);
    }

    /** The fixed play time in seconds. */
    public static int getRewardFullPlayTime(AdData ad) {
        return ad.getJson().optInt("reward_full_play_time", 0);
    }

    public static void setRewardFullPlayTime(AdData ad, int seconds) {
        try {
            ad.getJson().put("reward_full_play_time", seconds);
        } catch (JSONException ignored) {
            // an int under a literal key is always accepted
        }
    }

    /** The reward time limit in milliseconds. */
    public static long getRewardTimeLimited(AdData ad) {
        return ad.getJson().optLong("reward_time_limited", 0);
    }

    public static void setRewardTimeLimited(AdData ad, long millis) {
        try {
            ad.getJson().put("reward_time_limited", millis);
        } catch (JSONException ignored) {
            // a long under a literal key is always accepted
        }
    }

    /** The ad's template kind (4: a playable mini game). */
    public static int getTemplateSign(AdData ad) {
        return ad.getJson().optInt("template_sign", 0);
    }
}
