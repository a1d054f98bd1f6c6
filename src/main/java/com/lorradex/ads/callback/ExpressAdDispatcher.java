/*
 * Turns a callback delivered as a SparseArray into calls on a
 * TTNativeExpressAd.ExpressAdInteractionListener: dispatch builds a ValueSet, reads the event id
 * and routes ids 151101 to 151104 to click, show, render failure and render success, each with the
 * view at key 0. It returns null on every path.
 */
package com.lorradex.ads.callback;

import android.util.SparseArray;
import android.view.View;

import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lorradex.annotation.ClassInfo;
import com.lorradex.proto.ValueSetConverter;

import java.util.function.Function;

/**
 * 广告交互监听转发器。
 * <p>
 * 将以 SparseArray 传入的回调参数转换为 {@link ValueSet}，
 * 再按事件 ID 分发给 {@link TTNativeExpressAd.ExpressAdInteractionListener}。
 * </p>
 */
@ClassInfo({0,1,533,32}) 
public class ExpressAdDispatcher implements Function {

    public final TTNativeExpressAd.ExpressAdInteractionListener listener;

    public ExpressAdDispatcher(TTNativeExpressAd.ExpressAdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public Object apply(Object input) {
        return dispatch((SparseArray) input);
    }

    public Object dispatch(SparseArray<Object> input) {
        // A null listener ends dispatch before the ValueSet is built.
        if (listener == null) return null;

        ValueSet params = ValueSetConverter.convert(input).build();
        // 事件 ID 存放在键 -99999987 下
        int event = params.intValue(-99999987);

        // No case exists for 151105 or any other id, so such events are ignored.
        switch (event) {
            case 151101:
                listener.onAdClicked(
                        params.objectValue(0, View.class),
                        params.intValue(1)
                );
                break;
            case 151102:
                listener.onAdShow(
                        params.objectValue(0, View.class),
                        params.intValue(1)
                );
                break;
            case 151103:
                // Failure reads key 1 as a string and key 2 as an int, while success reads keys 1
                // and 2 as floats.
                listener.onRenderFail(
                        params.objectValue(0, View.class),
                        params.stringValue(1),
                        params.intValue(2)
                );
                break;
            case 151104:
                listener.onRenderSuccess(
                        params.objectValue(0, View.class),
                        params.floatValue(1),
                        params.floatValue(2)
                );
                break;
        }
        return null;
    }
}
