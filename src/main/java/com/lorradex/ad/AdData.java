package com.lorradex.ad;

import com.lorradex.nil.TrafficMixHolder;

import org.json.JSONException;
import org.json.JSONObject;

/** One ad as the server sent it, held as its JSON. */
public class AdData {

    private final JSONObject json;
    private TrafficMixHolder trafficMixHolder;

    public AdData(JSONObject json) {
        this.json = json != null ? json : new JSONObject();
    }

    public JSONObject getJson() {
        return json;
    }

    /** The ad's traffic-mix block ({@code trf_mix_url} among it), or null. */
    public JSONObject getTrafficMixInfo() {
        return json.optJSONObject("traffic_mix_info");
    }

    /** A fresh parse of the ad's ext JSON string, or null when it has none. */
    public JSONObject getExt() {
        String ext = json.optString("ext", null);
        if (ext == null) {
            return null;
        }
        try {
            return new JSONObject(ext);
        } catch (JSONException e) {
            return null;
        }
    }

    public void setExt(String ext) {
        try {
            json.put("ext", ext);
        } catch (JSONException ignored) {
            // a String value under a literal key is always accepted
        }
    }

    public TrafficMixHolder getTrafficMixHolder() {
        return trafficMixHolder;
    }

    public void setTrafficMixHolder(TrafficMixHolder holder) {
        trafficMixHolder = holder;
    }
}
