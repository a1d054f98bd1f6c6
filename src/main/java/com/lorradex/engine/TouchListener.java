package com.lorradex.engine;

import android.view.MotionEvent;

import com.lorradex.action.model.ActionCallback;
import com.lorradex.view.ViewWrapper;

/** Receives the touches and actions of a template's views. */
public interface TouchListener {

    void onTouch(ViewWrapper view, MotionEvent event);

    void onAction(ViewWrapper view, String receivedData, ActionCallback callback);
}
