/*
 * Checks that Ads.initialize, start and release act in that order on shared singletons: the app
 * lifecycle state, the session tracker, and the context kept by AppConfig.
 */
package com.lorradex.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lorradex.config.AppConfig;
import com.lorradex.lifecycle.AppLifecycle;
import com.lorradex.session.SessionTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    @Test
    public void initializeStartAndReleaseReachLifecycleContextAndSession() {
        Application app = RuntimeEnvironment.getApplication();
        Ads.initialize();
        // After initialize the lifecycle reports state 1 and the session tracker is running.
        assertEquals(1, AppLifecycle.getInstance().getState());
        assertFalse(SessionTracker.getInstance().isStopped());

        Ads.start(app);
        // start keeps the very Application instance it was given.
        assertSame(app, AppConfig.getContext());

        Ads.release();
        // release stops the session tracker.
        assertTrue(SessionTracker.getInstance().isStopped());
    }
}
