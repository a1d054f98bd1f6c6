/*
 * Loads one mediated banner express ad, keeps it for display, and records the price, network tag,
 * slot id and rs_info read when it is shown. load sizes a slot to the screen width and starts the
 * SDK request; its callback keeps the first returned ad, attaches an interaction listener and
 * reports success, or reports failure to both the LoadListener and the onFail runnable. Each show
 * callback runs captureShowEcpm, which fills the last* fields that the getters expose and that
 * load resets first. isLoading refuses overlapping loads, and destroyed refuses new loads and
 * releases late results.
 */
package com.rennovan.qqhk;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationAdEcpmInfo;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

/**
 * GroMore横幅广告管理器(支持主动取 ecpm)
 *
 * 取价方式: 展示回调 getShowEcpm → 同ADN时回退 getBestEcpm → mediaExtraInfo(ecpm)
 */
public class GroMoreBannerAdHolder {
    private static final String TAG = "GroMoreBannerAdHolder";

    /**
     * Held weakly so the holder does not keep a finished Activity alive; load fails with code -1
     * once it has been collected, and updateActivity swaps in a new one.
     */
    private WeakReference<Activity> activityRef;
    private TTNativeExpressAd ad;

    /**
     * The last* fields describe the most recent show of the current ad; load resets them to these
     * defaults before each request, so they read as zero, null or "csj" until the next show.
     */
    private String  lastWinningSdk = "csj";
    private String  lastSlotId     = "";
    private String  lastRsInfo     = null;
    private int     lastEcpm       = 0;
    private boolean isLoading      = false;
    private boolean destroyed      = false;

    /**
     * Runnables read at callback time, so the latest setter value is used; they run in addition to
     * the LoadListener, for failures and for exposure.
     */
    private Runnable currentOnFail;
    private Runnable currentOnExposure;

    public interface LoadListener {
        void onLoadSuccess(GroMoreBannerAdHolder holder);
        void onError(int code, String msg);
    }

    public GroMoreBannerAdHolder(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void updateActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public View getView() {
        // Returns null when no ad is held, including after destroy(), and also when the SDK call
        // throws.
        try { return ad != null ? ad.getExpressAdView() : null; } catch (Throwable ignored) { return null; }
    }

    public void setOnExposure(Runnable r) { this.currentOnExposure = r; }
    public void setOnFail(Runnable r)     { this.currentOnFail = r; }

    public int    getEcpm()      { return lastEcpm; }
    public String getRsInfo()    { return lastRsInfo; }
    public String getWinningSdk() { return lastWinningSdk; }
    public String getSlotId()    { return lastSlotId; }

    /**
     * Silently ignored while destroyed or while a request is outstanding, with no callback. Later
     * checks report -1 for a collected Activity and -3 for an empty code id through the listener
     * only; onFail runs just for SDK errors (SDK code), an empty result (-4) or a thrown exception
     * (-2).
     */
    public void load(String codeId, LoadListener listener) {
        if (destroyed) { Log.w(TAG, "load: destroyed"); return; }
        if (isLoading) { Log.w(TAG, "load: already loading"); return; }

        Activity activity = activityRef.get();
        if (activity == null) {
            if (listener != null) listener.onError(-1, "Activity已回收");
            return;
        }
        if (codeId == null || codeId.isEmpty()) {
            if (listener != null) listener.onError(-3, "GroMore Banner 位为空");
            return;
        }

        isLoading = true;
        // Cleared here so values from the previous ad never leak into the new load's reporting.
        lastEcpm = 0; lastRsInfo = null; lastWinningSdk = "csj"; lastSlotId = "";

        try {
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            int imageWidthPx    = dm.widthPixels;
            // The express width is the screen width in dp and the image height is 340 dp in
            // pixels: at 1080 px wide and density 3.0 this gives 360 dp and 1020 px.
            int expressWidthDip = (int) (imageWidthPx / dm.density);
            int imageHeightPx   = (int) (340f * dm.density);

            AdSlot adSlot = new AdSlot.Builder()
                    .setCodeId(codeId)
                    .setImageAcceptedSize(imageWidthPx, imageHeightPx)
                    .setExpressViewAcceptedSize(expressWidthDip, 0)
                    .setMediationAdSlot(new MediationAdSlot.Builder()
                            .setExtraObject("show_adn_load_error_detail", true)
                            .build())
                    .build();

            TTAdSdk.getAdManager().createAdNative(activity)
                    .loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            // isLoading is cleared first in every outcome so a new load can start
                            // even if a listener throws.
                            isLoading = false;
                            Log.w(TAG, "GroMore横幅加载失败 code=" + code + " msg=" + message + " codeId=" + codeId);
                            if (listener != null) listener.onError(code, message);
                            if (currentOnFail != null) currentOnFail.run();
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                            isLoading = false;
                            if (ads == null || ads.isEmpty()) {
                                Log.w(TAG, "GroMore横幅加载成功但列表为空 codeId=" + codeId);
                                if (listener != null) listener.onError(-4, "横幅列表为空");
                                if (currentOnFail != null) currentOnFail.run();
                                return;
                            }
                            // An ad that arrives after destroy() is released at once and not
                            // reported.
                            if (destroyed) { try { ads.get(0).destroy(); } catch (Throwable ignored) {} return; }
                            // Only the first ad in the list is kept; the ad it replaces is released.
                            try { if (ad != null) ad.destroy(); } catch (Throwable ignored) {}
                            ad = ads.get(0);
                            Log.i(TAG, "GroMore横幅加载成功 codeId=" + codeId);

                            ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                                @Override
                                public void onAdClicked(View view, int type) {}
                                @Override
                                public void onAdShow(View view, int type) {
                                    // The price is captured at exposure rather than at load, so
                                    // the getters only carry a price after the ad has actually
                                    // shown.
                                    captureShowEcpm();
                                    Log.i(TAG, "GroMore横幅曝光 平台侧ecpm=" + lastEcpm + "分"
                                            + " adn=" + lastWinningSdk + " slotId=" + lastSlotId
                                            + " rsLen=" + (lastRsInfo != null ? lastRsInfo.length() : 0));
                                    if (currentOnExposure != null) currentOnExposure.run();
                                }
                                @Override
                                public void onRenderFail(View view, String msg, int code) {
                                    Log.w(TAG, "GroMore横幅渲染失败 code=" + code + " msg=" + msg);
                                }
                                @Override
                                public void onRenderSuccess(View view, float w, float h) {
                                    Log.i(TAG, "GroMore横幅渲染成功 " + w + "x" + h);
                                }
                            });
                            // Success is reported only after the interaction listener is attached,
                            // so a show that follows at once is still captured.
                            if (listener != null) listener.onLoadSuccess(GroMoreBannerAdHolder.this);
                        }
                    });
        } catch (Exception e) {
            isLoading = false;
            Log.e(TAG, "GroMore横幅加载异常", e);
            if (listener != null) listener.onError(-2, "横幅加载异常:" + e.getMessage());
            if (currentOnFail != null) currentOnFail.run();
        }
    }

    /**
     * 展示时抓取平台侧 ecpm(三级价格回退链),并记录 rs_info
     *
     * 1级: getShowEcpm
     * 2级: getShowEcpm为0时回退 getBestEcpm(仅当同一ADN时采用)
     * 3级: 仍为0时读取 mediaExtraInfo 的 ecpm
     */
    private void captureShowEcpm() {
        // Any SDK call here may throw; each is wrapped so that a failure leaves the fields as they
        // were instead of breaking the show callback.
        MediationBaseManager med = null;
        try {
            med = (ad != null) ? ad.getMediationManager() : null;
        } catch (Throwable ignored) {}

        if (med != null) {
            try {
                MediationAdEcpmInfo showInfo = null;
                try { showInfo = med.getShowEcpm(); } catch (Throwable ignored) {}
                String showAdn = (showInfo != null) ? RewardAdHolder.safeGetSdkName(showInfo) : null;
                // A missing show info parses to 0, which sends the method on to the fallbacks
                // below.
                lastEcpm = parseEcpmValue(showInfo != null ? showInfo.getEcpm() : null);
                if (showInfo != null && showInfo.getSlotId() != null) lastSlotId = showInfo.getSlotId();
                if (showAdn != null) {
                    String adnLower = showAdn.toLowerCase();
                    // The network name is matched case-insensitively by substring and checked in
                    // order, so a name containing both a "gdt" and a "ks" marker maps to "gdt";
                    // with no name the load default "csj" stays.
                    if (adnLower.contains("gdt") || adnLower.contains("tencent") || adnLower.contains("优量汇")) lastWinningSdk = "gdt";
                    else if (adnLower.contains("ks") || adnLower.contains("kuaishou") || adnLower.contains("快手")) lastWinningSdk = "ks";
                    else lastWinningSdk = "csj";
                }
                Log.i(TAG, "[飘屏取价-1级getShowEcpm] raw=" + (showInfo != null ? showInfo.getEcpm() : null) + " → " + lastEcpm + "分 adn=" + showAdn + " slotId=" + lastSlotId);

                // Fallback 2: the best bid is used only when its network name equals the non-empty
                // shown one. For example, shown "0" and best "1500.4" from the same network give
                // 1500; a different network leaves 0.
                if (lastEcpm <= 0) {
                    try {
                        MediationAdEcpmInfo bestInfo = med.getBestEcpm();
                        String bestAdn = RewardAdHolder.safeGetSdkName(bestInfo);
                        int bestEcpmVal = parseEcpmValue(bestInfo != null ? bestInfo.getEcpm() : null);
                        boolean sameAdn = (showAdn != null && !showAdn.isEmpty() && showAdn.equals(bestAdn));
                        Log.i(TAG, "[飘屏取价-2级同ADN回退getBestEcpm] raw=" + (bestInfo != null ? bestInfo.getEcpm() : null) + " adn=" + bestAdn + " 同ADN=" + sameAdn);
                        if (bestEcpmVal > 0 && sameAdn) {
                            lastEcpm = bestEcpmVal;
                            if (bestInfo != null && bestInfo.getSlotId() != null) lastSlotId = bestInfo.getSlotId();
                        }
                    } catch (Throwable ignored) {}
                }
            } catch (Throwable t) {
                Log.w(TAG, "取价异常(已忽略)", t);
                // An unexpected failure here returns early, skipping both the rs_info capture and
                // fallback 3.
                return;
            }
        }

        // rs_info is read on every show, whether or not a price was found.
        try { captureRsInfo(); } catch (Throwable t) { Log.w(TAG, "取价异常(已忽略)", t); return; }

        // Fallback 3 runs only while the price is still zero or below.
        if (lastEcpm > 0) return;

        try {
            if (ad == null) return;
            Map<String, Object> extra = ad.getMediaExtraInfo();
            if (extra == null) return;
            Object o = extra.get("ecpm");
            int v = parseEcpmValue(o);
            Log.i(TAG, "[飘屏取价-3级mediaExtraInfo(ecpm)] raw=" + o + " → " + v);
            if (v > 0) lastEcpm = v;
        } catch (Throwable ignored) {}
    }

    /**
     * 重新拉取rs_info,尽量拿到最新值
     */
    public void refreshRsInfo() {
        captureRsInfo();
        Log.i(TAG, "[飘屏rs_info最后一刻重取] len=" + (lastRsInfo != null ? lastRsInfo.length() : 0));
    }

    /**
     * A null or empty rs_info keeps the previously stored value, so a later refresh can only
     * replace it with a non-empty string.
     */
    private void captureRsInfo() {
        try {
            if (ad == null) return;
            Map<String, Object> extra = ad.getMediaExtraInfo();
            if (extra == null) return;
            Object rs = extra.get("rs_info");
            if (rs != null) {
                String s = String.valueOf(rs);
                if (!s.isEmpty()) lastRsInfo = s;
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Numbers are truncated and text is rounded: 12.9 as a Double gives 12, but "12.9" gives 13.
     * Null, blank or unparseable input gives 0.
     */
    static int parseEcpmValue(Object raw) {
        if (raw == null) return 0;
        try {
            if (raw instanceof Number) return ((Number) raw).intValue();
            String s = String.valueOf(raw).trim();
            return s.isEmpty() ? 0 : (int) Math.round(Double.parseDouble(s));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * After this the holder stays unusable: later load calls return at once, and an ad delivered
     * afterwards is released in the load callback.
     */
    public void destroy() {
        destroyed = true;
        try { if (ad != null) ad.destroy(); } catch (Throwable ignored) {}
        ad = null;
    }
}
