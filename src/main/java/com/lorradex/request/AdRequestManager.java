/*
 * Turns an ad request into either a queued item or a dispatched network call, then routes the
 * outcome back to the callers. requestAd derives a token and a RequestSpec from the current
 * RequestConfig. Without buckets the item is only stored in the shared RequestQueue; otherwise
 * RequestDispatcher takes it along with a callback. A ready batch opens one channel for its first
 * item, asks for the batch's request count, parses the result once and dispatches it to every
 * entry. A cached item gets its own channel that answers only its own listener.
 */
package com.lorradex.request;

import android.text.TextUtils;
import android.util.SparseArray;

import com.lorradex.ad.AdResult;
import com.lorradex.ad.AdSlot;
import com.lorradex.ad.LoadInfo;
import com.lorradex.annotation.ClassInfo;
import com.lorradex.builder.AdShowInfoBuilder;
import com.remote.bridge.Callback;
import com.remote.bridge.LoadResult;
import com.remote.bridge.RequestChannel;
import com.lorradex.channel.TimingInfo;
import com.lorradex.config.ConfigManager;
import com.lorradex.env.TokenSupport;
import com.lorradex.error.ErrorMessages;
import com.lorradex.info.AdShowInfo;
import com.lorradex.mediation.MediationRequest;
import com.lorradex.monitor.RequestMonitor;
import com.lorradex.queue.DispatchCallback;
import com.lorradex.queue.RequestBatch;
import com.lorradex.queue.RequestConfig;
import com.lorradex.queue.RequestDispatcher;
import com.lorradex.queue.RequestItem;
import com.lorradex.queue.RequestQueue;
import com.lorradex.queue.RequestReporter;
import com.lorradex.queue.RequestSpec;
import com.lorradex.queue.RequestSpecs;
import com.lorradex.queue.ResultBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * 封装广告请求链路，对外提供单入口 requestAd。
 * <p>
 * 负责 Token 生成、请求入队调度、结果分发以及通过 {@link RequestReporter} 上报流程数据。
 */
@ClassInfo(value = {0, 1, 671, 45})
public final class AdRequestManager {

    // Does the real work behind this class: opening channels, creating tokens, parsing and
    // delivering results, and releasing items.
    public final RequestHandler listener;
    public final RequestQueue requestQueue;
    public final RequestDispatcher dispatcher;
    public final RequestReporter reporter;

    /**
     * 构造函数。
     *
     * @param listener 负责真实广告请求、Token 生成与结果分发的实现。
     */
    public AdRequestManager(RequestHandler listener) {
        this.listener = listener;
        // One queue instance is handed to both the dispatcher and the reporter, so stored items,
        // dispatched batches and reports all go through the same queue.
        this.requestQueue = new RequestQueue();
        this.dispatcher = new RequestDispatcher(requestQueue);
        this.reporter = new RequestReporter(requestQueue);
    }

    /**
     * 提交一次拉取任务。
     *
     * @param adsInfo      广告展示信息
     * @param slot         广告位配置
     * @param type         渠道类型
     * @param listener     广告加载回调
     * @param sessionUuid  会话 UUID
     * @param keepPercent  保留比例
     * @param loadInfo     广告加载请求信息
     * @param mediationReq 聚合请求上下文
     * @return {@code true} 表示已成功调度；{@code false} 表示未发起请求
     */
    public boolean requestAd(AdShowInfo adsInfo,
                             AdSlot slot,
                             int type,
                             AdRequestBridge.FillListener listener,
                             String sessionUuid,
                             int keepPercent,
                             LoadInfo loadInfo,
                             MediationRequest mediationReq) {
        // Any Throwable, including one from ConfigManager or the dispatcher, is swallowed and
        // returned as false, so false covers both a declined request and a failed one.
        try {
            // 获取最新配置，填充类型为 0 时放弃本次请求。
            RequestConfig config = ConfigManager.getConfig();
            if (config.getFillType() == 0) {
                return false;
            }

            // 生成 request Token。
            String token = resolveAdToken(adsInfo, slot, config);

            // 封装上下文对象并交给调度器。
            RequestItem item = new RequestItem(adsInfo, slot, loadInfo, listener, sessionUuid,
                    type, mediationReq, token);
            // The spec's buckets decide whether to dispatch now; when there are none, its keep
            // count is passed to store instead.
            RequestSpec spec = RequestSpecs.create(adsInfo, type, keepPercent, token, config);

            if (!spec.hasBuckets()) {
                // 不满足调度条件时仅保存到队列，不发起请求。
                requestQueue.store(item, config, spec.getKeepCount());
                return false;
            }

            return dispatcher.dispatch(item, spec, createCallback(), config);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 构造 request Token。
     *
     * @param adsInfo 广告展示信息
     * @param slot    广告位配置
     * @param config  最新配置
     * @return Token 字符串，可能为空
     */
    private String resolveAdToken(AdShowInfo adsInfo,
                                  AdSlot slot,
                                  RequestConfig config) {
        // Each guard here returns an empty string rather than null.
        if (!TokenSupport.isAvailable()) {
            return "";
        }
        // A token is built only for fill type 1 or when the config requires one; for example, fill
        // type 2 with tokenRequired false gives an empty token.
        if (config.getFillType() != 1 && !config.isTokenRequired()) {
            return "";
        }
        if (slot == null) {
            return "";
        }
        // The handler creates the token from the show info and slot; a null payload also becomes
        // an empty string.
        AdSlot.Token payload = listener.createToken(adsInfo, slot);
        return payload == null ? "" : payload.getValue();
    }

    /**
     * 创建调度回调，实现缓存分发与结果包装。
     *
     * @return 调度回调实例
     */
    private DispatchCallback createCallback() {
        // Batches go to dispatchResponse and single cached items go to dispatchCached; both return
        // values are handed straight back to the dispatcher.
        return new DispatchCallback() {
            @Override
            public boolean onBatchReady(RequestBatch rb, List<RequestItem> items) {
                return dispatchResponse(rb, items);
            }

            @Override
            public int onCachedItem(RequestItem item) {
                return dispatchCached(item);
            }
        };
    }

    /**
     * 使用入队时的上下文为单个条目发起请求。
     *
     * @param item 请求条目
     * @return 0 异常，1 已发送，2 通道创建失败
     */
    private int dispatchCached(final RequestItem item) {
        // Returns 0 for a null item or any thrown error, 2 when the handler opens no channel, and
        // 1 once the channel has been started.
        if (item == null) {
            return 0;
        }
        try {
            // Reuses the item's saved context unchanged, with the same constant 5 that every
            // openChannel and deliverResult call in this class passes.
            RequestChannel channel = listener.openChannel(item.getShowInfo(),
                    item.getSlot(),
                    item.getType(),
                    item.getListener(),
                    item.getSessionId(),
                    5,
                    item.getLoadInfo(),
                    item.getMediationRequest());
            if (channel == null) {
                return 2;
            }
            // 标记同 RIT 请求合并信息。
            attachMergeInfo(channel, item);
            // Merge extras are attached before start so that the channel carries them; the send
            // notification follows only after start returns without throwing.
            channel.start(createRetryCallback(item, channel));
            notifyListenerDone();
            return 1;
        } catch (Throwable ignore) {
            return 0;
        }
    }

    /**
     * 创建单条请求回调，负责回传结果并释放占位。
     *
     * @param item    请求条目
     * @param channel 已创建的请求通道
     * @return 回调
     */
    private Callback createRetryCallback(final RequestItem item,
                                         final RequestChannel channel) {
        // Binds one item to its channel, so success and error reach only that item's listener, and
        // finishes the item's dispatcher group.
        @ClassInfo(value = {0, 1, 671, 84})
        class RetryCallback implements Callback, Function {
            public Object ats_proxy_ref;

            // 键 0 为 -6 时保存键 1 的代理引用
            @Override
            public Object apply(Object o) {
                if (o instanceof SparseArray) {
                    SparseArray array = (SparseArray) o;
                    Object key = array.get(0);
                    if (key instanceof Integer && ((Integer) key).intValue() == -6) {
                        ats_proxy_ref = array.get(1);
                    }
                }
                return null;
            }

            @Override
            public void onError(int code, String msg, Throwable throwable) {
                // A group that is already finished is ignored, so a later callback for the same
                // group delivers nothing.
                if (dispatcher.isFinished(item.getGroupId())) {
                    return;
                }
                try {
                    listener.deliverError(code, msg, throwable, item.getLoadInfo(), item.getListener());
                } finally {
                    // finish runs in finally, so the group is released even if deliverError
                    // throws.
                    dispatcher.finish(item.getGroupId());
                }
            }

            @Override
            public void onSuccess(LoadResult result) {
                if (dispatcher.isFinished(item.getGroupId())) {
                    return;
                }
                try {
                    // Hands the channel, the result and the item's saved context to the handler
                    // for delivery to the item's listener.
                    listener.deliverResult(channel,
                            result,
                            item.getLoadInfo(),
                            item.getListener(),
                            item.getShowInfo(),
                            item.getSlot(),
                            item.getType(),
                            5);
                } finally {
                    dispatcher.finish(item.getGroupId());
                }
            }
        }
        return new RetryCallback();
    }

    // Does nothing unless the item carries merge info; otherwise it marks the channel as a
    // mergeable same-RIT request, keyed by the merge key and the group id.
    private void attachMergeInfo(RequestChannel channel, RequestItem item) {
        if (channel == null || item == null || item.getMergeInfo() == null) {
            return;
        }

        Map<String, Object> extras = channel.getExtras();
        // A channel without extras gets a fresh map, which setExtras then attaches; an existing
        // map is filled in place and then set back.
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put("is_get_ads", true);
        // A null show info gives an empty RIT id through getRitId, and the timestamp records when
        // the extras were attached, not when the request was sent.
        extras.put("get_ads_rit", getRitId(item.getShowInfo()));
        extras.put("get_ads_request_ts", System.currentTimeMillis());
        extras.put("can_merge_same_rit_request", true);
        extras.put("get_ads_merge_key", item.getMergeInfo().getKey());
        extras.put("get_ads_merge_group_id", item.getGroupId());
        channel.setExtras(extras);
    }

    /**
     * 批次请求回调，以首个条目创建通道并发送。
     *
     * @param rb      请求批次
     * @param entries 候选条目
     * @return 是否已发送
     */
    private boolean dispatchResponse(final RequestBatch rb,
                                     final List<RequestItem> entries) {
        // A null batch, a null or empty list, or a primary item without show info means nothing is
        // sent and the dispatcher gets false.
        if (rb == null || entries == null || entries.isEmpty()) {
            return false;
        }
        RequestItem primary = entries.get(0);
        if (primary == null || primary.getShowInfo() == null) {
            return false;
        }
        // The primary show info is copied with its ad count replaced by the batch request count;
        // for example, a batch reporting 3 requests asks for 3 ads on this single channel.
        AdShowInfo adShowInfo = AdShowInfoBuilder.from(primary.getShowInfo())
                .setAdCount(rb.getRequestCount())
                .build();
        try {
            RequestChannel channel = createChannel(primary, adShowInfo);
            if (channel == null) {
                return false;
            }
            // The batch request id is set on the channel and also passed to send, so both carry
            // the same id.
            channel.setRequestId(rb.getRequestId());
            attachMergeInfo(channel, primary);
            // The start time is taken before send, so the error path's elapsed time includes the
            // send call.
            long start = System.currentTimeMillis();
            Callback callback = createResultCallback(rb, entries, primary, adShowInfo, channel, start);
            final boolean sent = channel.send(rb.getRequestId(), callback);
            // The handler is told only when send reports success, and the caller receives the same
            // flag.
            if (sent){
                notifyListenerDone();
            }
            return sent;
        } catch (Throwable ignore) {
            return false;
        }
    }

    // Opens the batch channel with the primary slot's wideScreen forced to true, and restores the
    // old value in finally even when openChannel throws. The channel gets a no-op fill listener,
    // so batch results reach the items only through the callback built by createResultCallback.
    private RequestChannel createChannel(final RequestItem primary,
                                         AdShowInfo adShowInfo) throws Exception {
        AdSlot slot = primary.getSlot();
        final boolean originalWideScreen = slot != null && slot.wideScreen;
        try {
            if (slot != null) {
                slot.wideScreen = true;
            }
            return listener.openChannel(adShowInfo,
                    slot,
                    primary.getType(),
                    createFillListener(),
                    primary.getSessionId(),
                    5,
                    primary.getLoadInfo(),
                    primary.getMediationRequest());
        } finally {
            if (slot != null) {
                slot.wideScreen = originalWideScreen;
            }
        }
    }

    private Callback createResultCallback(final RequestBatch rb,
                                                 final List<RequestItem> entries,
                                                 final RequestItem primary,
                                                 final AdShowInfo adShowInfo,
                                                 final RequestChannel channel,
                                                 final long start) {
        @ClassInfo(value = {0, 1, 671, 56})
        class ResultCallback implements Callback, Function {
            public Object ats_proxy_ref;

            // 键 0 为 -6 时保存键 1 的代理引用
            @Override
            public Object apply(Object o) {
                if (o instanceof SparseArray) {
                    SparseArray array = (SparseArray) o;
                    Object key = array.get(0);
                    if (key instanceof Integer && ((Integer) key).intValue() == -6) {
                        ats_proxy_ref = array.get(1);
                    }
                }
                return null;
            }

            @Override
            public void onSuccess(LoadResult result) {
                try {
                    long end = System.currentTimeMillis();
                    // The result is parsed once against the batch show info and the primary slot,
                    // and that one bundle is then dispatched to all entries.
                    ResultBundle resultBundle = listener.parseResult(result, adShowInfo, primary.getSlot());
                    listener.dispatchResult(entries, resultBundle);
                    // Stats come from collectStats at the same end time, and the wait time comes
                    // from the result's own timing.
                    reporter.reportSuccess(entries,
                            resultBundle,
                            listener.collectStats(channel, result, end),
                            rb,
                            computeWaitTime(result), end);
                    RequestMonitor.onRequestSuccess();
                } finally {
                    // The group is finished in finally, so a failure in parsing or reporting still
                    // releases it.
                    dispatcher.finish(rb.getGroupId());
                }
            }

            @Override
            public void onError(int code, String msg, Throwable throwable) {
                long end = System.currentTimeMillis();
                // Clamped to zero in case the clock moved backwards between send and this
                // callback.
                long elapsed = Math.max(end - start, 0L);
                int finalCode = mapErrorCode(code, throwable);
                String finalMsg = buildErrorMessage(code, msg, finalCode, throwable);
                // For -18, which is mapped from the "ready queue max count exceeded" message, each
                // item's load info is released before the items are failed.
                if (finalCode == -18) {
                    notifyItemsDone(entries);
                }
                try {
                    // Entries are failed one by one, and reporting and finishing the group still
                    // run in finally if that step throws.
                    failAll(entries, finalCode, finalMsg);
                } finally {
                    reportFailure(rb, entries, finalCode, elapsed, end);
                    dispatcher.finish(rb.getGroupId());
                }
            }

        }
        return new ResultCallback();
    }

    // Builds a failure record in which every item counts as failed and nothing as succeeded,
    // cached or filled, then reports it to the queue for the batch.
    private void reportFailure(RequestBatch rb,
                               List<RequestItem> entries,
                               int errorCode,
                               long elapsed,
                               long end) {
        final RequestQueue.Stats stat = new RequestQueue.Stats();
        stat.status = "fail";
        stat.reason = "network_failed";
        stat.itemCount = entries == null ? 0 : entries.size();
        // Without a batch, the request count is rebuilt from the entries by countRequests.
        stat.requestCount = rb == null ? countRequests(entries) : rb.getRequestCount();
        stat.successCount = 0;
        stat.cacheCount = 0;
        stat.fillCount = 0;
        stat.failCount = stat.itemCount;
        // A zero code is reported as -15, the same code mapErrorCode gives when no throwable is
        // present.
        stat.errorCode = errorCode == 0 ? -15 : errorCode;
        stat.costTime = Math.max(elapsed, 0L);
        // reportDelay is the time from the callback's end timestamp to building this record,
        // clamped to zero.
        stat.reportDelay = Math.max(System.currentTimeMillis() - end, 0L);
        requestQueue.report(rb, stat);
    }

    // Each entry counts its ad count but at least 1, and a null entry or one without show info
    // counts 1; for example, ad counts 0 and 3 plus a null entry give 1 + 3 + 1 = 5.
    private int countRequests(List<RequestItem> entries) {
        int total = 0;
        for (int i = 0; entries != null && i < entries.size(); i++) {
            RequestItem entry = entries.get(i);
            if (entry != null && entry.getShowInfo() != null) {
                total += Math.max(entry.getShowInfo().getAdCount(), 1);
            } else {
                total += 1;
            }
        }
        return total;
    }

    private long computeWaitTime(LoadResult result) {
        if (result == null) {
            return 0L;
        }
        try {
            TimingInfo info = result.getTiming();
            // Prefers the result's own timing when both timestamps are positive, for example start
            // 1000 and end 1250 give 250. Otherwise it uses the reported cost time clamped to
            // zero, and it returns 0 for a null result or any exception.
            if (info != null && info.getEndTime() > 0 && info.getStartTime() > 0) {
                return Math.max(info.getEndTime() - info.getStartTime(), 0L);
            }
            return Math.max(result.getCostTime(), 0L);
        } catch (Throwable ignore) {
            return 0L;
        }
    }

    private AdRequestBridge.FillListener createFillListener() {
        return new AdRequestBridge.FillListener() {
            @Override
            public void onError(int code, String msg, LoadInfo loadInfo) {
                // no-op
            }

            @Override
            public void onFill(AdResult data, LoadInfo loadInfo) {
                // no-op
            }
        };
    }

    // Skips null entries and catches each failure, so one throwing entry does not stop the rest.
    private void failAll(List<RequestItem> entries, int code, String msg) {
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            RequestItem entry = entries.get(i);
            if (entry == null) {
                continue;
            }
            try {
                entry.fail(code, msg);
            } catch (Throwable ignore) {
                // ignore
            }
        }
    }

    // A nonzero code is kept as given. Otherwise the throwable's message picks -8 or -18, a
    // missing throwable gives -15, and any other throwable gives 602; for example, code 0 with a
    // throwable saying timeout maps to 602.
    private int mapErrorCode(int code, Throwable throwable) {
        if (code != 0) {
            return code;
        }
        String message = throwable == null ? null : throwable.getMessage();
        // TextUtils.equals accepts null, so a throwable without a message falls through to 602.
        if (TextUtils.equals("request_drop_intercept", message)) {
            return -8;
        }
        if (TextUtils.equals("ready queue max count exceeded", message)) {
            return -18;
        }
        if (throwable == null) {
            return -15;
        }
        return 602;
    }

    private String buildErrorMessage(int code,
                                     String msg,
                                     int finalCode,
                                     Throwable throwable) {
        // The caller's message is kept only when the original code is nonzero. For -8 and -18 the
        // table text wins even over a throwable message; otherwise the throwable message beats the
        // table, so code 0 with throwable message timeout yields 602 with timeout.
        if (code != 0 && !TextUtils.isEmpty(msg)) {
            return msg;
        }
        if (finalCode == -8
                || finalCode == -18) {
            return ErrorMessages.get(finalCode);
        }
        String throwMsg = throwable == null ? null : throwable.getMessage();
        return TextUtils.isEmpty(throwMsg)
                ? ErrorMessages.get(finalCode)
                : throwMsg;
    }

    private void notifyItemsDone(List<RequestItem> entries) {
        if (entries == null) {
            return;
        }
        for (RequestItem entry : entries) {
            if (entry == null) {
                continue;
            }
            listener.releaseItem(entry.getLoadInfo());
        }
    }

    // Swallows handler errors, so a throwing onRequestSent cannot turn an already sent request
    // into 0 in dispatchCached or false in dispatchResponse.
    private void notifyListenerDone() {
        try {
            listener.onRequestSent();
        } catch (Throwable ignore) {
            // ignore callback failure
        }
    }

    private String getRitId(AdShowInfo adsInfo) {
        return adsInfo == null ? "" : adsInfo.getRitId();
    }
}
