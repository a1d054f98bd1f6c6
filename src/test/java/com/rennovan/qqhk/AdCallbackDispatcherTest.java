/*
 * Checks that each lorradex dispatcher maps an event id carried in a SparseArray to one method of
 * the listener it wraps, passing the array's positional entries as arguments. Listeners are
 * dynamic proxies that append every call to a shared list, so each test asserts the exact calls in
 * order.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;

import android.util.SparseArray;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.lorradex.ads.callback.AdInteractionDispatcher;
import com.lorradex.ads.callback.ExpressAdDispatcher;
import com.lorradex.ads.callback.ExpressVideoDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The lorradex dispatchers turn a SparseArray event into the listener call it names. */
@RunWith(RobolectricTestRunner.class)
public class AdCallbackDispatcherTest {
    /**
     * Filled by every recorder proxy in call order; JUnit creates a new instance per test, so the
     * list starts empty each time.
     */
    private final List<String> calls = new ArrayList<>();

    /** A listener that writes each call down as "method [args]". */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            // A no-argument method arrives with null args and is recorded as "[]", e.g.
            // "onAdDismiss []".
            calls.add(m.getName() + " " + Arrays.toString(args == null ? new Object[0] : args));
            return null;
        }));
    }

    private static SparseArray<Object> event(int id, Object... args) {
        SparseArray<Object> event = new SparseArray<>();
        // The event id sits under key -99999987 and the arguments under keys 0, 1, 2 and so on, so
        // event(151102, view, 2) holds the id plus keys 0 and 1.
        event.put(-99999987, id);
        for (int i = 0; i < args.length; i++) event.put(i, args[i]);
        return event;
    }

    @Test
    public void interactionDispatcherDeliversRenderFailAndDismiss() {
        AdInteractionDispatcher d = new AdInteractionDispatcher(recorder(TTNativeExpressAd.AdInteractionListener.class));
        d.apply(event(151103, null, "timeout", 7));
        d.apply(event(151105));
        assertEquals(Arrays.asList("onRenderFail [null, timeout, 7]", "onAdDismiss []"), calls);
    }

    @Test
    public void expressAdDispatcherDeliversShowAndIgnoresDismiss() {
        View view = new View(RuntimeEnvironment.getApplication());
        ExpressAdDispatcher d = new ExpressAdDispatcher(recorder(TTNativeExpressAd.ExpressAdInteractionListener.class));
        d.apply(event(151102, view, 2));
        // The assertion below lists only onAdShow, so this id must reach no method of the express
        // listener.
        d.apply(event(151105));
        assertEquals(Arrays.asList("onAdShow [" + view + ", 2]"), calls);
    }

    @Test
    public void videoDispatcherDeliversProgress() {
        ExpressVideoDispatcher d = new ExpressVideoDispatcher(recorder(TTNativeExpressAd.ExpressVideoAdListener.class));
        // Long arguments print without a suffix, giving "onProgressUpdate [1500, 30000]".
        d.apply(event(152106, 1500L, 30000L));
        d.apply(event(152107));
        assertEquals(Arrays.asList("onProgressUpdate [1500, 30000]", "onVideoAdComplete []"), calls);
    }
}
