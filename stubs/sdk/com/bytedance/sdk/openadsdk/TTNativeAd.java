/*
 * Stand-in for the ad SDK's native ad type (com.bytedance.sdk.openadsdk), which no registry here
 * serves: the listener a self-rendered ad reports its exposure and clicks to.
 */
package com.bytedance.sdk.openadsdk;

import android.view.View;

public interface TTNativeAd {
    interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);

        void onAdCreativeClick(View view, TTNativeAd ad);

        void onAdShow(TTNativeAd ad);
    }
}
