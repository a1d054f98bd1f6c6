/*
 * Static entry points that forward to one AdsBackend, an AdsImpl built when the class is first
 * loaded; initialize, release and getStatus call the backend method of the same name.
 */
package com.lorradex.ads;

import android.content.Context;

import com.lorradex.annotation.ClassInfo;

/**
 * 模块门面。
 */
@ClassInfo({0,1,1730,32}) 
public class Ads {

    public static final AdsBackend impl;
    static {
        impl = new AdsImpl();
    }

    
    public static void initialize() {
        impl.initialize();
    }

    
    public static void attach(Context ctx) {
        
    }

    
    // Start, not attach, is the call that hands the context to the backend's attach.
    public static void start(Context ctx) {
        impl.attach(ctx);
    }

    
    public static void prepare(Context ctx) {
        
    }

    
    public static void setDebug(boolean debug) {
        
    }

    
    public static void release() {
        impl.release();
    }

    
    public static void reset() {
        
    }

    
    public static void clear() {
        
    }

    
    public static int getStatus() {
        return impl.getStatus();
    }
}
