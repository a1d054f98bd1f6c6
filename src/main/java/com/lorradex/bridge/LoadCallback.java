package com.lorradex.bridge;

import com.remote.bridge.LoadResult;

/** Hears how a load ended: an answer (successful or not), or a failure to get one. */
public interface LoadCallback {
    void onSuccess(LoadResult result);

    void onFailure(int code, String msg, Throwable t);
}
