package com.lorradex.status;

/** Hears how a render ended. */
public interface StatusCallback {

    void onFail(int code, String message);

    void onSuccess(long costTime);
}
