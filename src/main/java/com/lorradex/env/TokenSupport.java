package com.lorradex.env;

import com.bytedance.sdk.openadsdk.TTAdSdk;

/** Whether request tokens can be made: they need the ad SDK started. */
public class TokenSupport {

    public static boolean isAvailable() {
        return TTAdSdk.isSdkReady();
    }
}
