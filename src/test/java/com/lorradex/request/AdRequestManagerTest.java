/*
 * Drives AdRequestManager under Robolectric with a fake handler whose channels answer at once,
 * following the path from requestAd to each listener. A request is queued and sent once the main
 * looper runs. Its result or error then goes back through the handler's deliver and dispatch
 * methods to each FillListener. Waiting requests for one slot share a channel, and the manager's
 * queue keeps one report per sent batch. The batching setting lives in the static ConfigManager,
 * so every test sets it first.
 */
package com.lorradex.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lorradex.ad.AdResult;
import com.lorradex.ad.AdSlot;
import com.lorradex.ad.LoadInfo;
import com.lorradex.channel.TimingInfo;
import com.lorradex.config.ConfigManager;
import com.lorradex.info.AdShowInfo;
import com.lorradex.mediation.MediationRequest;
import com.lorradex.queue.RequestConfig;
import com.lorradex.queue.RequestItem;
import com.lorradex.queue.RequestQueue;
import com.lorradex.queue.ResultBundle;
import com.remote.bridge.Callback;
import com.remote.bridge.LoadResult;
import com.remote.bridge.RequestChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdRequestManagerTest {

    /** Opens channels that answer at once, with success or with {@code failWith}. */
    static class Handler implements RequestHandler {
        /**
         * Holds each showInfo passed to openChannel, in call order, so tests can count channels
         * and read merged ad counts.
         */
        final List<AdShowInfo> opened = new ArrayList<>();
        /**
         * When set, every send reports this throwable with code 0 and a null message instead of
         * succeeding.
         */
        Throwable failWith;

        public AdSlot.Token createToken(AdShowInfo showInfo, AdSlot slot) {
            return null;
        }

        public RequestChannel openChannel(AdShowInfo showInfo, AdSlot slot, int type,
                                          AdRequestBridge.FillListener listener, String sessionId,
                                          int source, LoadInfo loadInfo, MediationRequest request) {
            opened.add(showInfo);
            return new RequestChannel() {
                Map<String, Object> extras;

                public void start(Callback callback) {
                    // Starting a channel sends at once with no request id, so the callback fires
                    // on the calling thread.
                    send(null, callback);
                }

                public boolean send(String requestId, Callback callback) {
                    if (failWith != null) {
                        callback.onError(0, null, failWith);
                    } else {
                        // The two timings are 250 ms apart, and the queue's success report shows
                        // that as costTime.
                        callback.onSuccess(new LoadResult(true, "{}", new TimingInfo(1000, 1250)));
                    }
                    return true;
                }

                public void setRequestId(String requestId) {
                }

                public Map<String, Object> getExtras() {
                    return extras;
                }

                public void setExtras(Map<String, Object> map) {
                    extras = map;
                }
            };
        }

        public void deliverError(int code, String msg, Throwable t, LoadInfo loadInfo,
                                 AdRequestBridge.FillListener listener) {
            listener.onError(code, msg, loadInfo);
        }

        public void deliverResult(RequestChannel channel, LoadResult result, LoadInfo loadInfo,
                                  AdRequestBridge.FillListener listener, AdShowInfo showInfo,
                                  AdSlot slot, int type, int source) {
            listener.onFill(new AdResult(), loadInfo);
        }

        /**
         * Builds one AdResult per requested ad, so a merged batch with counts 1 and 2 yields
         * three.
         */
        public ResultBundle parseResult(LoadResult result, AdShowInfo showInfo, AdSlot slot) {
            List<AdResult> ads = new ArrayList<>();
            for (int i = 0; i < showInfo.getAdCount(); i++) {
                ads.add(new AdResult());
            }
            return new ResultBundle(ads);
        }

        /**
         * Gives item i the ad at index i, so the bundle must hold at least as many ads as there
         * are items.
         */
        public void dispatchResult(List<RequestItem> items, ResultBundle bundle) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).getListener().onFill(bundle.getAds().get(i), items.get(i).getLoadInfo());
            }
        }

        public RequestQueue.Stats collectStats(RequestChannel channel, LoadResult result, long end) {
            return null;
        }

        public void releaseItem(LoadInfo loadInfo) {
        }

        public void onRequestSent() {
        }
    }

    /** Writes down what it hears. */
    static class Listener implements AdRequestBridge.FillListener {
        /**
         * Records "fill" for each fill and "code message" for each error, in arrival order.
         */
        final List<String> heard = new ArrayList<>();

        public void onFill(AdResult data, LoadInfo loadInfo) {
            heard.add("fill");
        }

        public void onError(int code, String msg, LoadInfo loadInfo) {
            heard.add(code + " " + msg);
        }
    }

    private final Handler handler = new Handler();
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh handler and
     * manager; only ConfigManager state carries over.
     */
    private final AdRequestManager manager = new AdRequestManager(handler);

    private boolean request(String rit, int count, Listener listener) {
        AdShowInfo info = new AdShowInfo.Builder(null).setRitId(rit).setAdCount(count).build();
        // Returns requestAd's answer, which is false when the request is kept rather than sent.
        return manager.requestAd(info, new AdSlot(), 1, listener, "session", 100, new LoadInfo(),
                new MediationRequest());
    }

    private static void idle() {
        // Runs every task queued on the Robolectric main looper, so queued requests go out before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestIsDispatchedAndItsResultDelivered() {
        ConfigManager.setConfig(new RequestConfig(2, false, 5));
        Listener listener = new Listener();

        assertTrue(request("rit1", 1, listener));
        idle();

        assertEquals(1, handler.opened.size());
        assertEquals(Arrays.asList("fill"), listener.heard);
    }

    @Test
    public void requestsForOneSlotAreMergedIntoOneBatch() {
        ConfigManager.setConfig(new RequestConfig(2, false, 5));
        Listener first = new Listener();
        Listener second = new Listener();

        request("rit1", 1, first);
        request("rit1", 2, second);
        idle();

        assertEquals(1, handler.opened.size());
        // Counts 1 and 2 for rit1 arrive as one channel asking for 3 ads, and each listener still
        // hears one fill.
        assertEquals(3, handler.opened.get(0).getAdCount());
        assertEquals(Arrays.asList("fill"), first.heard);
        assertEquals(Arrays.asList("fill"), second.heard);
    }

    @Test
    public void errorIsDeliveredWithItsCodeAndMessage() {
        ConfigManager.setConfig(new RequestConfig(2, false, 5));
        handler.failWith = new IOException("timeout");
        Listener listener = new Listener();

        request("rit1", 1, listener);
        idle();

        // The channel reports code 0 and no message, yet the listener hears 602 with the
        // IOException's message.
        assertEquals(Arrays.asList("602 timeout"), listener.heard);
    }

    @Test
    public void requestIsKeptWhenTheConfigHasNoBatchAndSentLater() {
        ConfigManager.setConfig(new RequestConfig(2, false, 0));
        Listener kept = new Listener();

        // With 0 as the config's third value the request is kept: requestAd returns false, and no
        // channel opens even after idling.
        assertFalse(request("rit1", 1, kept));
        idle();
        assertEquals(0, handler.opened.size());

        ConfigManager.setConfig(new RequestConfig(2, false, 5));
        // The next request under a config of 5 sends the kept rit1 first and delivers its fill
        // without idling the looper.
        request("rit2", 1, new Listener());

        assertEquals("rit1", handler.opened.get(0).getRitId());
        assertEquals(Arrays.asList("fill"), kept.heard);
    }

    @Test
    public void reportsRecordSuccessAndFailureCounts() {
        ConfigManager.setConfig(new RequestConfig(2, false, 5));
        request("rit1", 1, new Listener());
        request("rit1", 1, new Listener());
        idle();
        handler.failWith = new IOException("timeout");
        request("rit2", 1, new Listener());
        idle();

        List<RequestQueue.Stats> reports = manager.requestQueue.getReports();
        // The two rit1 requests share one batch, so there is one success report counting 2, then
        // one failure report for rit2.
        assertEquals(2, reports.size());
        assertEquals("success", reports.get(0).status);
        assertEquals(2, reports.get(0).successCount);
        assertEquals(0, reports.get(0).failCount);
        // costTime is 1250 minus 1000, taken from the fake channel's TimingInfo.
        assertEquals(250, reports.get(0).costTime);
        assertEquals("fail", reports.get(1).status);
        assertEquals(1, reports.get(1).failCount);
        assertEquals(602, reports.get(1).errorCode);
    }
}
