/*
 * Stand-in for the ad SDK's render listener of express feed ads (com.bytedance.sdk.openadsdk),
 * which no registry here serves.
 */
package com.bytedance.sdk.openadsdk.mediation.ad;

import android.view.View;

public interface MediationExpressRenderListener {
    void onRenderSuccess(View view, float width, float height, boolean isExpress);

    void onRenderFail(View view, String msg, int code);

    void onAdClick();

    void onAdShow();
}
