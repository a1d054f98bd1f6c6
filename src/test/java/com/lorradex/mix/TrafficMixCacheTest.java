/*
 * Tests TrafficMixCache against a local HttpServer. prefetch downloads the config at an ad's
 * trf_mix_url, stores the encrypted envelope under UrlKeyUtil.toKey(url), keeps an in-memory copy
 * and caps how many URLs stay stored. applyMix picks the config entry that matches the page and
 * tab, writes its overrides into the AdData, and writes an overall status and per-field results
 * into the page JSON. The server counts hits, so tests can tell storage reads from network
 * fetches.
 */
package com.lorradex.mix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorradex.ad.AdData;
import com.lorradex.ads.Ads;
import com.lorradex.cache.StorageProvider;
import com.lorradex.crypto.CypherUtil;
import com.lorradex.kv.KeyValueStore;
import com.lorradex.util.UrlKeyUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Traffic-mix configs fetched from a local server, kept in storage, and applied to ads. */
@RunWith(RobolectricTestRunner.class)
public class TrafficMixCacheTest {
    /**
     * Two entries for page "home": the first has an empty t_name and play time 50, the second
     * lists tabs "video" and "feed" with overrides. The apply test shows the second entry chosen
     * for both tabs.
     */
    private static final String CONFIG = "{\"traf_mix\":["
            + "{\"p_name\":\"home\",\"t_name\":\"\",\"reward_full_play_time\":50},"
            + "{\"p_name\":\"home\",\"t_name\":\"video,feed\",\"tab_match_type\":2,\"attract_to_use\":{\"text\":\"new\"},"
            + "\"minigame_playble_h5_playtime\":30,\"reward_full_play_time\":20,\"reward_time_limited\":30,\"reward_time\":15}]}";
    private final AtomicInteger hits = new AtomicInteger();
    private HttpServer server;

    @Before
    public void start() throws Exception {
        // Registers the storage service that store() depends on.
        Ads.start(RuntimeEnvironment.getApplication());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            byte[] body = envelope(CONFIG).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** The envelope CypherUtil opens: base64(iv + AES/CBC/PKCS5Padding ciphertext) under its key. */
    private static String envelope(String json) {
        try {
            // A new random IV for each response, so every served envelope differs even though
            // CONFIG is the same.
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CypherUtil.KEY, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
            // The 16-byte IV comes before the ciphertext, and the two together are base64-encoded.
            String message = Base64.getEncoder().encodeToString(ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array());
            // The envelope is stored as received; the test reads cypher 4 back from storage.
            return new JSONObject().put("cypher", 4).put("message", message).toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static KeyValueStore store() {
        // A null app id, with a fixed store name.
        return StorageProvider.getPrefs(null, "open_ad_sdk_traffic_mix_kv");
    }

    private static AdData ad(String url, String more) throws Exception {
        JSONObject json = new JSONObject(more);
        // A null url leaves out traffic_mix_info, which gives the "no url" case.
        if (url != null) json.put("traffic_mix_info", new JSONObject().put("trf_mix_url", url));
        return new AdData(json);
    }

    /** Prefetches the url and waits until its config is stored and the fetch is over. */
    private void prefetch(String url) throws Exception {
        // Polls every 10 ms until the stored value is non-empty and the key has left inFlightKeys,
        // failing after 10 seconds.
        String key = UrlKeyUtil.toKey(url);
        TrafficMixCache.getInstance().prefetch(ad(url, "{}"));
        long deadline = System.currentTimeMillis() + 10000;
        while (store().getString(key, "").isEmpty() || TrafficMixCache.inFlightKeys.contains(key)) {
            assertTrue("prefetch of " + url, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void prefetchFetchesAndStoresThenServesFromStorage() throws Exception {
        String key = UrlKeyUtil.toKey(url("/a"));
        prefetch(url("/a"));
        // The first prefetch costs one server hit.
        assertEquals(1, hits.get());
        assertEquals(4, new JSONObject(store().getString(key, "")).getInt("cypher"));

        // With the memory cache empty, a second prefetch fills it from storage, and hits stays at
        // 1.
        TrafficMixCache.cache.evictAll();
        TrafficMixCache.getInstance().prefetch(ad(url("/a"), "{}"));
        long deadline = System.currentTimeMillis() + 10000;
        while (TrafficMixCache.cache.get(key) == null) {
            assertTrue(System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
        assertEquals(1, hits.get());
    }

    @Test
    public void keepsAtMostSixUrlsDroppingTheOldest() throws Exception {
        List<String> keys = new ArrayList<>();
        // Seven distinct URLs are fetched in order, one more than the six that are kept.
        for (int i = 1; i <= 7; i++) {
            prefetch(url("/lru" + i));
            keys.add(UrlKeyUtil.toKey(url("/lru" + i)));
        }
        // The oldest URL is gone from both storage and memory.
        assertEquals("", store().getString(keys.get(0), ""));
        assertNull(TrafficMixCache.cache.get(keys.get(0)));
        // The order key lists the six remaining keys, oldest first, joined by commas.
        assertEquals(String.join(",", keys.subList(1, 7)), store().getString("__trf_mix_lru_order", ""));
    }

    @Test
    public void applyMixAppliesEachOverrideForTheBestMatchingTab() throws Exception {
        prefetch(url("/apply"));
        // The ad sets play time 30 and attract_to_use text "old" with colour "red". Its ext holds
        // a nested JSON string containing a dylite_info render_config.
        AdData fixed = ad(url("/apply"), "{\"reward_full_time_type\":1,\"reward_full_play_time\":30,\"template_sign\":4,"
                + "\"dynamic_creative\":{\"attract_to_use\":{\"text\":\"old\",\"color\":\"red\"}},\"reward_browse_type\":3,"
                + "\"ext\":\"{\\\"origin_response\\\":{\\\"ext\\\":\\\"{\\\\\\\"dylite_info\\\\\\\":{\\\\\\\"render_config\\\\\\\":{}}}\\\"}}\"}");
        JSONObject page = new JSONObject().put("top_page_name", "home").put("t_name", "video");
        TrafficMixCache.getInstance().applyMix(fixed, page);

        // Status 0 means the mix was applied.
        assertEquals(0, page.getInt("trf_mix_apply_status"));
        JSONObject result = page.getJSONObject("trf_mix_field_result");
        // attract_to_use is merged: the text is replaced and the colour is kept.
        assertEquals("{\"text\":\"new\",\"color\":\"red\"}", fixed.getJson().getJSONObject("dynamic_creative").getJSONObject("attract_to_use").toString());
        // The H5 play time is written under dynamic_creative.mini_game_conf.
        assertEquals(30, fixed.getJson().getJSONObject("dynamic_creative").getJSONObject("mini_game_conf").getInt("minigame_playble_h5_playtime"));
        // Play time goes from 30 to 20 and is recorded as "after" in the field result.
        assertEquals(20, result.getJSONObject("reward_full_play_time").getInt("after"));
        assertEquals(20, fixed.getJson().getInt("reward_full_play_time"));
        assertEquals(10, result.getJSONObject("reward_time_limited").getInt("status"));
        // reward_time 15 reaches both the holder's render config and the escaped JSON nested
        // inside ext.
        assertEquals(15, fixed.getTrafficMixHolder().getRenderConfig().getInt("reward_time"));
        assertTrue(fixed.getExt().toString(), fixed.getExt().getJSONObject("origin_response").getString("ext").contains("\"reward_time\":15"));
        assertEquals(1, result.getJSONObject("attract_to_use").getInt("status"));

        AdData byVideo = ad(url("/apply"), "{\"reward_full_time_type\":0,\"video_duration\":12.5}");
        page = new JSONObject().put("top_page_name", "home").put("t_name", "feed");
        TrafficMixCache.getInstance().applyMix(byVideo, page);
        result = page.getJSONObject("trf_mix_field_result");
        // With type 0 and a 12.5 s video, the ad gets 12.5 × 1000 = 12500 ms, while the reported
        // target is the config's 30 s, 30000 ms.
        assertEquals(12500, byVideo.getJson().getLong("reward_time_limited"));
        assertEquals(30000, result.getJSONObject("reward_time_limited").getLong("target"));
        assertEquals(10, result.getJSONObject("reward_full_play_time").getInt("status"));
        // This ad has no dynamic_creative, and attract_to_use reports status 40.
        assertEquals(40, result.getJSONObject("attract_to_use").getInt("status"));
    }

    @Test
    public void failureStatuses() throws Exception {
        prefetch(url("/tabs"));
        JSONObject page = new JSONObject().put("top_page_name", "home").put("t_name", "video");
        // An ad with no mix url gives status 2.
        TrafficMixCache.getInstance().applyMix(ad(null, "{}"), page);
        assertEquals(2, page.getInt("trf_mix_apply_status"));
        // A url that was never fetched gives status 5.
        TrafficMixCache.getInstance().applyMix(ad(url("/never"), "{}"), page);
        assertEquals(5, page.getInt("trf_mix_apply_status"));
        // Page "shop" matches no entry and gives status 6.
        TrafficMixCache.getInstance().applyMix(ad(url("/tabs"), "{}"), page.put("top_page_name", "shop"));
        assertEquals(6, page.getInt("trf_mix_apply_status"));
        // Still one hit, so applyMix reads only what was cached and never fetches.
        assertEquals(1, hits.get());
    }
}
