package com.lorradex.suh;

import com.lorradex.ad.AdData;

import org.json.JSONObject;

/** Turns an ad's JSON, as the server sends it, into AdData. */
public class AdDataParser {

    public static AdData parse(JSONObject json) {
        return new AdData(json);
    }
}
