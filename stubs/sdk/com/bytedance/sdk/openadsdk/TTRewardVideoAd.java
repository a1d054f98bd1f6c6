/*
 * Stand-in for the ad SDK's reward video (com.bytedance.sdk.openadsdk), which no registry here
 * serves. Showing it runs the listener on the main thread through show, video complete, reward
 * verified, reward arrived (with the ecpm) and close, as a fully watched video would. Its price
 * and rs_info come from the auction of its load.
 */
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationRewardManager;

import java.util.Map;

public final class TTRewardVideoAd {
    private final MediationRewardManager manager;
    private final String rsInfo;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RewardAdInteractionListener listener;
    private boolean shown;

    TTRewardVideoAd(String codeId, String requestId) {
        manager = new MediationRewardManager(codeId);
        rsInfo = "rs_" + requestId + "_" + manager.getShowEcpm().getSdkName();
    }

    public interface RewardAdInteractionListener {
        void onAdShow();

        void onAdVideoBarClick();

        void onAdClose();

        void onVideoComplete();

        void onVideoError();

        void onRewardVerify(boolean rewardVerify, int rewardType, String rewardName, int rewardAmount,
                            String errorMsg);

        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);

        void onSkippedVideo();
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** Plays the video once; a second call does nothing. */
    public void showRewardVideoAd(Activity activity) {
        RewardAdInteractionListener l = listener;
        if (l == null || shown) return;
        shown = true;
        int ecpm = (int) Double.parseDouble(manager.getShowEcpm().getEcpm());
        main.post(l::onAdShow);
        main.post(l::onVideoComplete);
        main.post(() -> l.onRewardVerify(true, 0, "金币", 1, null));
        main.post(() -> {
            Bundle extra = new Bundle();
            extra.putInt("ecpm", ecpm);
            l.onRewardArrived(true, 0, extra);
        });
        main.post(l::onAdClose);
    }

    public MediationRewardManager getMediationManager() {
        return manager;
    }

    public Map<String, Object> getMediaExtraInfo() {
        return TTAdNative.mediaExtraInfo(manager, rsInfo);
    }
}
