package com.remote.bridge;

/** Hears how one request sent on a {@link RequestChannel} ended. */
public interface Callback {

    void onSuccess(LoadResult result);

    void onError(int code, String msg, Throwable throwable);
}
