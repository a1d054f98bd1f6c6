/*
 * Robolectric tests of the ads on the start screen. The first test checks that a banner and a feed
 * card show, and that the card's dislike button removes the card. The second works the banner and
 * feed holders directly: an ad replaced by a later load must stop reporting exposures, and an ad
 * that arrives after destroy() must not be kept. Ad loads finish through callbacks posted to the
 * main looper, so idling that looper completes them.
 */
package com.rennovan.qqhk;

import static com.rennovan.qqhk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartAdsTest {

    @Test
    public void startShowsABannerAndAFeedCard() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = start.getWindow().getDecorView();
        // The feed card's views exist only after its ad has loaded, so the test waits for the
        // card's root before checking anything on it.
        waitFor(() -> start.findViewById(R.id.qqhk_feed_root) != null);
        assertTrue(start.findViewById(R.id.qqhk_feed_root).isShown());
        assertEquals("为你推荐", ((TextView) start.findViewById(R.id.qqhk_feed_title)).getText().toString());
        // The banner's box and the card's media box.
        assertEquals(2, Views.count(root, "广告"));

        start.findViewById(R.id.qqhk_feed_dislike).performClick();
        // Dislike removes the card from the hierarchy, leaving one "广告" box: the banner's.
        assertNull(start.findViewById(R.id.qqhk_feed_root));
        assertEquals(1, Views.count(root, "广告"));
    }

    @Test
    public void holdersReleaseAReplacedAdAndKeepNoneAfterDestroy() {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        GroMoreBannerAdHolder banner = new GroMoreBannerAdHolder(start);
        // A one-element array lets the lambda increment the count.
        int[] exposures = {0};
        banner.setOnExposure(() -> exposures[0]++);
        banner.load(AdManager.BANNER_CODE_ID, null);
        // Idling runs the first load's callback, so the first ad is in place before the second
        // load replaces it.
        shadowOf(Looper.getMainLooper()).idle();
        View first = banner.getView();
        banner.load(AdManager.BANNER_CODE_ID, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The replaced ad was released, so showing its view reports nothing.
        ((ViewGroup) start.findViewById(android.R.id.content)).addView(first);
        assertEquals(0, exposures[0]);

        // An ad that arrives after destroy() is not kept.
        GroMoreFeedAdHolder feed = new GroMoreFeedAdHolder(start);
        banner = new GroMoreBannerAdHolder(start);
        feed.load(AdManager.FEED_CODE_ID, null);
        banner.load(AdManager.BANNER_CODE_ID, null);
        // Both holders are destroyed while their load callbacks are still queued, so the ads reach
        // them only after destroy().
        feed.destroy();
        banner.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(feed.getAd());
        assertNull(banner.getView());
    }
}
