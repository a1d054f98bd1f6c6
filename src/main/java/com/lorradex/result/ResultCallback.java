package com.lorradex.result;

import android.view.View;

import com.lorradex.view.ViewWrapper;

/** Receives a rendered view, or the failure. */
public interface ResultCallback {

    void onFail(int code, String message);

    void onSuccess(ViewWrapper<View> view);
}
