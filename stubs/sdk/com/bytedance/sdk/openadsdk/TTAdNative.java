/*
 * Stand-in for the ad SDK's ad loader (com.bytedance.sdk.openadsdk), which no registry here
 * serves. Each load runs a small auction among stand-in networks (see MediationBaseManager) and
 * answers on the main thread, as the SDK does: a reward video, a banner express ad or feed ads.
 * An empty slot code id gets no fill. The ads show plain placeholder views (a coloured box with
 * the word 广告); their exposure is reported when the view is attached to a window.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class TTAdNative {
    static final int NO_FILL = 20001;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);

        void onRewardVideoCached();

        void onRewardVideoCached(TTRewardVideoAd ad);

        void onRewardVideoAdLoad(TTRewardVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);

        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface FeedAdListener {
        void onError(int code, String message);

        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        main.post(() -> {
            if (noFill(slot)) {
                listener.onError(NO_FILL, "no ad for code id " + slot.codeId);
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(slot.codeId, requestId());
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        main.post(() -> {
            if (noFill(slot)) {
                listener.onError(NO_FILL, "no ad for code id " + slot.codeId);
                return;
            }
            List<TTNativeExpressAd> ads = new ArrayList<>();
            ads.add(new TTNativeExpressAd(context, slot.codeId, requestId()));
            listener.onNativeExpressAdLoad(ads);
        });
    }

    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        main.post(() -> {
            if (noFill(slot)) {
                listener.onError(NO_FILL, "no ad for code id " + slot.codeId);
                return;
            }
            List<TTFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < Math.max(1, slot.adCount); i++) {
                ads.add(new TTFeedAd(context, slot.codeId, requestId()));
            }
            listener.onFeedAdLoad(ads);
        });
    }

    private static boolean noFill(AdSlot slot) {
        return slot == null || slot.codeId == null || slot.codeId.isEmpty();
    }

    /** The request's id, which the ads' rs_info carries. */
    private static String requestId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The placeholder an ad shows: a coloured box with the word 广告. */
    static TextView placeholder(Context context, int heightDp, int background, int textColor) {
        TextView view = new TextView(context);
        view.setText("广告");
        view.setTextSize(16);
        view.setTextColor(textColor);
        view.setBackgroundColor(background);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight((int) (heightDp * context.getResources().getDisplayMetrics().density));
        return view;
    }

    /** What getMediaExtraInfo answers: the shown ad's ecpm and its rs_info. */
    static Map<String, Object> mediaExtraInfo(MediationBaseManager manager, String rsInfo) {
        Map<String, Object> info = new HashMap<>();
        info.put("ecpm", manager.getShowEcpm().getEcpm());
        info.put("rs_info", rsInfo);
        return info;
    }

    /** Runs the exposure once, when the view is (or becomes) attached to a window. */
    static void onExposure(View view, Runnable exposure) {
        if (view.isAttachedToWindow()) {
            exposure.run();
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                exposure.run();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }
}
