package com.lorradex.ad;

import org.json.JSONObject;

/** Reads config blocks out of an ad's JSON. */
public class AdConfigReader {
    /** The ad's live "dynamic_creative" object (edits change the ad), or null. */
    public static JSONObject getDynamicCreative(AdData ad) {
        return ad.getJson().optJSONObject("dynamic_creative");
    }
}
