/*
 * Stand-in for the ad SDK's express (template) ad (com.bytedance.sdk.openadsdk), which no registry
 * here serves: a banner whose view is a placeholder box; it reports its exposure (onAdShow) when
 * the view is attached to a window, and clicks. Its price and rs_info come from its load's auction.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.view.View;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.Map;

public final class TTNativeExpressAd {
    private final Context context;
    private final MediationBaseManager manager;
    private final String rsInfo;
    private ExpressAdInteractionListener listener;
    private View view;

    TTNativeExpressAd(Context context, String codeId, String requestId) {
        this.context = context;
        manager = new MediationBaseManager(codeId);
        rsInfo = "rs_" + requestId + "_" + manager.getShowEcpm().getSdkName();
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onRenderFail(View view, String msg, int code);

        void onRenderSuccess(View view, float width, float height);
    }

    public interface AdInteractionListener extends ExpressAdInteractionListener {
        void onAdDismiss();
    }

    public interface ExpressVideoAdListener {
        void onVideoLoad();

        void onVideoError(int errorCode, int extraCode);

        void onVideoAdStartPlay();

        void onVideoAdPaused();

        void onVideoAdContinuePlay();

        void onProgressUpdate(long current, long duration);

        void onVideoAdComplete();

        void onClickRetry();
    }

    public void setExpressInteractionListener(ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    /**
     * The placeholder is built on the first call and no render result ever reaches the listener,
     * unlike the SDK, where render() reports onRenderSuccess or onRenderFail.
     */
    public View getExpressAdView() {
        if (view == null) {
            View v = TTAdNative.placeholder(context, 50, 0xFFFFE0B2, 0xFFB34700);
            v.setOnClickListener(clicked -> {
                if (listener != null) listener.onAdClicked(clicked, 1);
            });
            TTAdNative.onExposure(v, () -> {
                if (listener != null) listener.onAdShow(v, 1);
            });
            view = v;
        }
        return view;
    }

    public MediationBaseManager getMediationManager() {
        return manager;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return TTAdNative.mediaExtraInfo(manager, rsInfo);
    }

    public void destroy() {
        listener = null;
    }
}
