/*
 * Stand-in for the ad SDK's feed ad (com.bytedance.sdk.openadsdk), which no registry here serves.
 * Its ads are self-rendered (the mediation manager says not express): the app builds the card
 * from the ad's texts and its media view (a placeholder box) and registers the card, which then
 * reports its exposure when attached to a window, and its clicks. Price and rs_info come from the
 * load's auction.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationNativeManager;

import java.util.List;
import java.util.Map;

public final class TTFeedAd implements TTNativeAd {
    /** The one image mode the stand-in has: a single large media view. */
    static final int IMAGE_MODE_LARGE = 3;

    private final Context context;
    private final MediationNativeManager manager;
    private final String rsInfo;
    private MediationExpressRenderListener renderListener;
    private View adView;

    TTFeedAd(Context context, String codeId, String requestId) {
        this.context = context;
        manager = new MediationNativeManager(codeId, false);
        rsInfo = "rs_" + requestId + "_" + manager.getShowEcpm().getSdkName();
    }

    public int getImageMode() {
        return IMAGE_MODE_LARGE;
    }

    public void setActivityForDownloadApp(Activity activity) {
    }

    public MediationNativeManager getMediationManager() {
        return manager;
    }

    public String getTitle() {
        return "为你推荐";
    }

    public String getDescription() {
        return "来自 " + manager.getShowEcpm().getSdkName() + " 的推荐内容";
    }

    public String getSource() {
        return manager.getShowEcpm().getSdkName();
    }

    public String getButtonText() {
        return "查看详情";
    }

    /** The ad's media view: a placeholder box. */
    public View getAdView() {
        if (adView == null) adView = TTAdNative.placeholder(context, 90, 0xFFBBDEFB, 0xFF0D47A1);
        return adView;
    }

    /**
     * Registers the app's card: taps on the click views and the creative views reach the listener,
     * and the card's first attach to a window is its exposure.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> clickViews,
                                           List<View> creativeViews, TTNativeAd.AdInteractionListener listener) {
        for (View v : clickViews) v.setOnClickListener(clicked -> listener.onAdClicked(clicked, this));
        for (View v : creativeViews) v.setOnClickListener(clicked -> listener.onAdCreativeClick(clicked, this));
        TTAdNative.onExposure(container, () -> listener.onAdShow(this));
    }

    public void setExpressRenderListener(MediationExpressRenderListener listener) {
        renderListener = listener;
    }

    /** Only express ads render themselves; the stand-in's feed ads are self-rendered. */
    public void render() {
        if (renderListener != null) renderListener.onRenderFail(null, "not an express ad", TTAdNative.NO_FILL);
    }

    public Map<String, Object> getMediaExtraInfo() {
        return TTAdNative.mediaExtraInfo(manager, rsInfo);
    }

    public void destroy() {
        renderListener = null;
    }
}
