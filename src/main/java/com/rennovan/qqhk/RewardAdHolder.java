/*
 * Loads one rewarded video ad through the ad SDK's mediation layer, holds it, shows it, and
 * records the shown ad's ecpm, winning SDK name, rs_info string and show time. A caller runs
 * load(), waits for LoadListener.onLoadSuccess, then calls show() with reward, fail and close
 * callbacks. show() installs an interaction listener whose callbacks fill the fields read by the
 * getters. The flags isLoading, isShowing and destroyed are shared by the load callbacks, the
 * retry handler and the show callbacks, and guard against overlapping loads, overlapping shows and
 * work after destroy(). The static helpers walk fallback chains or call methods reflectively, and
 * turn every failure into a default value instead of throwing.
 */
package com.rennovan.qqhk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 激励视频广告的加载与展示封装。
 * 维护 lastEcpm / lastWinningSdk / lastRsInfo 供外部读取。
 */
public class RewardAdHolder {

    private static final String TAG = "RewardAdHolder";

    /**
     * Held weakly so the holder does not keep the Activity alive; every use re-reads it and treats
     * null as a failure.
     */
    private WeakReference<Activity> activityRef;

    private TTRewardVideoAd ad;
    private boolean isLoading;
    private boolean isShowing;
    private boolean destroyed;
    /**
     * Set when an ad arrives and reset to 0 by clear(); canShow() measures the ad's age from it.
     */
    private long loadTimestamp;

    // ===== 最近一次展示捕获的 ecpm（分）=====
    private int lastEcpm;

    // ===== 从当前广告对象提取的 rs_info =====
    private String lastRsInfo;

    /**
     * True from onAdShow until the next show() or clear(), so wasShown() reports whether the
     * current ad actually appeared.
     */
    private boolean shown;

    /**
     * onError receives -1 for local failures (Activity gone, SDK not ready, null ad), -3 when
     * createAdNative throws, and otherwise the SDK's own code and message.
     */
    public interface LoadListener {
        void onLoadSuccess(RewardAdHolder holder);
        void onError(int code, String msg);
    }

    public RewardAdHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Only swaps the weak reference; an ad already held is kept, and later load, canShow and show
     * calls use the new Activity.
     */
    public void updateActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Silently ignored after destroy() or while a load is pending, with no listener call in either
     * case.
     */
    public void load(String codeId, String userId, String gromoreExtra,
                     LoadListener listener) {
        if (destroyed) {
            Log.w(TAG, "load: destroyed");
            return;
        }
        if (isLoading) {
            Log.w(TAG, "load: already loading");
            return;
        }
        Activity activity = activityRef.get();
        if (activity == null) {
            if (listener != null) listener.onError(-1, "Activity已回收");
            return;
        }

        // When the SDK is not ready, load retries once after 2000 ms on the main thread. If it is
        // still not ready, the listener gets -1. isLoading holds during the wait, so a second
        // load() is dropped, and a destroy() during the wait ends the retry.
        if (!TTAdSdk.isSdkReady()) {
            Log.w(TAG, "SDK未就绪，2s后重试");
            isLoading = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                if (destroyed) return;
                if (TTAdSdk.isSdkReady()) {
                    doLoad(codeId, userId, gromoreExtra, listener);
                } else {
                    isLoading = false;
                    if (listener != null) listener.onError(-1, "SDK未就绪");
                }
            }, 2000);
            return;
        }
        doLoad(codeId, userId, gromoreExtra, listener);
    }

    /**
     * Reached either directly or from the retry handler; isLoading is set again here because the
     * direct path has not set it yet.
     */
    private void doLoad(String codeId, String userId, String gromoreExtra,
                        LoadListener listener) {
        isLoading = true;

        Activity activity = activityRef.get();
        if (activity == null) {
            isLoading = false;
            Log.w(TAG, "doLoad: Activity已回收");
            if (listener != null) listener.onError(-1, "Activity已回收");
            return;
        }

        // A null gromoreExtra is passed as an empty string so the extra object is always present.
        MediationAdSlot mediationAdSlot = new MediationAdSlot.Builder()
                .setExtraObject("show_adn_load_error_detail", true)
                .setBidNotify(true)
                .setExtraObject("gromoreExtra", gromoreExtra == null ? "" : gromoreExtra)
                .build();

        AdSlot.Builder adSlotBuilder = new AdSlot.Builder()
                .setCodeId(codeId)
                .setOrientation(1)
                .setAdCount(1)
                .setMediationAdSlot(mediationAdSlot);
        // A user id of "0" is treated the same as a missing one, so no user ID is set on the slot.
        if (userId != null && !userId.equals("0") && !userId.isEmpty()) {
            adSlotBuilder.setUserID(userId);
        }
        AdSlot adSlot = adSlotBuilder.build();

        // createAdNative is wrapped in try/catch so an SDK exception reaches the listener as code
        // -3 and clears isLoading instead of leaving the holder stuck in the loading state.
        TTAdNative ttAdNative;
        try {
            ttAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        } catch (Throwable e) {
            isLoading = false;
            Log.e(TAG, "createAdNative异常", e);
            if (listener != null) listener.onError(-3, "createAdNative异常: " + e.getMessage());
            return;
        }
        if (ttAdNative == null) {
            isLoading = false;
            if (listener != null) listener.onError(-1, "createAdNative失败");
            return;
        }

        // isLoading is cleared only in onError and onRewardVideoAdLoad; the two cached callbacks
        // change nothing.
        ttAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                isLoading = false;
                Log.e(TAG, "加载失败 code=" + code + " msg=" + message);
                if (listener != null) listener.onError(code, message);
            }

            @Override
            public void onRewardVideoCached() {
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                isLoading = false;
                if (ad == null) {
                    if (listener != null) listener.onError(-1, "广告对象为空");
                    return;
                }
                // The ad not kept has its mediation manager released, as clear() does: the held ad
                // this one replaces, or this one when it arrives after destroy() (then unreported).
                TTRewardVideoAd dropped = destroyed ? ad : RewardAdHolder.this.ad;
                try { if (dropped != null) dropped.getMediationManager().destroy(); } catch (Throwable ignored) {}
                // After destroy() the ad is dropped without reporting success, so a destroyed
                // holder never hands out a loaded ad.
                if (destroyed) return;
                RewardAdHolder.this.ad = ad;
                RewardAdHolder.this.loadTimestamp = System.currentTimeMillis();
                if (listener != null) listener.onLoadSuccess(RewardAdHolder.this);
            }
        });
    }

    /**
     * Has a side effect: an expired ad is released through clear(), so a later call also returns
     * false until a new load succeeds.
     */
    public boolean canShow() {
        if (destroyed) return false;
        if (ad == null) return false;
        if (isShowing) return false;
        Activity activity = activityRef.get();
        if (activity == null || activity.isFinishing() || activity.isDestroyed())
            return false;
        long age = System.currentTimeMillis() - loadTimestamp;
        // With MAX_SHOW_DELAY_MS of 55 * 60 * 1000 = 3,300,000 ms, an ad loaded 56 minutes ago is
        // cleared and refused.
        if (age > MAX_SHOW_DELAY_MS) {
            clear();
            return false;
        }
        return true;
    }

    private static final long MAX_SHOW_DELAY_MS = 55 * 60 * 1000L;

    /**
     * Returns true only when the SDK show call was made without throwing; whether the video
     * played, rewarded or closed arrives later through the callbacks.
     */
    public boolean show(Runnable onReward, Runnable onFail, Runnable onClose) {
        if (!canShow()) {
            if (onFail != null) onFail.run();
            return false;
        }
        isShowing = true;

        // Checked again because canShow() read the reference earlier; on failure isShowing is
        // rolled back so the holder is not left stuck in the showing state.
        Activity activity = activityRef.get();
        if (activity == null) {
            isShowing = false;
            if (onFail != null) onFail.run();
            return false;
        }

        // 重置本次 show 的捕获状态
        lastEcpm = 0;
        // lastRsInfo is not reset here; it is cleared by clear() when the previous ad closed or
        // expired.
        shown = false;

        // One-element arrays let the anonymous listener change per-show flags, since captured
        // locals must be effectively final; a new set is made on each show() call.
        final boolean[] rewardedOnce = {false};
        final boolean[] showed = {false};
        final boolean[] isSkipped = {false};

        ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

            @Override
            public void onAdShow() {
                showed[0] = true;
                shown = true;
                // showTs is left alone by clear(), so getShowTs() still returns this time after
                // the ad closes.
                showTs = System.currentTimeMillis();
                // 展示时采集 ecpm/归因/rs_info
                captureShowEcpm();
                captureRsInfo();
            }

            @Override
            public void onAdClose() {
                // onClose runs before clear(), so the callback can still read getEcpm(),
                // getRsInfo() and wasShown() for this show.
                isShowing = false;
                if (lastEcpm == 0) {
                    lastEcpm = resolveWinningEcpm(ad, TAG, "close");
                }
                if (lastRsInfo == null || lastRsInfo.isEmpty()) {
                    captureRsInfo();
                }
                if (onClose != null) onClose.run();
                clear();
            }

            @Override
            public void onVideoComplete() {
                // onVideoComplete is one of several later callbacks (close, verify, arrived) that
                // each try again to resolve ecpm and rs_info if onAdShow did not get them.
                if (lastEcpm <= 0) {
                    lastEcpm = resolveWinningEcpm(ad, TAG, "complete");
                }
                if (lastRsInfo == null || lastRsInfo.isEmpty()) {
                    captureRsInfo();
                }
            }

            @Override
            public void onVideoError() {
                isShowing = false;
                // onFail fires here only if the video errored before it appeared and before any
                // reward, so a viewer who already saw or earned the ad is not also told it failed.
                if (!showed[0] && !rewardedOnce[0] && onFail != null) {
                    onFail.run();
                }
            }

            @Override
            public void onRewardVerify(boolean rewardVerify, int rewardType,
                                       String rewardName, int rewardAmount, String error) {
                // 尚未取到 ecpm 时再读取一次
                if (lastEcpm == 0) {
                    lastEcpm = resolveWinningEcpm(ad, TAG, "verify");
                }
                Log.i(TAG, "onRewardVerify ecpm=" + lastEcpm
                        + " rewardVerify=" + rewardVerify);
                // rewardedOnce ensures onReward runs at most once per show, whichever of
                // onRewardVerify or onRewardArrived reports a valid reward first.
                if (rewardVerify && !rewardedOnce[0] && onReward != null) {
                    rewardedOnce[0] = true;
                    onReward.run();
                    return;
                }
                if (!rewardVerify) {
                    Log.w(TAG, "onRewardVerify=false（聚合ADN服务端验证，等 onRewardArrived）");
                }
            }

            @Override
            public void onRewardArrived(boolean valid, int rewardType, Bundle extraInfo) {
                // Bundle.getInt returns the default 0 when the "ecpm" entry is not an int, and in
                // that case the object-based chain below is tried.
                if (extraInfo != null && lastEcpm == 0 && extraInfo.containsKey("ecpm")) {
                    lastEcpm = extraInfo.getInt("ecpm", 0);
                }
                if (lastEcpm == 0) {
                    // 兜底：从广告对象再读一次
                    lastEcpm = resolveWinningEcpm(ad, TAG, "arrived");
                }
                Log.i(TAG, "onRewardArrived ecpm=" + lastEcpm + " valid=" + valid);
                if (valid && !rewardedOnce[0] && onReward != null) {
                    rewardedOnce[0] = true;
                    onReward.run();
                }
            }

            @Override
            public void onSkippedVideo() {
                isSkipped[0] = true;
            }

            @Override
            public void onAdVideoBarClick() {
            }
        });

        // Any exception from the SDK show call is reported through onFail and resets isShowing,
        // and show() then returns false.
        try {
            ad.showRewardVideoAd(activity);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "show异常", e);
            isShowing = false;
            if (onFail != null) onFail.run();
            return false;
        }
    }

    // 是否正在加载广告
    public boolean isLoading() {
        return isLoading;
    }

    // ===== 展示数据访问器 =====
    public boolean wasShown() { return shown; }
    /** 最近一次展示胜出方的 ecpm（分），未取到时为 0 */
    public int getEcpm() { return lastEcpm; }
    /** 从当前广告对象重新提取 rs_info 并更新缓存 */
    public String reloadRsInfo() {
        // Unlike captureRsInfo(), this always re-reads and overwrites the cache, even with null
        // when the current ad is gone.
        lastRsInfo = extractRsInfo(ad);
        return lastRsInfo;
    }
    public String getRsInfo() { return lastRsInfo; }
    /**
     * 聚合下实际胜出的 SDK 名（gdt / ks / csj 或原始名称），默认 "csj"。
     */
    private String lastWinningSdk = "csj";
    public String getWinningSdk() { return lastWinningSdk; }

    // 广告展示时间戳
    private long showTs = 0;
    public long getShowTs() { return showTs; }

    /**
     * 将 ecpm 原始值转为 int：
     *   - Number 直接取 intValue()
     *   - 字符串按数值解析后四舍五入
     *   - null / 空串 / 非法字符串 → 0
     */
    static int parseEcpmValue(Object raw) {
        // Examples: the Integer 12 gives 12, the Double 12.9 gives 12 because intValue()
        // truncates, the string " 12.6 " gives 13, and "abc" fails to parse and gives 0.
        if (raw == null) return 0;
        try {
            if (raw instanceof Number) return ((Number) raw).intValue();
            String s = String.valueOf(raw).trim();
            if (s.isEmpty()) return 0;
            return (int) Math.round(Double.parseDouble(s));
        } catch (Exception e) {
            return 0;
        }
    }

    /** 销毁资源 */
    public void destroy() {
        // destroyed is set before clear() so the pending retry handler and a late
        // onRewardVideoAdLoad both see it and drop their results; no code clears it again.
        destroyed = true;
        clear();
    }

    /**
     * 反射调用对象的无参方法并转为字符串；对象为 null 或调用异常返回 null。
     */
    static String safeGetSdkName(Object obj) { return safeGet(obj, "getSdkName"); }
    /**
     * getMethod finds only public no-argument methods, so a missing method, an access failure or
     * an exception inside the call all end in null.
     */
    private static String safeGet(Object obj, String method) {
        if (obj == null) return null;
        try {
            java.lang.reflect.Method m = obj.getClass().getMethod(method);
            Object v = m.invoke(obj);
            // A null result stays null, so callers fall back as for a missing value.
            return v == null ? null : String.valueOf(v);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 从 getShowEcpm 的 getReqBiddingType 读取竞价类型；无法获取时返回 -1。
     */
    static int resolveBiddingType(TTRewardVideoAd ad) {
        // Any step that yields null returns -1; a bidding type string such as "1.0" is parsed and
        // rounded to 1, and a non-numeric string throws and also returns -1.
        if (ad == null) return -1;
        try {
            MediationRewardManager mgr = ad.getMediationManager();
            if (mgr == null) return -1;
            MediationAdEcpmInfo showEcpm = mgr.getShowEcpm();
            if (showEcpm == null) return -1;
            String biddingType = safeGet(showEcpm, "getReqBiddingType");
            if (biddingType == null) return -1;
            return (int) Math.round(Double.parseDouble(biddingType.trim()));
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * 解析胜出 SDK 名。多级回退：
     *   1. MediationRewardManager.getShowEcpm().getSdkName()
     *   2. MediationRewardManager.getBestEcpm().getSdkName()
     *   3. 返回 "csj" 作为默认
     */
    static String resolveWinningSdkName(TTRewardVideoAd ad) {
        if (ad == null) return "csj";
        try {
            MediationRewardManager mgr = ad.getMediationManager();
            String winner = null;
            // The best-ecpm name is consulted only when the show-ecpm name is null or empty.
            if (mgr != null && mgr.getShowEcpm() != null) {
                winner = safeGet(mgr.getShowEcpm(), "getSdkName");
            }
            if ((winner == null || winner.isEmpty()) && mgr != null && mgr.getBestEcpm() != null) {
                winner = safeGet(mgr.getBestEcpm(), "getSdkName");
            }
            Log.i(TAG, "[归因] showEcpmSdk=" + winner);
            // The keyword checks run in order, so a name matching both the first and second groups
            // maps to "gdt"; an empty name matches no group and is returned as an empty string.
            if (winner == null) return "csj";
            String name = winner.toLowerCase();
            // 按关键字归并为 gdt / ks / csj
            if (name.contains("gdt") || name.contains("tencent") || name.contains("优量汇")) return "gdt";
            if (name.contains("ks") || name.contains("kuaishou") || name.contains("快手")) return "ks";
            if (name.contains("csj") || name.contains("pangle") || name.contains("穿山甲")) return "csj";
            return name; // 未知类型原样返回
        } catch (Throwable t) {
            Log.w(TAG, "[归因] 解析异常", t);
            return "csj";
        }
    }

    /**
     * 聚合 ecpm 三级链（getShowEcpm → 同 ADN 的 getBestEcpm → 广告对象 getMediaExtraInfo().ecpm）。
     *
     * @param stage 阶段标签（仅用于日志），如 "show" / "close" / "verify"
     */
    static int resolveWinningEcpm(TTRewardVideoAd ad, String tag, String stage) {
        // Example: if getShowEcpm gives "0" and getBestEcpm gives "350" from the same SDK name,
        // the result is 350; if getShowEcpm has no SDK name, the best value is ignored and the
        // media extra map is tried instead.
        if (ad == null) return 0;
        int ecpm = 0;
        // getMediationManager 为空或第 1 级异常时不进入第 3 级
        boolean reachedManager = false;
        try {
            MediationRewardManager mgr = ad.getMediationManager();
            if (mgr != null) {
                // 1. getShowEcpm()：已展示广告的胜出 ecpm
                MediationAdEcpmInfo show = mgr.getShowEcpm();
                Object rawEcpm = (show != null) ? show.getEcpm() : null;
                String showSdk = safeGetSdkName(show);
                Log.i(tag, "[取价-" + stage + "-1级getShowEcpm] raw=" + rawEcpm
                        + " adn=" + showSdk
                        + " slot=" + safeGet(show, "getSlotId")
                        + " reqBidType=" + safeGet(show, "getReqBiddingType"));
                ecpm = parseEcpmValue(rawEcpm);
                if (ecpm <= 0) {
                    // 2. getBestEcpm()：仅当与 getShowEcpm 为同一 ADN 时采信
                    try {
                        MediationAdEcpmInfo best = mgr.getBestEcpm();
                        String rawBest = (best != null) ? best.getEcpm() : null;
                        String bestSdk = safeGetSdkName(best);
                        int bestVal = parseEcpmValue(rawBest);
                        // Requiring a non-empty show SDK name that equals the best SDK name keeps
                        // a bid from a different network from being reported as the shown ad's
                        // price.
                        boolean sameSdk = showSdk != null && !showSdk.isEmpty() && showSdk.equals(bestSdk);
                        Log.i(tag, "[取价-" + stage + "-2级同ADN回退getBestEcpm] raw=" + rawBest
                                + " adn=" + bestSdk
                                + " 同ADN=" + sameSdk);
                        if (bestVal > 0 && sameSdk) {
                            ecpm = bestVal;
                        }
                    } catch (Throwable e2) {
                        Log.w(tag, "[取价-" + stage + "-2级] 异常（已忽略）", e2);
                    }
                }
                // Set only after levels 1 and 2 finish without an uncaught exception, which is
                // what opens the level 3 fallback.
                reachedManager = true;
            }
        } catch (Throwable e) {
            Log.w(tag, "[取价-" + stage + "] 异常（已忽略）", e);
        }

        // 3. 仍为 0：读广告对象 getMediaExtraInfo().get("ecpm")
        if (reachedManager && ecpm <= 0) {
            try {
                Map<String, Object> mediaExt = ad.getMediaExtraInfo();
                if (mediaExt != null) {
                    Object v = mediaExt.get("ecpm");
                    int fallback = parseEcpmValue(v);
                    Log.i(tag, "[取价-" + stage + "-3级mediaExtraInfo(ecpm)] raw=" + v + " → " + fallback);
                    if (fallback > 0) ecpm = fallback;
                } else {
                    Log.i(tag, "[取价-" + stage + "-3级mediaExtraInfo] map 为 null");
                }
            } catch (Throwable e2) {
                Log.w(tag, "[取价-" + stage + "-3级] 异常（已忽略）", e2);
            }
        }

        // Negative values from any level are clamped to 0, so callers only see 0 or a positive
        // price.
        if (ecpm < 0) ecpm = 0;
        Log.i(tag, "[取价-" + stage + "] finalEcpm=" + ecpm + "分（三级链）");
        return ecpm;
    }

    /**
     * 从当前广告对象的 getMediaExtraInfo() 提取 rs_info，未取到返回 null。
     */
    static String extractRsInfo(TTRewardVideoAd ad) {
        if (ad == null) return null;
        try {
            // The map is used raw; the value is turned to text with String.valueOf, so a
            // non-string rs_info is returned as its string form.
            Map mediaExt = ad.getMediaExtraInfo();
            if (mediaExt != null) {
                Object v = mediaExt.get("rs_info");
                if (v != null) {
                    String s = String.valueOf(v);
                    // Only the length and at most the first 48 characters are logged, with "..."
                    // marking a cut value.
                    Log.i(TAG, "[rs_info] raw len=" + s.length()
                            + " prefix=" + (s.length() > 48 ? s.substring(0, 48) + "..." : s));
                    return s;
                }
            }
            Log.i(TAG, "[rs_info] 未取到（getMediaExtraInfo 无 rs_info 键）可用键="
                    + (mediaExt == null ? null : mediaExt.keySet()));
        } catch (Throwable t) {
            Log.w(TAG, "[rs_info] 提取异常", t);
        }
        return null;
    }

    /**
     * 展示时记录 ecpm（尚未取到时）和胜出 SDK。
     */
    private void captureShowEcpm() {
        // Because show() resets lastEcpm to 0, this normally resolves at show time; the winning
        // SDK name is recomputed on every show.
        if (lastEcpm == 0) {
            lastEcpm = resolveWinningEcpm(ad, TAG, "show");
        }
        lastWinningSdk = resolveWinningSdkName(ad);
    }

    /**
     * 从当前广告对象提取 rs_info 缓存；若已提取过则跳过。
     */
    private void captureRsInfo() {
        // Keeps the first value found for the current ad; clear() resets it to null so the next ad
        // is read fresh.
        if (lastRsInfo != null) return;  // 已提取
        lastRsInfo = extractRsInfo(ad);
    }

    /**
     * Releases the held ad's mediation manager and resets per-ad state; lastEcpm, lastWinningSdk
     * and showTs are kept so their getters still work after the ad is gone.
     */
    private void clear() {
        if (ad != null) {
            try {
                MediationRewardManager mgr = ad.getMediationManager();
                if (mgr != null) mgr.destroy();
            } catch (Throwable ignored) {
            }
        }
        ad = null;
        loadTimestamp = 0;
        isShowing = false;
        isLoading = false;
        shown = false;
        lastRsInfo = null;
    }
}
