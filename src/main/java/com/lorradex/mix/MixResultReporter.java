package com.lorradex.mix;

import com.lorradex.monitor.EventReporter;

import org.json.JSONObject;

/** Reports a traffic-mix config fetched from the network, as the event "trf_mix_fetch". */
public class MixResultReporter {
    public static void report(JSONObject decrypted) {
        EventReporter.getInstance().report("trf_mix_fetch", decrypted);
    }
}
