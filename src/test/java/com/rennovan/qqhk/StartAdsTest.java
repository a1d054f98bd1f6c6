package com.rennovan.qqhk;

import static com.rennovan.qqhk.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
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
        waitFor(() -> start.findViewById(R.id.qqhk_feed_root) != null);
        assertTrue(start.findViewById(R.id.qqhk_feed_root).isShown());
        assertEquals("为你推荐", ((TextView) start.findViewById(R.id.qqhk_feed_title)).getText().toString());
        // The banner's box and the card's media box.
        assertEquals(2, Views.count(root, "广告"));

        start.findViewById(R.id.qqhk_feed_dislike).performClick();
        assertNull(start.findViewById(R.id.qqhk_feed_root));
        assertEquals(1, Views.count(root, "广告"));
    }
}
