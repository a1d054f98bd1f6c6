/*
 * Extends GifView so that a caller-supplied ViewLifecycleListener hears about measure, layout,
 * attach, detach and window-focus events. Each override runs the superclass step first and only
 * then notifies the listener, so the listener sees the view after it has handled the event. With
 * no listener set, the overrides add nothing beyond the superclass behaviour.
 */
package com.lorradex.gifwidget;

import android.content.Context;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.gif.GifView;
import com.lorradex.lifecycle.ViewLifecycleListener;

@ClassInfo(value = {0, 1,880,1666})
public class UgenGif extends GifView {

    public UgenGif(Context context) {
        super(context);
    }
    /**
     * Attach a lifecycle listener.
     *
     * <p>附加调用方注入的生命周期监听。</p>
     *
     * @param listener lifecycle callbacks
     */
    public void setLifecycleListener(ViewLifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    // Public and initially null. Every hook below checks it before calling, so setting it to null
    // stops all notifications.
    public ViewLifecycleListener lifecycleListener;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (lifecycleListener != null) lifecycleListener.notifyAfterMeasure();
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (lifecycleListener != null) lifecycleListener.notifyLayout(l, t, r, b);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lifecycleListener != null) lifecycleListener.notifyAttached();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (lifecycleListener != null) lifecycleListener.notifyDetached();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (lifecycleListener != null) lifecycleListener.notifyWindowFocusChanged(hasWindowFocus);
    }
}
