/*
 * Backend behind the static facade: initialize starts the app lifecycle singleton, attach sets up
 * device utilities with the context and then registers a StorageCache as "storage_service",
 * release stops the session tracker, and getStatus returns 0 whatever state these are in.
 */
package com.lorradex.ads;

import android.content.Context;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.lifecycle.AppLifecycle;
import com.lorradex.session.SessionTracker;
import com.lorradex.util.DeviceUtils;

/**
 * 模块内部实现。
 */
@ClassInfo({0,1,1730,21}) 
public class AdsImpl implements AdsBackend {

    
    @Override
    public void initialize() {
        AppLifecycle.getInstance().start();
    }

    
    @Override
    public void attach(Context ctx) {
        DeviceUtils.init(ctx);
        com.lorradex.service.ServiceRegistry.registerService("storage_service", new com.lorradex.cache.StorageCache());
    }

    
    @Override
    public void release() {
        SessionTracker.getInstance().stop();
    }

    
    @Override
    public int getStatus() {
        return 0; 
    }
}
