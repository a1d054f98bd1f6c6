/*
 * Carries one caller's request through the queue. RequestQueue may keep it. RequestDispatcher then
 * either gives it a group of its own through setGroupId when it is sent alone, or adds it to a
 * RequestBatch, which calls join. Errors reach the caller's listener through fail.
 */
package com.lorradex.queue;

import com.lorradex.ad.AdSlot;
import com.lorradex.ad.LoadInfo;
import com.lorradex.info.AdShowInfo;
import com.lorradex.mediation.MediationRequest;
import com.lorradex.request.AdRequestBridge;

/** One ad request as its caller made it, and the group it is sent in. */
public class RequestItem {

    private final AdShowInfo showInfo;
    private final AdSlot slot;
    private final LoadInfo loadInfo;
    private final AdRequestBridge.FillListener listener;
    private final String sessionId;
    private final int type;
    private final MediationRequest mediationRequest;
    /**
     * Zero until the dispatcher assigns a group. Only setGroupId and join write it, and both run
     * inside the dispatcher's synchronized blocks.
     */
    private int groupId;
    private RequestBatch mergeInfo;

    public RequestItem(AdShowInfo showInfo, AdSlot slot, LoadInfo loadInfo,
                       AdRequestBridge.FillListener listener, String sessionId, int type,
                       MediationRequest mediationRequest, String token) {
        this.showInfo = showInfo;
        this.slot = slot;
        this.loadInfo = loadInfo;
        this.listener = listener;
        this.sessionId = sessionId;
        this.type = type;
        this.mediationRequest = mediationRequest;
    }

    public AdShowInfo getShowInfo() {
        return showInfo;
    }

    public AdSlot getSlot() {
        return slot;
    }

    public LoadInfo getLoadInfo() {
        return loadInfo;
    }

    public AdRequestBridge.FillListener getListener() {
        return listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public int getType() {
        return type;
    }

    public MediationRequest getMediationRequest() {
        return mediationRequest;
    }

    public int getGroupId() {
        return groupId;
    }

    /** The batch this item was merged into, or null while it is sent alone. */
    public RequestBatch getMergeInfo() {
        return mergeInfo;
    }

    /** Tells the caller's listener that the request failed. */
    public void fail(int code, String msg) {
        // With no listener, the failure is dropped.
        if (listener != null) {
            listener.onError(code, msg, loadInfo);
        }
    }

    void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Called from RequestBatch.add. The item takes the batch's group id, so isFinished for the
     * item's group follows the batch.
     */
    void join(RequestBatch batch) {
        mergeInfo = batch;
        groupId = batch.getGroupId();
    }
}
