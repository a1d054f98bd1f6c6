/*
 * Loads one mediation feed ad, renders it into a container the caller passes in, and records
 * pricing when the ad is shown. load() rejects the request when the holder is destroyed, already
 * loading, has no Activity or has an empty codeId; otherwise it requests one ad, and the SDK
 * callback keeps the first ad and reports to LoadListener. show() then uses the template path when
 * the mediation manager reports express, and otherwise builds a card with FeedAdCard. On each
 * exposure, captureShowEcpm fills the last* fields read by the getters, then currentOnExposure
 * runs; load and show failures run currentOnFail. destroy() releases the ad and permanently blocks
 * later load and show.
 */
package com.rennovan.qqhk;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import androidx.annotation.Nullable;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * GroMore 信息流广告（单条）
 *
 * 回调流转：
 *   load(codeId, listener) → onFeedAdLoad(ad) → show(container)
 *                                               ↘ onError(code, msg)
 */
public class GroMoreFeedAdHolder {

    private static final String TAG = "GroMoreFeedAdHolder";

    /**
     * Held weakly so the holder does not keep an Activity alive; updateActivity replaces it, and
     * load and show return early once it has been cleared.
     */
    private WeakReference<Activity> activityRef;
    private TTFeedAd ad;
    /**
     * Set only by destroy() and never cleared, so a destroyed holder ignores load and show from
     * then on.
     */
    private boolean destroyed;
    /**
     * Blocks overlapping loads; a second load() before a callback or exception clears it is
     * dropped with only a log line, and neither listener method is called.
     */
    private boolean isLoading;

    /**
     * Price from the last exposure as parseEcpmValue returns it (the logs label it 分); 0 means no
     * price was found, and each load() resets it.
     */
    private int lastEcpm;
    private String lastRsInfo;
    /**
     * Reset to "csj" by each load(); changed only when an exposure reports an adapter name.
     */
    private String lastWinningSdk = "csj";
    private String lastSlotId = "";

    /**
     * Read at call time, so replacing it between load and exposure changes which callback runs.
     */
    @Nullable
    private Runnable currentOnExposure;

    /**
     * Runs on SDK load error, an empty ad list, a request exception and show failures, but not on
     * the early returns in load(), which only call the listener or just log.
     */
    @Nullable
    private Runnable currentOnFail;

    public GroMoreFeedAdHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void updateActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /** 供调用方读取最近一次曝光的取价信息 **/
    public int getEcpm()        { return lastEcpm; }
    public String getRsInfo()   { return lastRsInfo; }
    public String getWinningSdk() { return lastWinningSdk; }
    public String getSlotId()   { return lastSlotId; }
    @Nullable
    public TTFeedAd getAd()     { return ad; }

    public void setOnExposure(@Nullable Runnable r) { this.currentOnExposure = r; }
    public void setOnFail(@Nullable Runnable r)     { this.currentOnFail = r; }

    /**
     * 加载 GroMore 信息流广告
     */
    public void load(final String codeId, final LoadListener listener) {
        if (destroyed) {
            Log.w(TAG, "load: destroyed");
            return;
        }
        if (isLoading) {
            Log.w(TAG, "load: already loading");
            return;
        }
        // Read once and captured by the callback, so the ad is given the Activity current at load
        // time even if updateActivity runs later.
        final Activity activity = activityRef.get();
        if (activity == null) {
            if (listener != null) listener.onError(-1, "Activity已回收");
            return;
        }
        if (codeId == null || codeId.isEmpty()) {
            if (listener != null) listener.onError(-3, "GroMore 信息流位为空");
            return;
        }
        // Cleared before the request so the getters stop reporting the previous ad's pricing as
        // soon as a new load starts.
        isLoading = true;
        lastEcpm = 0;
        lastRsInfo = null;
        lastWinningSdk = "csj";
        lastSlotId = "";

        try {
            android.util.DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int w = dm.widthPixels;
            // Requested size is the full screen width by 340dp in pixels; for example density 3.0
            // gives h = 1020.
            int h = (int) (340 * dm.density); // 卡片高度,大约 340dp

            AdSlot slot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setImageAcceptedSize(w, h)
                    .setAdCount(1)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();
            // The callbacks below run later; isLoading is cleared in each of them rather than
            // here.
            TTAdSdk.getAdManager().createAdNative(activity).loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    isLoading = false;
                    Log.w(TAG, "GroMore信息流加载失败 code=" + code + " msg=" + message + " codeId=" + codeId);
                    if (listener != null) listener.onError(code, message);
                    // An SDK error reaches both the listener and currentOnFail.
                    if (currentOnFail != null) currentOnFail.run();
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    isLoading = false;
                    if (ads == null || ads.isEmpty()) {
                        Log.w(TAG, "GroMore信息流加载成功但列表为空 codeId=" + codeId);
                        // -4 joins the holder's own codes (-1 no Activity, -2 request exception,
                        // -3 empty codeId); SDK error codes pass through unchanged.
                        if (listener != null) listener.onError(-4, "信息流列表为空");
                        if (currentOnFail != null) currentOnFail.run();
                        return;
                    }
                    // An ad that arrives after destroy() is released at once and not reported.
                    if (destroyed) {
                        try { ads.get(0).destroy(); } catch (Throwable ignore) {}
                        return;
                    }
                    // Only the first ad is kept, which matches setAdCount(1); any extra entries
                    // are ignored. The ad it replaces is released.
                    try {
                        if (ad != null) ad.destroy();
                    } catch (Throwable ignore) {}
                    ad = ads.get(0);
                    Log.i(TAG, "GroMore信息流加载成功 codeId=" + codeId
                            + " imageMode=" + (ad != null ? ad.getImageMode() : -1));
                    try {
                        // Gives the ad the load-time Activity for its download flow; a throw here
                        // is ignored so onLoadSuccess still runs.
                        ad.setActivityForDownloadApp(activity);
                    } catch (Throwable ignore) {
                    }
                    if (listener != null) listener.onLoadSuccess(GroMoreFeedAdHolder.this);
                }
            });
        } catch (Exception e) {
            // Reached when building the slot or starting the request throws, so no callback will
            // follow; without clearing isLoading here every later load would be refused.
            isLoading = false;
            Log.e(TAG, "GroMore信息流加载异常", e);
            if (listener != null) listener.onError(-2, "信息流加载异常:" + e.getMessage());
            if (currentOnFail != null) currentOnFail.run();
        }
    }

    /**
     * 渲染并填入容器。可调多次（重新展示）。
     */
    public void show(@Nullable final android.view.ViewGroup container) {
        // These early returns are silent: currentOnFail is not run.
        if (destroyed || ad == null || container == null) return;
        final Activity activity = activityRef.get();
        if (activity == null) return;

        try {
            MediationNativeManager mm = null;
            // A throwing getMediationManager is treated like a missing manager, which sends the ad
            // down the self-render path.
            try { mm = ad.getMediationManager(); } catch (Throwable ignore) {}
            if (mm != null && mm.isExpress()) {
                // express 模板广告
                ad.setExpressRenderListener(new MediationExpressRenderListener() {
                    @Override
                    public void onRenderSuccess(View view, float width, float height, boolean isExpress) {
                        try {
                            // Prefers ad.getAdView() over the view passed in; the field is re-read
                            // because destroy() may have set it to null before this callback runs.
                            View adView = ad != null ? ad.getAdView() : null;
                            View finalView = (adView != null) ? adView : view;
                            if (finalView != null) {
                                // Detaches the view from any earlier parent so a repeat show() can
                                // re-add it, since addView rejects a view that already has a
                                // parent.
                                FeedAdCard.removeFromParent(finalView);
                                container.removeAllViews();
                                container.addView(finalView, new android.view.ViewGroup.LayoutParams(
                                        android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                                        android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                                Log.i(TAG, "GroMore信息流(模板)渲染成功");
                            } else {
                                fail("模板渲染成功但取不到视图");
                            }
                        } catch (Throwable t) {
                            // Failures while adding the view are only logged and do not run
                            // currentOnFail, unlike the outer catch.
                            Log.w(TAG, "GroMore信息流(模板)加入容器异常(已吞)", t);
                        }
                    }

                    @Override
                    public void onRenderFail(View view, String msg, int code) {
                        Log.w(TAG, "GroMore信息流(模板)渲染失败 code=" + code + " msg=" + msg);
                        fail("模板渲染失败:" + code);
                    }

                    @Override
                    public void onAdClick() {
                    }

                    @Override
                    public void onAdShow() {
                        // Pricing is captured before currentOnExposure runs, so that callback
                        // reads this exposure's values through the getters.
                        captureShowEcpm();
                        Log.i(TAG, "GroMore信息流(模板)曝光 平台侧ecpm=" + lastEcpm + "分 adn=" + lastWinningSdk
                                + " slotId=" + lastSlotId + " rsLen=" + (lastRsInfo != null ? lastRsInfo.length() : 0));
                        if (currentOnExposure != null) currentOnExposure.run();
                    }
                });
                ad.render();
            } else {
                // 自渲染：自己构建卡片
                TTNativeAd.AdInteractionListener interactionListener = new TTNativeAd.AdInteractionListener() {
                    @Override
                    public void onAdCreativeClick(View view, TTNativeAd ttAd) {
                    }

                    @Override
                    public void onAdShow(TTNativeAd ttAd) {
                        captureShowEcpm();
                        Log.i(TAG, "GroMore信息流(自渲染)曝光 平台侧ecpm=" + lastEcpm + "分 adn=" + lastWinningSdk
                                + " slotId=" + lastSlotId + " rsLen=" + (lastRsInfo != null ? lastRsInfo.length() : 0));
                        if (currentOnExposure != null) currentOnExposure.run();
                    }

                    @Override
                    public void onAdClicked(View view, TTNativeAd ttAd) {
                    }
                };
                // FeedAdCard builds the card and attaches the interaction listener; a null result
                // counts as a failure.
                View cardView = FeedAdCard.build(activity, ad, interactionListener);
                if (cardView != null) {
                    container.removeAllViews();
                    container.addView(cardView, new android.view.ViewGroup.LayoutParams(
                            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                            android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
                    Log.i(TAG, "GroMore信息流(自渲染)渲染成功");
                } else {
                    fail("自渲染卡片构建失败");
                }
            }
        } catch (Throwable e) {
            // Covers both paths, including render() itself, and reports through fail.
            Log.w(TAG, "GroMore信息流展示异常(已吞)", e);
            fail("展示异常:" + e.getMessage());
        }
    }

    /**
     * Logs the reason and runs currentOnFail; LoadListener is not involved in show failures.
     */
    private void fail(String reason) {
        Log.w(TAG, "GroMore信息流不可用: " + reason);
        if (currentOnFail != null) currentOnFail.run();
    }

    /**
     * Fills pricing in tiers: getShowEcpm supplies price, slot id and adapter name; if the price
     * is not positive, getBestEcpm is used only when it comes from the same adapter; rs_info is
     * then refreshed; if the price is still not positive, the "ecpm" entry of the media extra map
     * is tried. For example, a shown price of 0 and a best price of 1500 from the same adapter
     * gives 1500, while a best price from another adapter leaves 0 and falls through to the map.
     */
    private void captureShowEcpm() {
        MediationBaseManager mm = null;
        try { if (ad != null) mm = ad.getMediationManager(); } catch (Throwable ignore) {}
        if (mm != null) {
            try {
                MediationAdEcpmInfo info = null;
                try { info = mm.getShowEcpm(); } catch (Throwable ignore) {}
                String adn = (info != null) ? RewardAdHolder.safeGetSdkName(info) : null;
                lastEcpm = parseEcpmValue(info != null ? info.getEcpm() : null);
                if (info != null && info.getSlotId() != null) lastSlotId = info.getSlotId();
                if (adn != null) {
                    // Patterns are checked in order on the lowercased name, so the first group
                    // that matches wins; a non-null name matching neither becomes "csj", while a
                    // null name keeps the previous value.
                    String adnLower = adn.toLowerCase();
                    if (adnLower.contains("gdt") || adnLower.contains("tencent") || adnLower.contains("优量汇")) {
                        lastWinningSdk = "gdt";
                    } else if (adnLower.contains("ks") || adnLower.contains("kuaishou") || adnLower.contains("快手")) {
                        lastWinningSdk = "ks";
                    } else {
                        lastWinningSdk = "csj";
                    }
                }
                Log.i(TAG, "[信息流取价-1级getShowEcpm] raw=" + (info != null ? info.getEcpm() : null)
                        + " → " + lastEcpm + "分 adn=" + adn + " slotId=" + lastSlotId);
                if (lastEcpm <= 0) {
                    try {
                        MediationAdEcpmInfo best = mm.getBestEcpm();
                        String bestAdn = RewardAdHolder.safeGetSdkName(best);
                        int bestEcpm = parseEcpmValue(best != null ? best.getEcpm() : null);
                        // Only an exact, non-empty name match counts, so a best price from a
                        // different adapter is never taken for this exposure.
                        boolean sameAdn = (adn != null && !adn.isEmpty() && adn.equals(bestAdn));
                        Log.i(TAG, "[信息流取价-2级同ADN回退getBestEcpm] raw=" + (best != null ? best.getEcpm() : null)
                                + " adn=" + bestAdn + " 同ADN=" + sameAdn);
                        if (bestEcpm > 0 && sameAdn) {
                            lastEcpm = bestEcpm;
                            if (best != null && best.getSlotId() != null) lastSlotId = best.getSlotId();
                        }
                    } catch (Throwable ignore) {}
                }
            } catch (Throwable e) {
                Log.w(TAG, "取价异常(已忽略)", e);
                // An exception escaping the first two tiers returns here and skips the rs_info
                // refresh and the map lookup.
                return;
            }
        }
        try {
            captureRsInfo();
        } catch (Throwable e) {
            Log.w(TAG, "取价异常(已忽略)", e);
            return;
        }
        // The map lookup runs only when the earlier tiers left no positive price.
        if (lastEcpm > 0) return;
        try {
            if (ad != null) {
                Map<String, Object> extra = ad.getMediaExtraInfo();
                if (extra != null) {
                    Object ecpmObj = extra.get("ecpm");
                    int parsed = parseEcpmValue(ecpmObj);
                    Log.i(TAG, "[信息流取价-3级mediaExtraInfo(ecpm)] raw=" + ecpmObj + " → " + parsed);
                    if (parsed > 0) lastEcpm = parsed;
                }
            }
        } catch (Throwable ignore) {}
    }

    /** 最后一刻重取 rs_info */
    public void refreshRsInfo() {
        // Lets callers re-read rs_info just before they use it; a missing or empty value keeps the
        // earlier string.
        captureRsInfo();
        Log.i(TAG, "[信息流rs_info最后一刻重取] len=" + (lastRsInfo != null ? lastRsInfo.length() : 0));
    }

    private void captureRsInfo() {
        try {
            if (ad != null) {
                Map<String, Object> extra = ad.getMediaExtraInfo();
                if (extra != null) {
                    Object rsObj = extra.get("rs_info");
                    if (rsObj != null) {
                        String s = String.valueOf(rsObj);
                        // Only a non-empty string replaces lastRsInfo, so a later missing value
                        // keeps the previous one until load() clears it.
                        if (!s.isEmpty()) lastRsInfo = s;
                    }
                }
            }
        } catch (Throwable ignore) {}
    }

    /**
     * A Number is truncated by intValue (1234.9 → 1234); anything else is trimmed, parsed as a
     * double and rounded ("1234.5" → 1235, " 99.4 " → 99); null, empty or unparsable input gives
     * 0.
     */
    static int parseEcpmValue(Object ecpmObj) {
        if (ecpmObj == null) return 0;
        try {
            if (ecpmObj instanceof Number) return ((Number) ecpmObj).intValue();
            String s = String.valueOf(ecpmObj).trim();
            if (s.isEmpty()) return 0;
            return (int) Math.round(Double.parseDouble(s));
        } catch (Exception e) {
            return 0;
        }
    }

    public void destroy() {
        // The flag is set first so an ad that arrives from a pending load is released by the
        // callback instead of being stored.
        destroyed = true;
        try {
            if (ad != null) ad.destroy();
        } catch (Throwable ignore) {}
        ad = null;
    }

    /**
     * For a load that passes the destroyed and isLoading checks, exactly one of these is called,
     * unless destroy() runs before its ad arrives. Those two checks call neither.
     */
    public interface LoadListener {
        /**
         * Receives the holder itself, so show() can be called from here.
         */
        void onLoadSuccess(GroMoreFeedAdHolder holder);
        void onError(int code, String message);
    }
}
