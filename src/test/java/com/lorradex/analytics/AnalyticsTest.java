/*
 * Tests that ad and app events reported through AdEventReporter end up in EventCenter, with ad
 * events filtered by the whitelist in AppConfig. Reports are handled on ReportHandler's looper, so
 * the test idles it before reading. EnvInfo's JSON is checked to follow the current mediation flag
 * in AdConfig.
 */
package com.lorradex.analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lorradex.config.AppConfig;
import com.lorradex.core.AdConfig;
import com.lorradex.event.EventCenter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void reportsReachEventCenterAndTheWhitelistDropsUnlistedTypes() throws Exception {
        // Only "ad_show" is listed, so the later "ad_click" report must be dropped.
        AppConfig.getInstance().setAdEventWhitelist(new JSONArray("[\"ad_show\"]"));
        // EventCenter is a singleton that keeps events across tests, so only entries after this
        // count are checked.
        int before = EventCenter.getInstance().getEvents().size();

        // The request id argument is empty here; req_id and ad_id come from the JSON string and
        // end up under ad_info.
        AdEventReporter.reportAdEvent("ad_show", "", "{\"req_id\":\"r1\",\"ad_id\":\"a9\"}");
        AdEventReporter.reportAdEvent("ad_click", "r2", null);
        // A plain event is not checked against the ad whitelist, and its fields are copied to the
        // top level of the stored event.
        AdEventReporter.reportEvent("app_open", new JSONObject("{\"scene\":\"home\"}"));
        // The reports are queued on ReportHandler's looper; idling it processes them before the
        // count is read.
        shadowOf(ReportHandler.getHandler().getLooper()).idle();

        List<JSONObject> events = EventCenter.getInstance().getEvents();
        assertEquals(before + 2, events.size());
        JSONObject show = events.get(before);
        assertEquals("ad_show", show.getString("type"));
        // Ad events are tagged with event_source 2.
        assertEquals(2, show.getInt("event_source"));
        assertEquals("r1", show.getJSONObject("ad_info").getString("req_id"));
        assertEquals("a9", show.getJSONObject("ad_info").getString("ad_id"));
        JSONObject open = events.get(before + 1);
        assertEquals("app_open", open.getString("type"));
        assertEquals("home", open.getString("scene"));
    }

    @Test
    public void envJsonCarriesTheMediationSetting() throws Exception {
        AdConfig.getInstance().setUseMediation(true);
        // getEnvJson reads the flag at each call, so a change shows up in the next JSON.
        assertEquals(true, EnvInfo.getEnvJson().getBoolean("use_mediation"));
        AdConfig.getInstance().setUseMediation(false);
        assertEquals(false, EnvInfo.getEnvJson().getBoolean("use_mediation"));
    }
}
