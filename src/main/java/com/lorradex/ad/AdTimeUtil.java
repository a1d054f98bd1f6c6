package com.lorradex.ad;

/** Times of an ad. */
public class AdTimeUtil {
    /** The video's length in seconds ("video_duration"), or 0 when the ad has none. */
    public static double getVideoDuration(AdData ad) {
        return ad.getJson().optDouble("video_duration", 0);
    }
}
