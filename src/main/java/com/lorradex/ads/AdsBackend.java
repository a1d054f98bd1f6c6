package com.lorradex.ads;

import android.content.Context;

/** What {@link Ads} hands its calls to. */
public interface AdsBackend {

    void initialize();

    void attach(Context ctx);

    void release();

    int getStatus();
}
