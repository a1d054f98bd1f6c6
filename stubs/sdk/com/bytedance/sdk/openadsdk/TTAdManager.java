/*
 * Stand-in for the ad SDK's manager (com.bytedance.sdk.openadsdk), which no registry here serves:
 * it makes the ad loader for an activity.
 */
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public final class TTAdManager {
    TTAdManager() {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative(context);
    }
}
