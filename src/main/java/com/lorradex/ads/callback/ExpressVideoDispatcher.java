/*
 * Turns a callback delivered as a SparseArray into calls on a
 * TTNativeExpressAd.ExpressVideoAdListener: dispatch builds a ValueSet, reads the event id and
 * maps ids 152101 to 152108 to the eight video listener methods. Only the error and progress
 * events carry arguments, read from keys 0 and 1; the rest are plain notifications. Null is
 * returned on every path.
 */
package com.lorradex.ads.callback;

import android.util.SparseArray;

import com.bykv.vk.openvk.api.proto.ValueSet;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lorradex.annotation.ClassInfo;
import com.lorradex.proto.ValueSetConverter;

import java.util.function.Function;

/**
 * 视频广告监听转发器。
 * <p>
 * 将以 SparseArray 传入的回调参数转换为 {@link ValueSet}，
 * 再按事件 ID 分发给 {@link TTNativeExpressAd.ExpressVideoAdListener}。
 * </p>
 */
@ClassInfo({0,1,533,21}) 
public class ExpressVideoDispatcher implements Function {

    public final TTNativeExpressAd.ExpressVideoAdListener listener;

    public ExpressVideoDispatcher(TTNativeExpressAd.ExpressVideoAdListener listener) {
        this.listener = listener;
    }

    @Override
    public Object apply(Object input) {
        // A non-SparseArray argument makes this cast throw ClassCastException.
        return dispatch((SparseArray) input);
    }

    public Object dispatch(SparseArray<Object> input) {
        // A null listener drops the event before conversion.
        if (listener == null) return null;

        ValueSet params = ValueSetConverter.convert(input).build();
        // 事件 ID 存放在键 -99999987 下
        int event = params.intValue(-99999987);

        // Unlisted ids, including the 1511xx interaction ids, match no case and are ignored.
        switch (event) {
            case 152101: // EVENT_VIDEO_LOAD
                listener.onVideoLoad();
                break;
            case 152102: // EVENT_VIDEO_ERROR
                // Video events pass no view, so their arguments start at key 0 rather than key 1.
                listener.onVideoError(
                        params.intValue(0),
                        params.intValue(1)
                );
                break;
            case 152103: // EVENT_VIDEO_AD_START_PLAY
                listener.onVideoAdStartPlay();
                break;
            case 152104: // EVENT_VIDEO_AD_PAUSED
                listener.onVideoAdPaused();
                break;
            case 152105: // EVENT_VIDEO_AD_CONTINUE_PLAY
                listener.onVideoAdContinuePlay();
                break;
            case 152106: // EVENT_PROGRESS_UPDATE
                listener.onProgressUpdate(
                        params.longValue(0),
                        params.longValue(1)
                );
                break;
            case 152107: // EVENT_VIDEO_AD_COMPLETE
                listener.onVideoAdComplete();
                break;
            case 152108: // EVENT_CLICK_RETRY
                listener.onClickRetry();
                break;
        }
        return null;
    }
}
