/*
 * Turns a callback delivered as a SparseArray into calls on a
 * TTNativeExpressAd.AdInteractionListener. apply casts its argument and hands it to dispatch,
 * which builds a ValueSet through ValueSetConverter, reads the event id and calls the one matching
 * listener method with the view from key 0 and any further arguments from keys 1 and 2. Every path
 * returns null, so the caller never gets a value back.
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
 * 再按事件 ID 分发给 {@link TTNativeExpressAd.AdInteractionListener} (包含 onAdDismiss)。
 * </p>
 */
@ClassInfo({0,1,533,17}) 
public class AdInteractionDispatcher implements Function {

    public final TTNativeExpressAd.AdInteractionListener listener;

    public AdInteractionDispatcher(TTNativeExpressAd.AdInteractionListener listener) {
        this.listener = listener;
    }

    @Override
    public Object apply(Object input) {
        // A non-SparseArray argument makes this cast throw ClassCastException.
        return dispatch((SparseArray) input);
    }

    public Object dispatch(SparseArray<Object> input) {
        // With no listener the event is dropped before any conversion work is done.
        if (listener == null) return null;

        ValueSet params = ValueSetConverter.convert(input).build();
        // 事件 ID 存放在键 -99999987 下
        int event = params.intValue(-99999987);

        // Ids without a case fall out of the switch and are ignored.
        switch (event) {
            case 151101: // EVENT_AD_CLICKED
                listener.onAdClicked(
                        params.objectValue(0, View.class),
                        params.intValue(1)
                );
                break;
            case 151102: // EVENT_AD_SHOW
                listener.onAdShow(
                        params.objectValue(0, View.class),
                        params.intValue(1)
                );
                break;
            case 151103: // EVENT_RENDER_FAIL
                listener.onRenderFail(
                        params.objectValue(0, View.class),
                        params.stringValue(1),
                        params.intValue(2)
                );
                break;
            case 151104: // EVENT_RENDER_SUCCESS
                listener.onRenderSuccess(
                        params.objectValue(0, View.class),
                        params.floatValue(1),
                        params.floatValue(2)
                );
                break;
            // Dismiss is the only event here that reads nothing beyond the event id.
            case 151105: // EVENT_AD_DISMISS
                listener.onAdDismiss();
                break;
        }
        return null;
    }
}
