/*
 * Builds a view tree from JSON template data on the Android main thread, binds a datasource to it,
 * and reports the outcome to both the shared status callback and the per-call result callback. The
 * renderer registers itself with the builder as render and touch callback, then relays type-1
 * render events to an optional EventListener and touches to an optional TouchListener. Listener
 * fields are read when each event arrives, not copied at render time.
 */
package com.lorradex.render;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.lorradex.view.ViewWrapper;
import com.lorradex.status.StatusCallback;
import com.lorradex.thread.MainThread;
import com.lorradex.engine.RenderCallback;
import com.lorradex.engine.RenderEvent;
import com.lorradex.engine.TouchListener;
import com.lorradex.engine.ViewBuilder;
import com.lorradex.result.ResultCallback;
import com.lorradex.action.model.ActionCallback;
import com.lorradex.meta.ClassInfo;

import org.json.JSONObject;

/**
 * ViewRenderer 类负责渲染视图，并处理触摸事件和渲染事件。
 */
@ClassInfo(value = {0,1,692,32})
public class ViewRenderer implements RenderCallback, TouchListener {

    public Context context;

    public ViewWrapper<View> view;

    /**
     * 事件监听器。
     */
    public EventListener listener;

    /**
     * 触摸监听器。
     */
    public TouchListener touchListener;

    /**
     * 模板 ID。
     */
    public String templateId;

    public StatusCallback statusCallback;

    public  int mode;

    public ViewRenderer(Context context,  StatusCallback statusCallback, String templateId, int mode) {
        this.context = context;
        this.statusCallback = statusCallback;
        this.templateId = templateId;
        this.mode = mode;
    }

    /**
     * 事件监听器接口。
     */
    interface  EventListener {
        /**
         * 事件回调方法。
         *
         * @param event 渲染事件。
         */
        void onEvent(RenderEvent event);
    }

    /**
     * 设置事件监听器。
     *
     * @param listener 事件监听器。
     */
    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * 设置触摸监听器。
     *
     * @param touchListener 触摸监听器。
     */
    public void setTouchListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    /**
     * 渲染方法。
     *
     * @param data 模板数据。
     * @param datasource 数据源。
     * @param callback 结果回调。
     */
    public void render(final JSONObject data,final JSONObject datasource,final ResultCallback callback) {
        // When already on the main looper the render runs synchronously; otherwise it is posted to
        // the main handler, so the callbacks fire later on the UI thread.
        if(Looper.myLooper() == Looper.getMainLooper()){
            renderInternal(data,datasource,callback);
            return;
        }
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                renderInternal(data,datasource,callback);
            }
        });
    }

    private void renderInternal(final JSONObject data,final JSONObject datasource,final ResultCallback callback) {
        ViewBuilder builder = new ViewBuilder(context);
        // Each render call replaces the stored view, so the field holds the result of the latest
        // call.
        view = builder.build(data);
        // When the build yields null, both callbacks get code -1 (status with a message, result
        // with an empty one), and listener registration and data binding are skipped.
        if(view == null){
            if(statusCallback != null){
                statusCallback.onFail(-1,"ugeno render fail");
            }
            if(callback != null){
                callback.onFail(-1,"");
            }
            return;
        }
        // The builder reports touches and render events back to this object, which then relays
        // them.
        builder.setTouchListener(ViewRenderer.this);
        builder.setRenderCallback(ViewRenderer.this);
        builder.bindData(datasource);
        if (this.statusCallback != null) {
            // The status callback always receives a fixed zero on success.
            this.statusCallback.onSuccess(0L);
        }
        if (callback != null){
            callback.onSuccess(view);
        }
    }

    @Override
    public void onRenderEvent(final RenderEvent event, RenderCallback.Source source, RenderCallback.Callback cb) {
        if(event == null){
            return;
        }
        // Only events whose type is 1 reach the listener; the source and cb arguments are not
        // used.
        if (event.getType() == 1 && listener != null) {
            listener.onEvent(event);
        }
    }

    @Override
    public void onTouch(final ViewWrapper view, final MotionEvent event) {
        // Touches are dropped when no touch listener is set.
        if(touchListener != null){
            touchListener.onTouch(view,event);
        }
    }

    // Action requests are ignored and the callback is never invoked.
    @Override
    public void onAction(final ViewWrapper view, final String receivedData, final ActionCallback callback) {

    }
}
