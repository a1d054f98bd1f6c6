/*
 * Keeps traffic-mix configuration arrays, keyed by a value derived from an ad's trf_mix_url, in a
 * six-entry in-memory LRU backed by a persistent key-value store, and applies a matching entry to
 * an ad's creative and reward settings. prefetch registers the key in inFlightKeys so only one
 * load per key runs at a time, then a background task reads the store and falls back to a network
 * request. MixLoadCallback decrypts, reports, caches and persists a good response and clears the
 * in-flight mark. applyMix reads memory, then the store, picks the best tab entry and patches
 * fields, writing a numeric status and per-field results into the caller's JSON. A comma-joined
 * key list in the same store records access order, and touchLruEntry trims it so at most six
 * payloads stay persisted.
 */
package com.lorradex.mix;

import android.text.TextUtils;
import android.util.LruCache;

import com.lorradex.ad.AdConfigReader;
import com.lorradex.ad.AdData;
import com.lorradex.ad.AdTimeUtil;
import com.lorradex.ad.BrowseTypeHelper;
import com.lorradex.ad.RewardHelper;
import com.lorradex.bridge.LoadCallback;
import com.remote.bridge.LoadResult;
import com.lorradex.cache.StorageProvider;
import com.lorradex.crypto.CypherUtil;
import com.lorradex.task.NamedTask;
import com.lorradex.executor.TaskExecutor;
import com.lorradex.net.AdLoader;
import com.lorradex.nil.TrafficMixHolder;
import com.lorradex.kv.KeyValueStore;
import com.lorradex.meta.ClassInfo;
import com.lorradex.util.UrlKeyUtil;

import java.util.HashSet;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 说明：流混缓存与命中逻辑。
 * 对外暴露：
 * - prefetch(AdData)：解析到流混URL时的预拉取
 * - applyMix(AdData, JSONObject)：根据页面/tab信息匹配流混配置并回写广告数据
 * 内部逻辑：
 * - 内存 LRU + 本地 KV 存储的读写与加载
 * - 控制"同key仅一个请求"避免重复拉取
 * - 流混拉取成功后交由 MixResultReporter 处理
 */
@ClassInfo(value = {0, 1, 255, 57})
public class TrafficMixCache {
    // Keys whose load is running, from prefetch until the load finishes or fails; HashSet is not
    // thread-safe, so every access synchronizes on the set itself.
    public static final java.util.Set<String> inFlightKeys = new HashSet<>();
    // Volatile so the double-checked lock in getInstance never exposes a partly built instance to
    // another thread.
    public static volatile TrafficMixCache instance;

    private TrafficMixCache() {
    }

    public static TrafficMixCache getInstance() {
        if (instance == null) {
            synchronized (TrafficMixCache.class) {
                if (instance == null) instance = new TrafficMixCache();
            }
        }
        return instance;
    }

    // Memory layer holding up to six arrays, the same limit touchLruEntry applies to persisted
    // entries; LruCache synchronizes its own operations, so no extra lock guards it.
    public static final android.util.LruCache<String, org.json.JSONArray> cache = new android.util.LruCache<>(6);
    // Serializes read-modify-write of the persisted order string between touchLru tasks and
    // touchLruEntry, which would otherwise lose updates.
    public static final Object LRU_LOCK = new Object();
    // Stored beside the payloads in the same store; its value is the payload keys joined by
    // commas, oldest first.
    private static final String KEY_LRU_ORDER = "__trf_mix_lru_order";

    /**
     * Prefetch traffic-mix assets (网络->内存) based on AdData when url exists.
     *
     * @param adInfo AdData, its traffic-mix info is expected to contain "trf_mix_url".
     */
    public void prefetch(AdData adInfo) {
        // Each early return here happens before the key enters inFlightKeys, so nothing needs
        // undoing.
        if (adInfo == null) return;
        JSONObject ext = adInfo.getTrafficMixInfo();
        if (ext == null) return;

        final String url = ext.optString("trf_mix_url");
        if (android.text.TextUtils.isEmpty(url)) return;

        final String key = UrlKeyUtil.toKey(url);
        if (android.text.TextUtils.isEmpty(key)) return;

        LruCache<String, JSONArray> memoryCache = cache;
        // 已在内存中则直接忽略（无需重复加载）
        if (memoryCache.get(key) != null) return;

        // 关键约束：同一 key 同时只允许一个请求
        synchronized (inFlightKeys) {
            // add is an atomic check-and-insert under the lock, so a second caller for the same
            // key returns here.
            if (!inFlightKeys.add(key)) return;
        }

        try {
            // 内存未命中：异步从本地存储读取并写入内存缓存；若本地也没有，再拉取网络写本地 + 内存
            TaskExecutor.execute(new NamedTask("trf_mix_prepare") {
                @Override
                public void run() {
                    loadFromStore(url, key);
                }
            });
        } catch (Throwable ignored) {
            // If scheduling throws, the key is released; otherwise it would stay marked forever,
            // later prefetches would return early, and applyMix would keep reporting 9.
            removeInFlight(key);
        }
    }

    /**
     * 结果信息通过 json 的 trf_mix_apply_status / trf_mix_field_result 回传。
     */
    public void applyMix(AdData info, JSONObject json) {
        // Status codes written: 1 missing input or blank page name, 2 no traffic-mix info, 3 empty
        // url or key, 4 store unavailable, 5 nothing stored and no load running, 9 load running,
        // 10 stored payload invalid and removed, 6 no matching tab, 8 exception while patching, 0
        // applied; a null json takes no status.
        if (json == null || info == null) {
            setApplyStatus(json, 1);
            return;
        }
        // A default of a single space counts as blank for isBlank, so a missing top_page_name
        // gives status 1 and a missing t_name is matched as a blank tab request.
        String topPageName = json.optString("top_page_name", " ");
        String tName = json.optString("t_name", " ");
        if (isBlank(topPageName)) {
            setApplyStatus(json, 1);
            return;
        }
        JSONObject ext = info.getTrafficMixInfo();
        if (ext == null) {
            setApplyStatus(json, 2);
            return;
        }
        String url = ext.optString("trf_mix_url");
        if (android.text.TextUtils.isEmpty(url)) {
            setApplyStatus(json, 3);
            return;
        }
        String key = UrlKeyUtil.toKey(url);
        if (android.text.TextUtils.isEmpty(key)) {
            setApplyStatus(json, 3);
            return;
        }

        org.json.JSONArray arr = null;
        LruCache<String, JSONArray> memoryCache = cache;
        arr = memoryCache.get(key);
        if (arr != null) {
            // 命中内存缓存，刷新 LRU 顺序
            touchLru(key);
        } else {
            // applyMix never starts a load itself; it only reads what prefetch or an earlier
            // response stored.
            KeyValueStore sp = openStore();
            if (sp == null) {
                setApplyStatus(json, 4);
                return;
            }

            String cached = sp.getString(key, "");

            if (android.text.TextUtils.isEmpty(cached)) {
                // Separates "never loaded" (5) from "load still running" (9), so the caller can
                // tell whether waiting could help.
                setApplyStatus(json, !isInFlight(key) ? 5 : 9);
                return;
            }
            // A plain or stale payload is removed from both layers so the next prefetch fetches
            // fresh data.
            if (!isEncryptedPayload(cached)) {
                sp.remove(key);
                memoryCache.remove(key);
                setApplyStatus(json, !isInFlight(key) ? 10 : 9);
                return;
            }

            // Returns null when decryption fails or no traf_mix array is present.
            arr = parseTrafficArray(cached);
            if (arr == null) {
                sp.remove(key);
                memoryCache.remove(key);
                setApplyStatus(json, !isInFlight(key) ? 10 : 9);
                return;
            }

            // 从本地读取成功后写入内存缓存
            memoryCache.put(key, arr);
            // 刷新本地 LRU 顺序
            touchLru(key);
        }

        JSONObject match = findMatchingTab(arr, topPageName, tName);
        if (match == null) {
            setApplyStatus(json, 6);
            return;
        }
        // The returned object is modified in place by mergeField and applyMiniGamePlaytime.
        JSONObject tgtObj = AdConfigReader.getDynamicCreative(info);

        try {
            JSONObject fieldResult = new JSONObject();

            if (tgtObj != null) {
                mergeField(tgtObj, match, "attract_to_use", fieldResult);
                mergeField(tgtObj, match, "attract_to_download", fieldResult);
                mergeField(tgtObj, match, "attract_to_install", fieldResult);
            }else {
                // With no creative to patch, each attract field the entry carries is recorded as
                // failure 40.
                recordEmpty(match, "attract_to_use", fieldResult);
                recordEmpty(match, "attract_to_download", fieldResult);
                recordEmpty(match, "attract_to_install", fieldResult);
            }
            // Each step records under its own field name and the first record for a name wins, so
            // these calls are independent; status 0 is set even when every field failed.
            applyMiniGamePlaytime(info, tgtObj, match, fieldResult);
            applyRewardFullPlayTime(info, match, fieldResult);
            applyRewardTimeLimit(info, match, fieldResult);
            applyRewardTime(info, match, fieldResult);
            // Skipped when nothing was recorded, so trf_mix_field_result appears only if at least
            // one field has a result.
            setFieldResult(json, fieldResult);
            setApplyStatus(json, 0);
        } catch (Throwable e) {
            // Edits made before the exception stay in the ad data.
            setApplyStatus(json, 8);
        }
    }

    // Any failure of put is swallowed so status reporting never breaks applyMix.
    private static void setApplyStatus(JSONObject json, int status) {
        if (json == null) return;
        try {
            json.put("trf_mix_apply_status", status);
        } catch (Throwable ignored) {
        }
    }

    private static void setFieldResult(JSONObject json, JSONObject fieldResult) {
        if (json == null || fieldResult == null) return;
        if (fieldResult.length() == 0) return;
        try {
            json.put("trf_mix_field_result", fieldResult);
        } catch (Throwable ignored) {
        }
    }

    private static void recordChange(
            JSONObject fieldResult,
            String field,
            Object before,
            Object after
    ) {
        recordChange(fieldResult, field, before, after, null, null);
    }

    // Records only when after is non-null and, unless a detail is given, before differs from
    // after; org.json JSONObject uses identity equality, so a copied object always counts as
    // changed, while equal boxed numbers such as 30 and 30 record nothing. A null before is
    // written as JSONObject.NULL.
    private static void recordChange(
            JSONObject fieldResult,
            String field,
            Object before,
            Object after,
            Object originalTarget,
            String detail
    ) {
        if (field == null || after == null) return;
        if (!android.text.TextUtils.isEmpty(detail)) {
            // ok
        } else if (before != null && before.equals(after)) {
            return;
        }
        if (fieldResult == null) return;
        // The first result stored for a field is kept; later calls for it are ignored.
        if (fieldResult.has(field)) return;
        try {
            JSONObject item = new JSONObject();
            item.put("status", 1);
            item.put("before", before == null ? JSONObject.NULL : before);
            item.put("after", after);
            if (originalTarget != null) item.put("target", originalTarget);
            if (!android.text.TextUtils.isEmpty(detail)) item.put("reason", detail);
            fieldResult.put(field, item);
        } catch (Throwable ignored) {
        }
    }

    private static void recordFailure(
            JSONObject fieldResult,
            String field,
            int status,
            Object originalTarget,
            String reason
    ) {
        // The stored item carries only the status code. Codes used: 40 creative field missing, not
        // an object or creative empty; 41 out of range; 10 reward type mismatch; 20 template sign
        // mismatch; 30 browse type mismatch; 31 ext chain missing; 32 render_config missing.
        if (fieldResult == null || field == null) return;
        if (fieldResult.has(field)) return;
        try {
            JSONObject item = new JSONObject();
            item.put("status", status);
            fieldResult.put(field, item);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 将下发字段合并到 dynamic_creative 中对应的 JSONObject
     */
    private static void mergeField(
            JSONObject tgtObj,
            JSONObject match,
            String key,
            JSONObject fieldResult
    ) {
        // Shallow merge: each top-level key of the patch overwrites the same key in a copy of the
        // current object and other keys stay, so current {"a":1,"b":2} with patch {"b":3} gives
        // {"a":1,"b":3}; nested objects are replaced whole.
        if (!match.has(key)) return;

        // 关键字段必须存在：不存在则视为无效下发，直接上报失败
        if (!tgtObj.has(key)) {
            recordFailure(fieldResult, key, 40, match.opt(key), "dynamic_creative中不存在待替换字段");
            return;
        }

        // A non-object or empty patch is skipped without any record.
        JSONObject patch = match.optJSONObject(key);
        if (patch == null) {
            // 下发值不是 JSONObject 时不做替换
            match.opt(key);
            return;
        }
        if (patch.length() == 0) {
            // 视为无效写入
            return;
        }
        JSONObject curObj = tgtObj.optJSONObject(key);
        if (curObj == null) {
            recordFailure(fieldResult, key, 40, patch, "dynamic_creative中待替换字段不是JSONObject");
            return;
        }
        try {
            // Working on a copy made by reparsing keeps curObj unchanged, so it can serve as the
            // "before" value in the result.
            JSONObject merged = new JSONObject(curObj.toString());
            java.util.Iterator<String> it = patch.keys();
            while (it.hasNext()) {
                String k = it.next();
                merged.put(k, patch.opt(k));
            }
            tgtObj.put(key, merged);
            Object after = tgtObj.optJSONObject(key);
            // Identity check confirms the merged object is what the creative now holds before
            // recording it.
            if (after != merged) {
                return;
            }
            recordChange(fieldResult, key, curObj, after);
        } catch (Throwable e) {
            e.getMessage();
        }
    }

    // Used when the creative is null; records failure 40 only for fields the matched entry
    // actually carries.
    private static void recordEmpty(JSONObject match, String key, JSONObject fieldResult) {
        if (match == null) return;
        if (!match.has(key)) return;
        recordFailure(fieldResult, key, 40, match.opt(key), "dynamic_creative数据为空");
    }

    private static void applyRewardFullPlayTime(AdData info, JSONObject match, JSONObject fieldResult) {
        final String key = "reward_full_play_time";
        if (!match.has(key)) {
            return;
        }
        // optInt returns -1 for a non-numeric value and truncates decimals; accepted range is 10
        // to 60 inclusive, so 5 gives failure 41 and 60 is applied.
        int sec = match.optInt(key, -1);
        if (sec < 10 || sec > 60) {
            recordFailure(fieldResult, key, 41, match.opt(key), "下发值越界，必须在[10,60]秒范围内");
            return;
        }

        int type = RewardHelper.getRewardFullTimeType(info);
        // Only full-time types 1 and 2 accept this value; any other type records failure 10.
        if (type != 1 && type != 2) {
            recordFailure(fieldResult, key, 10, sec, "reward_full_time_type不符合客户端倒计时生效条件");
            return;
        }

        int before = RewardHelper.getRewardFullPlayTime(info);

        RewardHelper.setRewardFullPlayTime(info, sec);

        // Reading back confirms the setter stored the value; if not, nothing is recorded.
        int after = RewardHelper.getRewardFullPlayTime(info);

        if (after != sec) {
            // 写入未生效：不记录结果
            Integer.valueOf(sec);
            Integer.valueOf(after);
            return;
        }

        recordChange(fieldResult, key, before, after);
    }

    private static void applyRewardTimeLimit(AdData info, JSONObject match, JSONObject fieldResult) {
        final String key = "reward_time_limited";
        // The value is given in seconds; absent, zero, negative or non-numeric values are ignored
        // without a record.
        long sec = match.optLong(key, -1);
        if (sec <= 0) {
            if (match.has(key)) {
                Object raw = match.opt(key);
            }
            return;
        }
        int type = RewardHelper.getRewardFullTimeType(info);
        // Applies only when the full-time type is 0; any other type records failure 10.
        if (type != 0) {
            recordFailure(fieldResult, key, 10, sec, "reward_full_time_type不是视频时长计时类型");
            return;
        }

        long before = RewardHelper.getRewardTimeLimited(info);

        long value = sec * 1000L;

        // The video duration is scaled by 1000 to compare with value; a non-positive duration
        // disables the cap below.
        long videoDurMs = (long) (AdTimeUtil.getVideoDuration(info) * 1000.0);

        boolean limited = false;
        if (videoDurMs > 0 && value > videoDurMs) {
            // 规则：下发值超过视频时长时，限制为视频时长
            limited = true;
            // Example: 30 s sent with a 12.5 s video gives 30000 > 12500, so 12500 is stored and
            // the result keeps target 30000 and the reason.
            value = videoDurMs;
        }

        RewardHelper.setRewardTimeLimited(info, value);

        long after = RewardHelper.getRewardTimeLimited(info);

        if (after != value) {
            // 写入未生效：不记录结果
            Long.valueOf(value);
            Long.valueOf(after);
            return;
        }

        if (limited) {
            recordChange(fieldResult, key, before, after, sec * 1000L, "下发值超过视频时长，已限制为视频时长");
        } else {
            recordChange(fieldResult, key, before, after);
        }
    }

    private static void applyMiniGamePlaytime(
            AdData info,
            JSONObject tgtObj,
            JSONObject match,
            JSONObject fieldResult
    ) {
        // Only a positive value applies, and only when the template sign is 4; a null creative
        // skips silently without a record.
        final String key = "minigame_playble_h5_playtime";
        if (info == null || match == null) return;
        int v = match.optInt(key, -1);
        if (v <= 0) {
            if (match.has(key)) {
                Object raw = match.opt(key);
            }
            return;
        }

        int sign = RewardHelper.getTemplateSign(info);
        if (sign != 4) {
            recordFailure(fieldResult, key, 20, v, "template_sign不是AI试玩广告类型");
            return;
        }
        if (tgtObj == null) {
            Integer.valueOf(v);
            return;
        }

        try {
            JSONObject mgc = tgtObj.optJSONObject("mini_game_conf");
            Object before = null;
            // When mini_game_conf is absent it is created and attached first, and before stays
            // null.
            if (mgc == null) {
                mgc = new JSONObject();
                tgtObj.put("mini_game_conf", mgc);
            } else {
                before = mgc.opt(key);
            }
            mgc.put(key, v);
            Object after = mgc.opt(key);
            // Confirms the stored value reads back as the same integer before recording.
            if (!(after instanceof Number) || ((Number) after).intValue() != v) {
                Integer.valueOf(v);
                return;
            }
            recordChange(fieldResult, key, before, after);
        } catch (Throwable t) {
            Integer.valueOf(v);
            t.getMessage();
        }
    }

    private static void applyRewardTime(AdData info, JSONObject match, JSONObject fieldResult) {
        final String key = "reward_time";
        if (info == null || match == null) return;
        // Only a positive value for browse type 3 applies; each missing link on the path
        // ext.origin_response.ext.dylite_info.render_config records 31, or 32 for render_config.
        int v = match.optInt(key, -1);
        if (v <= 0) {
            if (match.has(key)) {
                Object raw = match.opt(key);
            }
            return;
        }

        int browseType = BrowseTypeHelper.getRewardBrowseType(info);
        if (browseType != 3) {
            recordFailure(fieldResult, key, 30, v, "reward_browse_type不是激励聚合页类型");
            return;
        }

        JSONObject extra = info.getExt();
        if (extra == null) {
            recordFailure(fieldResult, key, 31, v, "ext数据为空");
            return;
        }

        JSONObject originResp = extra.optJSONObject("origin_response");
        if (originResp == null) {
            recordFailure(fieldResult, key, 31, v, "origin_response为空");
            return;
        }
        // origin_response.ext holds JSON as a string, so it is parsed, edited and written back as
        // text.
        String extJson = originResp.optString("ext");
        if (android.text.TextUtils.isEmpty(extJson)) {
            recordFailure(fieldResult, key, 31, v, "origin_response.ext为空");
            return;
        }

        try {
            JSONObject extObj = new JSONObject(extJson);
            JSONObject dyliteInfo = extObj.optJSONObject("dylite_info");
            if (dyliteInfo == null) {
                recordFailure(fieldResult, key, 31, v, "origin_response.ext.dylite_info为空");
                return;
            }
            JSONObject renderCfg = dyliteInfo.optJSONObject("render_config");
            if (renderCfg == null) {
                recordFailure(fieldResult, key, 32, v, "origin_response.ext.dylite_info.render_config为空");
                return;
            }
            Object before = renderCfg.opt(key);
            // The value is written before re-serializing, so the strings stored next contain it.
            renderCfg.put(key, v);

            originResp.put("ext", extObj.toString());
            // The whole ext object is re-serialized into the ad so its stored text matches the
            // edited tree.
            info.setExt(extra.toString());

            // The holder is created on first use and receives the same render_config object that
            // was just edited.
            TrafficMixHolder holder = info.getTrafficMixHolder();
            if (holder == null) {
                holder = new TrafficMixHolder();
                info.setTrafficMixHolder(holder);
            }
            holder.setRenderConfig(renderCfg);

            Object after = renderCfg.opt(key);
            if (!(after instanceof Number) || ((Number) after).intValue() != v) {
                Integer.valueOf(v);
                return;
            }
            recordChange(fieldResult, key, before, after);
        } catch (Throwable t) {
            Integer.valueOf(v);
            t.getMessage();
        }
    }

    // Memory is checked again because another path may have filled it after prefetch's check;
    // every early exit here clears the in-flight key.
    private void loadFromStore(String url, String key) {
        try {
            org.json.JSONArray arr = null;
            LruCache<String, JSONArray> memoryCache = cache;
            arr = memoryCache.get(key);
            if (arr != null) {
                removeInFlight(key);
                return;
            }

            KeyValueStore sp = openStore();
            if (sp == null) {
                removeInFlight(key);
                return;
            }
            // A valid encrypted entry is promoted to memory and its order refreshed; anything else
            // is deleted and refetched.
            String cached = sp.getString(key, "");
            if (!android.text.TextUtils.isEmpty(cached)) {
                if (isEncryptedPayload(cached)) {
                    arr = parseTrafficArray(cached);
                    if (arr != null) {
                        // 从本地存储成功读取后写入内存缓存
                        memoryCache.put(key, arr);
                        touchLru(key);
                        removeInFlight(key);
                        return;
                    }
                }
                // 旧缓存/未加密/解析失败：一次性清理
                sp.remove(key);
                memoryCache.remove(key);
            }
            // From here the key stays in flight until the request callback clears it.
            fetchMix(url, key);
        } catch (Throwable ignored) {
            removeInFlight(key);
        }
    }

    // Once the request is enqueued, clearing the key is left to MixLoadCallback; only a failure to
    // enqueue clears it here.
    private void fetchMix(String url, String key) {
        try {
            LoadCallback lcb = new MixLoadCallback(key);
            AdLoader.newRequest(url)
                    .enqueue(lcb);
        } catch (Throwable ignored) {
            removeInFlight(key);
        }
    }

    private static void removeInFlight(String key) {
        synchronized (inFlightKeys) {
            inFlightKeys.remove(key);
        }
    }

    private static boolean isInFlight(String key) {
        synchronized (inFlightKeys) {
            return inFlightKeys.contains(key);
        }
    }

    private static JSONArray parseTrafficArray(String raw) {
        // Passes false for addTime, while the network path passes true.
        JSONObject obj = parseMixObject(raw, false);
        if (obj == null) return null;
        return obj.optJSONArray("traf_mix");
    }

    /**
     * 解析流混数据，cypher 为 4 时先解密；不含 traf_mix 数组则返回 null。
     */
    private static JSONObject parseMixObject(String raw, boolean addTime) {
        // Decrypts only when cypher is 4 and otherwise uses the object as parsed; returns null
        // without a traf_mix array or on any parse or decrypt error.
        if (android.text.TextUtils.isEmpty(raw)) return null;
        try {
            JSONObject obj = new JSONObject(raw);
            if (obj.optInt("cypher", -1) == 4) {
                obj = CypherUtil.decrypt(obj, addTime, false);
            }
            if (obj == null) return null;
            JSONArray arr = obj.optJSONArray("traf_mix");
            return arr == null ? null : obj;
        } catch (Throwable ignored) {
            return null;
        }
    }

    // True only for valid JSON whose cypher is 4 and whose message is non-empty, so
    // {"cypher":4,"message":""} is false.
    private static boolean isEncryptedPayload(String raw) {
        if (android.text.TextUtils.isEmpty(raw)) return false;
        try {
            JSONObject obj = new JSONObject(raw);
            if (obj.optInt("cypher", -1) != 4) return false;
            String msg = obj.optString("message");
            return !android.text.TextUtils.isEmpty(msg);
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Among entries whose p_name equals the page, picks the highest rank from resolveMatchKind;
    // the strict greater-than keeps the earlier entry on ties. Example with request tab "video":
    // type 0 and blank tab ranks 1, type 0 with "short_video" ranks 2, type 2 with blank tab ranks
    // 3, so the last wins.
    private static JSONObject findMatchingTab(org.json.JSONArray arr, String topPageName, String tName) {
        if (arr == null || isBlank(topPageName)) return null;
        boolean isEmpty = isBlank(tName);
        try {
            final int total = arr.length();
            JSONObject best = null;
            int bestRank = -1;

            for (int i = 0; i < arr.length(); i++) {
                JSONObject item = arr.optJSONObject(i);
                if (item == null) continue;
                String pn = item.optString("p_name");
                // A JSON null t_name becomes empty, not the text optString would give for it.
                String tn = item.isNull("t_name") ? "" : item.optString("t_name");

                if (!TextUtils.equals(pn, topPageName)) continue;

                int type = getTabMatchType(item);
                // Types outside 0 to 2, including Integer.MIN_VALUE from an unparsable value,
                // never match.
                if (type < 0 || type > 2) continue;

                boolean tnEmpty = isBlank(tn);
                // The entry's tab name must contain the requested one, not the other way round.
                boolean tnContains = !isEmpty && !tnEmpty && tn.contains(tName);
                int rank = resolveMatchKind(isEmpty, type, tnEmpty, tnContains);
                if (rank == -1) continue;

                boolean better = rank > bestRank;

                if (best != null) {
                    getTabMatchType(best);
                }

                if (!better) continue;

                best = item;
                bestRank = rank;
            }

            if (best != null) {
                String bestTn = best.isNull("t_name") ? "" : best.optString("t_name");
                int bestType = getTabMatchType(best);
                String bestPn = best.optString("p_name");
                return best;
            }

        } catch (Throwable t) {
        }
        return null;
    }

    private static int getTabMatchType(JSONObject item) {
        // 缺省或为 null 时视为 0；无法解析为 int 时返回 Integer.MIN_VALUE
        if (!item.has("tab_match_type") || item.isNull("tab_match_type")) return 0;
        return item.optInt("tab_match_type", Integer.MIN_VALUE);
    }

    // True for null, empty, or only whitespace.
    private static boolean isBlank(String s) {
        if (android.text.TextUtils.isEmpty(s)) return true;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) return false;
        }
        return true;
    }

    // Payloads and the order key share this one named store; callers treat a null result as
    // storage unavailable.
    private static KeyValueStore openStore() {
        return StorageProvider.getPrefs(
                null,
                "open_ad_sdk_traffic_mix_kv"
        );
    }

    // Holds the key so the in-flight mark can be cleared whichever way the request ends. apply
    // stores the second element of a SparseArray whose first element is the Integer -6 in
    // ats_proxy_ref.
    @ClassInfo(value = {0, 1, 255, 1386})
    private static class MixLoadCallback implements LoadCallback, Function {
        private final String key;
        public Object ats_proxy_ref;

        MixLoadCallback(String key) {
            this.key = key;
        }

        @Override
        public void onSuccess(LoadResult result) {
            // Only a successful encrypted body is kept; the raw encrypted text is persisted and
            // the decrypted array lives only in memory. Otherwise nothing is cached, yet the key
            // is still cleared so a later prefetch can retry.
            try {
                if (result != null && result.isSuccess()) {
                    String raw = result.getBody();
                    if (!android.text.TextUtils.isEmpty(raw) && isEncryptedPayload(raw)) {
                        JSONObject obj = parseMixObject(raw, true);
                        if (obj != null) {
                            MixResultReporter.report(obj);
                            JSONArray arr = obj.optJSONArray("traf_mix");
                            cache.put(key, arr);
                            KeyValueStore sp = openStore();
                            if (sp != null) {
                                // The order is updated before the payload is written; the key is
                                // already last, so trimming cannot evict the entry being stored.
                                touchLruEntry(sp, key);
                                sp.put(key, raw);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
            // Runs after the try block, so even a swallowed exception clears the key.
            removeInFlight(key);
        }

        @Override
        public void onFailure(int code, String msg, Throwable t) {
            removeInFlight(key);
        }

        @Override
        public Object apply(Object arg) {
            if (arg instanceof android.util.SparseArray) {
                android.util.SparseArray arr = (android.util.SparseArray) arg;
                Object code = arr.get(0);
                if (code instanceof Integer && ((Integer) code) == -6) {
                    ats_proxy_ref = arr.get(1);
                }
            }
            return null;
        }
    }

    // Runs on a background task and only for keys with a persisted payload; it reorders without
    // trimming and skips the write when the key is already last. A key missing from the order is
    // appended.
    private static void touchLru(String key) {
        if (android.text.TextUtils.isEmpty(key)) return;
        TaskExecutor.execute(new NamedTask("trf_mix_lru_touch") {
            @Override
            public void run() {
                KeyValueStore sp = openStore();
                if (sp == null) return;
                String cached = sp.getString(key, "");
                if (android.text.TextUtils.isEmpty(cached)) return;
                synchronized (LRU_LOCK) {
                    java.util.List<String> order = readLruOrder(sp);
                    if (!order.isEmpty() && key.equals(order.get(order.size() - 1))) {
                        return;
                    }

                    order.remove(key);
                    order.add(key);
                    saveLruOrder(sp, order);
                }
            }
        });
    }

    // Runs under the lock. Example: order k1..k6 plus k7 gives seven entries, so k1 is removed
    // from the store and memory, leaving k2..k7.
    private static void touchLruEntry(KeyValueStore sp, String key) {
        if (sp == null || android.text.TextUtils.isEmpty(key)) return;
        synchronized (LRU_LOCK) {
            java.util.List<String> order = readLruOrder(sp);
            order.remove(key);
            order.add(key);
            // 超过6条：清理最久未访问的
            while (order.size() > 6) {
                String removed = order.remove(0);
                try {
                    sp.remove(removed);
                    cache.remove(removed);
                } catch (Throwable ignored) {
                }
            }
            saveLruOrder(sp, order);
        }
    }

    private static java.util.List<String> readLruOrder(KeyValueStore sp) {
        try {
            String raw = sp.getString(KEY_LRU_ORDER, "");
            if (android.text.TextUtils.isEmpty(raw)) return new java.util.ArrayList<String>();
            // Empty segments are dropped; a key that contains a comma would split into two
            // entries.
            String[] parts = raw.split(",");
            java.util.List<String> order = new java.util.ArrayList<>(Math.max(parts.length, 6));
            for (String p : parts) {
                if (!android.text.TextUtils.isEmpty(p)) order.add(p);
            }
            return order;
        } catch (Throwable ignored) {
            return new java.util.ArrayList<>();
        }
    }

    private static void saveLruOrder(KeyValueStore sp, java.util.List<String> order) {
        try {
            // An empty order removes the order key instead of storing an empty string.
            if (order == null || order.isEmpty()) {
                sp.remove(KEY_LRU_ORDER);
                return;
            }
            // The capacity is only a size hint for the builder.
            StringBuilder sb = new StringBuilder(order.size() * 34);
            for (int i = 0; i < order.size(); i++) {
                if (i > 0) sb.append(",");
                sb.append(order.get(i));
            }
            sp.put(KEY_LRU_ORDER, sb.toString());
        } catch (Throwable ignored) {
        }
    }

    // Rank, higher wins, -1 no match. Blank request: type 1 gives 4 for any entry tab, type 0 with
    // a blank entry tab gives 1. Non-blank request: type 2 gives 3 for a blank entry tab and 4 for
    // a containing one; type 0 gives 1 and 2 for the same cases; type 1 never matches.
    private static int resolveMatchKind(
            boolean requestBlank,
            int matchType,
            boolean itemBlank,
            boolean itemContains
    ) {
        if (requestBlank) {
            if (matchType == 1) return 4;
            if (matchType == 0 && itemBlank) return 1;
            return -1;
        }

        if (matchType == 2) {
            if (itemBlank) return 3;
            if (itemContains) return 4;
            return -1;
        }

        if (matchType == 0) {
            if (itemBlank) return 1;
            if (itemContains) return 2;
        }

        return -1;
    }
}
