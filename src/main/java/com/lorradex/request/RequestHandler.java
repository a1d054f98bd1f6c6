package com.lorradex.request;

import com.lorradex.ad.AdSlot;
import com.lorradex.ad.LoadInfo;
import com.lorradex.info.AdShowInfo;
import com.lorradex.mediation.MediationRequest;
import com.lorradex.queue.RequestItem;
import com.lorradex.queue.RequestQueue;
import com.lorradex.queue.ResultBundle;
import com.remote.bridge.LoadResult;
import com.remote.bridge.RequestChannel;

import java.util.List;

/** The caller's side of {@link AdRequestManager}: it makes tokens, opens channels and hands out results. */
public interface RequestHandler {

    AdSlot.Token createToken(AdShowInfo showInfo, AdSlot slot);

    /** Opens a channel for a request, or returns null when none can be opened. */
    RequestChannel openChannel(AdShowInfo showInfo, AdSlot slot, int type,
                               AdRequestBridge.FillListener listener, String sessionId, int source,
                               LoadInfo loadInfo, MediationRequest mediationRequest);

    /** Hands an error of a request sent alone to its listener. */
    void deliverError(int code, String msg, Throwable throwable, LoadInfo loadInfo,
                      AdRequestBridge.FillListener listener);

    /** Hands the result of a request sent alone to its listener. */
    void deliverResult(RequestChannel channel, LoadResult result, LoadInfo loadInfo,
                       AdRequestBridge.FillListener listener, AdShowInfo showInfo, AdSlot slot,
                       int type, int source);

    /** Reads the ads out of a batch's answer. */
    ResultBundle parseResult(LoadResult result, AdShowInfo showInfo, AdSlot slot);

    /** Hands a batch's ads to its items' listeners. */
    void dispatchResult(List<RequestItem> items, ResultBundle bundle);

    /** The figures the handler knows of a batch's answer, or null. */
    RequestQueue.Stats collectStats(RequestChannel channel, LoadResult result, long end);

    void releaseItem(LoadInfo loadInfo);

    /** Called each time a request was sent. */
    void onRequestSent();

    /** A result as {@link AdRequestBridge.ResultListener} receives it. */
    class ResultInfo {
    }

    /** An error as {@link AdRequestBridge.ErrorListener} receives it. */
    class ErrorInfo {
    }
}
