package com.rennovan.qqhk;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.Arrays;

/**
 * The card of a self-rendered feed ad (layout qqhk_feed_ad_card): the ad's title, description,
 * source, call-to-action and media view, registered with the SDK so that its exposure and clicks
 * reach the listener. "不感兴趣" takes the card away.
 */
final class FeedAdCard {
    private static final String TAG = "FeedAdCard";

    private FeedAdCard() {
    }

    /** The card, or null when it cannot be built. */
    static View build(Activity activity, TTFeedAd ad, TTNativeAd.AdInteractionListener listener) {
        try {
            ViewGroup card = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.qqhk_feed_ad_card, null, false);
            TextView title = card.findViewById(R.id.qqhk_feed_title);
            TextView desc = card.findViewById(R.id.qqhk_feed_desc);
            TextView source = card.findViewById(R.id.qqhk_feed_source);
            TextView cta = card.findViewById(R.id.qqhk_feed_cta);
            ViewGroup media = card.findViewById(R.id.qqhk_feed_media);
            title.setText(ad.getTitle());
            desc.setText(ad.getDescription());
            source.setText(ad.getSource());
            cta.setText(ad.getButtonText());
            View adView = ad.getAdView();
            if (adView != null) {
                removeFromParent(adView);
                media.addView(adView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            card.findViewById(R.id.qqhk_feed_dislike).setOnClickListener(v -> removeFromParent(card));
            ad.registerViewForInteraction(card, Arrays.asList(card, title, desc), Arrays.asList(cta, media), listener);
            return card;
        } catch (Throwable t) {
            Log.w(TAG, "信息流卡片构建失败", t);
            return null;
        }
    }

    static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
