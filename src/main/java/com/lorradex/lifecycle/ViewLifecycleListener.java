package com.lorradex.lifecycle;

/** Hears the lifecycle of a view: measure, layout, size, attach, detach and window focus. */
public interface ViewLifecycleListener {

    void notifyMeasure(int widthMeasureSpec, int heightMeasureSpec);

    void notifyAfterMeasure();

    void notifyLayout(int left, int top, int right, int bottom);

    void notifySizeChanged(int w, int h, int oldw, int oldh);

    void notifyAttached();

    void notifyDetached();

    void notifyWindowFocusChanged(boolean hasWindowFocus);
}
