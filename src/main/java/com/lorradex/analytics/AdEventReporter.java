/*
 * Builds JSON event records for ad events, creative events, generic events and device and runtime
 * snapshots, and hands each one to EventCenter.getInstance().addEvent. Ad and creative events
 * first pass a per-source whitelist check. That whitelist comes from AppConfig when it returns an
 * array and from the EventWhitelists defaults otherwise, and the parsed set is cached per source
 * in the static fields. The three report methods build and add their record inside a Runnable
 * posted to the ReportHandler handler, so nothing is added when that handler is null, while
 * reportSnapshots adds its two records on the calling thread. Every record carries event_source,
 * type and ts, and failures go to ErrorLogger instead of being thrown.
 */
package com.lorradex.analytics;

import android.os.Handler;
import android.text.TextUtils;

import com.lorradex.config.AppConfig;
import com.lorradex.event.EventCenter;
import com.lorradex.event.EventWhitelists;
import com.lorradex.log.ErrorLogger;
import com.lorradex.util.DeviceUtils;
import com.lorradex.thread.MainThread;
import com.lorradex.annotation.ClassInfo;
import com.lorradex.device.DeviceInfo;
import com.lorradex.timing.SessionTimer;
import com.lorradex.timing.StartupTimer;
import com.lorradex.info.AdShowInfo;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * 广告事件上报
 */
@ClassInfo(value = {0, 1, 1016, 32})
public class AdEventReporter {

    /**
     * 广告事件上报
     *
     * @param type  事件类型
     * @param reqId 广告请求id
     * @param extra 扩展字段
     */
    public static void reportAdEvent(final String type, final String reqId, final String extra) {
        // A null or empty type drops the event before any whitelist lookup or posting.
        if (TextUtils.isEmpty(type)) return;
        // Source 2 selects the ad-event whitelist; a type not listed there, with no "*" entry,
        // means nothing is posted.
        if (!isAllowed(2, type)) return;
        postToHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject extraJson = null;
                    if (!TextUtils.isEmpty(extra)) {
                        // Malformed extra throws here, so the whole event falls into the outer
                        // catch and is not added, unlike reportAdCreativeEvent, which ignores a
                        // parse failure.
                        extraJson = new JSONObject(extra);
                    }

                    String actualReqId = reqId;
                    // When reqId is empty, the req_id inside extra is used; e.g. reqId "" with
                    // extra {"req_id":"r1"} gives actualReqId "r1".
                    if (TextUtils.isEmpty(actualReqId) && extraJson != null) {
                        actualReqId = extraJson.optString("req_id");
                    }

                    JSONObject json = new JSONObject();
                    json.putOpt("event_source", 2);
                    json.putOpt("type", type);
                    json.putOpt("ts", System.currentTimeMillis());
                    // ad_info is put even when buildAdInfo returns an empty object.
                    json.putOpt("ad_info", getAdInfo(extraJson, actualReqId));
                    EventCenter.getInstance().addEvent(json);
                } catch (Throwable e) {
                    ErrorLogger.logError("s_feature_data_v2", null, e);
                }
            }
        });
    }

    /**
     * 广告事件上报（带创意信息）
     *
     * @param type       事件类型
     * @param reqId      广告请求id
     * @param creativeId 广告创意id
     * @param adSlotType 广告场景
     * @param extra      扩展字段
     */
    public static void reportAdCreativeEvent(final String type, final String reqId, final String creativeId, final int adSlotType, final String extra) {
        if (TextUtils.isEmpty(type)) return;
        // Source 6 makes loadWhitelist use the creative whitelist and its own cache slot.
        if (!isAllowed(6, type)) return;
        postToHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject extraJson = null;
                    if (!TextUtils.isEmpty(extra)) {
                        try {
                            // A parse failure leaves extraJson null, so the event is still
                            // reported with only reqId, creativeId and adSlotType.
                            extraJson = new JSONObject(extra);
                        } catch (Throwable ignored) {
                        }
                    }

                    JSONObject json = new JSONObject();
                    json.putOpt("event_source", 6);
                    json.putOpt("type", type);
                    json.putOpt("ts", System.currentTimeMillis());

                    JSONObject adInfo = getAdInfo(extraJson, reqId);
                    // Values from extra take precedence: the creativeId argument fills creative_id
                    // only when extra supplied no non-empty one.
                    if (!TextUtils.isEmpty(creativeId) && !adInfo.has("creative_id")) {
                        adInfo.putOpt("creative_id", creativeId);
                    }
                    // Zero or negative adSlotType counts as unset; e.g. adSlotType 3 with no
                    // ad_slot_type in extra adds 3, while extra {"ad_slot_type":5} keeps 5.
                    if (adSlotType > 0 && !adInfo.has("ad_slot_type")) {
                        adInfo.putOpt("ad_slot_type", adSlotType);
                    }
                    // Unlike reportAdEvent, ad_info is left out entirely when no field was
                    // collected.
                    if (adInfo.length() > 0) json.putOpt("ad_info", adInfo);

                    EventCenter.getInstance().addEvent(json);
                } catch (Throwable e) {
                    ErrorLogger.logError("s_feature_data_v2", null, e);
                }
            }
        });
    }

    /**
     * 上报通用事件
     *
     * @param type  事件类型
     * @param extra 携带的数据
     */
    public static void reportEvent(final String type, final JSONObject extra) {
        // Generic events skip the whitelist; only an empty type is rejected.
        if (TextUtils.isEmpty(type)) return;
        postToHandler(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject();
                    json.putOpt("event_source", 5);
                    json.putOpt("type", type);
                    json.putOpt("ts", System.currentTimeMillis());
                    // Keys from extra are copied after the header, so an extra holding type, ts or
                    // event_source replaces those values.
                    mergeJson(json, extra);
                    EventCenter.getInstance().addEvent(json);
                } catch (Throwable e) {
                    ErrorLogger.logError("s_feature_data_v2", null, e);
                }
            }
        });
    }

    /**
     * 上报环境信息
     *
     * @param adShowInfo 显示信息
     * @param reqType    请求类型
     */
    public static void reportSnapshots(AdShowInfo adShowInfo, int reqType) {
        // 设备环境信息
        try {
            // Each snapshot has its own try block, so a failure building the device record does
            // not stop the runtime record.
            JSONObject deviceJson = new JSONObject();
            deviceJson.putOpt("event_source", 3);
            deviceJson.putOpt("type", "device_snapshot");
            deviceJson.putOpt("ts", System.currentTimeMillis());
            deviceJson.putOpt("device", DeviceInfo.getDeviceJson());
            EventCenter.getInstance().addEvent(deviceJson);
        } catch (Throwable e) {
            ErrorLogger.logError("s_feature_data_v2", null, e);
        }

        // 运行时环境信息
        try {
            JSONObject runtimeJson = new JSONObject();
            runtimeJson.putOpt("event_source", 4);
            runtimeJson.putOpt("type", "runtime_snapshot");
            runtimeJson.putOpt("ts", System.currentTimeMillis());
            // buildRuntimeInfo catches its own errors, so a partly filled runtime object can still
            // be added.
            runtimeJson.putOpt("runtime", buildRuntimeInfo(adShowInfo, reqType));
            EventCenter.getInstance().addEvent(runtimeJson);
        } catch (Throwable e) {
            ErrorLogger.logError("s_feature_data_v2", null, e);
        }
    }

    /**
     * 构建运行时环境信息
     *
     * @param adShowInfo 显示信息
     * @param reqType    请求类型
     */
    private static JSONObject buildRuntimeInfo(AdShowInfo adShowInfo, int reqType) {
        JSONObject object = new JSONObject();
        try {
            // start_type is 0 when MainThread.firstLaunch is set and 1 otherwise.
            object.putOpt("start_type", MainThread.firstLaunch.get() ? 0 : 1);
            object.putOpt("session_ad_index", DeviceUtils.sessionAdIndex.get());
            // show_time is included only when an AdShowInfo is given, and it is looked up by that
            // object's ad key.
            if (adShowInfo != null) {
                object.putOpt("show_time", StartupTimer.getInstance().getShowTime(adShowInfo.getAdKey()));
            }
            object.putOpt("sdk_init_timestamp", StartupTimer.getInstance().getSdkInitTimestamp());
            object.putOpt("app_cold_startup_time", StartupTimer.getInstance().getColdStartupTime());

            long use7 = SessionTimer.getUse7Duration();
            // The total is use plus idle; e.g. use7 1200 and idle 300 give app_total_7_duration
            // 1500 and app_use_7_duration 1200.
            object.putOpt("app_total_7_duration", use7 + SessionTimer.getIdle7Duration());
            object.putOpt("app_use_7_duration", use7);
            object.putOpt("start_session", SessionTimer.getStartSession());
            object.putOpt("req_type", reqType);
        } catch (Throwable e) {
            // A failure stops the remaining fields, but the fields already put are still returned.
            ErrorLogger.logError("s_feature_data_v2", null, e);
        }
        return object;
    }

    /**
     * 构建广告事件相关信息
     *
     * @param extra 扩展数据
     * @param reqId 请求ID
     */
    private static JSONObject buildAdInfo(JSONObject extra, String reqId) {
        JSONObject object = new JSONObject();
        try {
            // A non-empty reqId argument wins; the req_id inside extra is read only when reqId is
            // empty.
            if (!TextUtils.isEmpty(reqId)) {
                object.putOpt("req_id", reqId);
            }
            if (extra != null) {
                // Empty ad_id or creative_id values in extra are left out instead of being stored
                // as empty strings.
                String adId = extra.optString("ad_id", null);
                if (!TextUtils.isEmpty(adId)) {
                    object.putOpt("ad_id", adId);
                }
                String creativeId = extra.optString("creative_id", null);
                if (!TextUtils.isEmpty(creativeId)) {
                    object.putOpt("creative_id", creativeId);
                }

                if (TextUtils.isEmpty(reqId)) {
                    String inner = extra.optString("req_id", null);
                    if (!TextUtils.isEmpty(inner)) {
                        object.putOpt("req_id", inner);
                    }
                }

                // The has() checks keep absent keys out; a present non-numeric value becomes 0.
                if (extra.has("ad_slot_type")) {
                    object.putOpt("ad_slot_type", extra.optInt("ad_slot_type"));
                }
                if (extra.has("price")) {
                    // JSONObject rejects NaN, so a non-numeric price falls back to 0 as well.
                    object.putOpt("price", extra.optDouble("price", 0));
                }
                if (extra.has("external_action")) {
                    object.putOpt("external_action", extra.optInt("external_action"));
                }
                if (extra.has("landing_type")) {
                    object.putOpt("landing_type", extra.optInt("landing_type"));
                }
            }
        } catch (Throwable e) {
            ErrorLogger.logError("s_feature_data_v2", null, e);
        }
        return object;
    }

    // Copies each non-empty key of extra into obj and overwrites existing keys; nothing happens
    // when either object is null.
    public static void mergeJson(JSONObject obj, JSONObject extra) {
        copyFields(obj, extra);
    }

    // Each call returns a new object, so callers may add fields to it.
    public static JSONObject getAdInfo(JSONObject extra, String reqId) {
        return buildAdInfo(extra, reqId);
    }

    private static void copyFields(JSONObject target, JSONObject extra) {
        if (target == null || extra == null) return;

        java.util.Iterator<String> keys = extra.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (TextUtils.isEmpty(key)) continue;

            // A failure on one key is logged and the remaining keys are still copied.
            try {
                target.putOpt(key, extra.opt(key));
            } catch (Throwable e) {
                ErrorLogger.logError("s_feature_data_v2", null, e);
            }
        }
    }

    // 将任务投递到 Handler 中
    private static void postToHandler(Runnable task) {
        Handler handler = ReportHandler.getHandler();
        // Without a handler the task is dropped and the event is not reported.
        if (handler == null) return;
        handler.post(task);
    }

    // 根据白名单判断是否允许上报对应类型的事件
    private static boolean isAllowed(int eventSource, String type) {
        try {
            Set<String> allowed = loadWhitelist(eventSource);
            // A "*" entry allows every type of that source.
            if (allowed.contains("*")) {
                return true;
            }
            return allowed.contains(type);
        } catch (Throwable e) {
            ErrorLogger.logError("s_feature_data_v2", null, e);
            // Any failure while loading or checking the whitelist allows the event instead of
            // dropping it.
            return true;
        }
    }

    // 加载对应来源的类型白名单集合
    private static Set<String> loadWhitelist(int eventSource) {
        // Only source 6 uses the creative list and the primary cache; every other source uses the
        // ad list and the fallback cache.
        boolean creative = eventSource == 6;
        org.json.JSONArray active = null;
        if (AppConfig.getInstance() != null) {
            active = creative ? AppConfig.getInstance().getCreativeEventWhitelist() : AppConfig.getInstance().getAdEventWhitelist();
        }
        if (active == null) {
            // Default sets are returned without touching the cache.
            return creative ? EventWhitelists.defaultCreativeEvents : EventWhitelists.defaultAdEvents;
        }

        // 使用缓存避免重复解析相同的数组
        Set<String> cachedSet = creative ? primarySet : fallbackSet;
        org.json.JSONArray cachedArray = creative ? primaryArray : fallbackArray;
        // The cache is keyed by array identity, not content: a new array object from AppConfig
        // triggers a rebuild even with unchanged entries, while in-place changes to the same array
        // reuse the cached set.
        if (cachedSet != null && cachedArray == active) {
            return cachedSet;
        }

        Set<String> set = new HashSet<>();
        for (int i = 0; i < active.length(); i++) {
            // Null or empty entries are skipped.
            String value = active.optString(i, null);
            if (!TextUtils.isEmpty(value)) {
                set.add(value);
            }
        }
        // Storing the array with its set lets the identity check on the next call reuse this set.
        if (creative) {
            primaryArray = active;
            primarySet = set;
        } else {
            fallbackArray = active;
            fallbackSet = set;
        }
        return set;
    }

    // 缓存白名单数组及其对应的集合
    public static volatile Set<String> primarySet;
    public static volatile Set<String> fallbackSet;
    public static volatile org.json.JSONArray primaryArray;
    public static volatile org.json.JSONArray fallbackArray;

}
