/*
 * Runs the AdMock and UGen debug pages inside a Robolectric activity against a local HTTP server
 * that answers canned JSON for settings, details and templates. Attaching a page loads its group
 * list, then the chosen group's details, then, for UGen, the picked template; waitFor pumps the
 * main looper until the page shows the expected state. The tests cover group and detail filtering,
 * the loading, failure and empty messages, keeping the picked item across detach and attach, draw
 * order, button enabling, cleanup on detach, and template checks against an MD5.
 */
package com.lorradex.vu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.lorradex.settings.DebugSettings;
import com.lorradex.xn.NativeExpressView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DebugPagesTest {
    /**
     * Holds the response body for each path plus query; it is concurrent because server threads
     * read it while tests write it.
     */
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /**
     * When set, each details request blocks until the latch opens, which holds the page in its
     * loading state.
     */
    private volatile CountDownLatch detailsGate;
    private HttpServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The debug server: each path (with query) answers its route's body, anything else 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a request held by the gate does not
        // block the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            // A missing query reads back as the text null, so a bare path becomes path?null until
            // that suffix is stripped below.
            String path = exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery();
            try {
                if (detailsGate != null && path.startsWith("/debug/details")) {
                    detailsGate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String body = routes.get(path.replace("?null", ""));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 sends no body for the 404, while a 200 declares the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, and the pages are pointed at that port
        // here.
        DebugSettings.setServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Pumps the main looper, checks the condition and sleeps 5 ms between tries, failing after
        // 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    private void attach(BaseDebugSettingPage page) {
        // Setting the page as content attaches it to the window, which starts its loading.
        activity.setContentView(page);
    }

    private static void detach(BaseDebugSettingPage page) {
        ((ViewGroup) page.getParent()).removeView(page);
    }

    private static String message(BaseDebugSettingPage page) {
        return page.messageView.getText().toString();
    }

    private static boolean selected(BaseDebugSettingPage page, String key) {
        return page.selectedItem != null && page.selectedItem.getKey().equals(key);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest positive, and %032x pads to 32 lowercase hex digits so leading
        // zero bytes survive.
        return String.format("%032x", new BigInteger(1, digest));
    }

    @Test
    public void listsFilteredGroupsAndLoadsThePickedGroupsDetails() throws Exception {
        routes.put("/debug/settings", "{\"groups\":[\"mock_feed\",\"ugen_banner\",\"mock_splash\"],\"filter_key\":\"mock\"}");
        routes.put("/debug/details?group=mock_feed", "[{\"name\":\"mock_feed\",\"key\":\"live_video\"},"
                + "{\"name\":\"mock_feed\",\"key\":\"mock_video\"},{\"name\":\"other\",\"key\":\"mock_x\"}]");
        routes.put("/debug/details?group=mock_splash", "[{\"name\":\"mock_splash\",\"key\":\"mock_image\"}]");
        AdMockPage page = new AdMockPage(activity);
        attach(page);
        waitFor(() -> selected(page, "mock_video"));
        // The filter key keeps only the two mock groups, in server order.
        assertEquals(2, page.groupSpinner.getAdapter().getCount());
        assertEquals("mock_splash", page.groupSpinner.getAdapter().getItem(1));
        // Of three details only mock_video is listed: the one named other and the one keyed
        // live_video are dropped.
        assertEquals(1, page.detailSpinner.getAdapter().getCount());
        assertEquals("请选择详情后操作", message(page));

        // Picking the second group fetches its details and selects the first one.
        page.groupSpinner.setSelection(1);
        waitFor(() -> selected(page, "mock_image"));
        assertEquals("mock_splash", page.currentGroupKey);
    }

    @Test
    public void showsLoadingFailedAndEmptyMessages() throws Exception {
        routes.put("/debug/settings", "{\"groups\":[\"broken\",\"empty\"]}");
        routes.put("/debug/details?group=empty", "[]");
        detailsGate = new CountDownLatch(1);
        UGenTestToolsPage page = new UGenTestToolsPage(activity);
        attach(page);
        // The gate holds back the details reply, so the loading message stays until the latch
        // opens.
        waitFor(() -> "正在加载详情…".equals(message(page)));
        detailsGate.countDown();
        // The first group, broken, has no route, so its details request gets a 404 and the page
        // shows the failure message.
        waitFor(() -> "详情加载失败，请返回后重试".equals(message(page)));

        page.groupSpinner.setSelection(1);
        // An empty details list shows the empty message and disables the detail spinner.
        waitFor(() -> "该组没有可用详情".equals(message(page)));
        assertFalse(page.detailSpinner.isEnabled());

        routes.put("/debug/settings", "{\"groups\":[],\"empty_message\":\"没有可调试的组\"}");
        // Detaching and reattaching reloads the settings, which now list no groups and supply
        // their own empty message.
        detach(page);
        attach(page);
        waitFor(() -> "没有可调试的组".equals(message(page)));
        assertFalse(page.groupSpinner.isEnabled());
    }

    @Test
    public void keepsThePickedItemAcrossDetachAndAttach() throws Exception {
        routes.put("/debug/settings", "{\"groups\":[\"a\",\"b\"]}");
        routes.put("/debug/details?group=a", "[{\"name\":\"a\",\"key\":\"a1\"}]");
        routes.put("/debug/details?group=b", "[{\"name\":\"b\",\"key\":\"b1\"},{\"name\":\"b\",\"key\":\"b2\"}]");
        UGenTestToolsPage page = new UGenTestToolsPage(activity);
        attach(page);
        waitFor(() -> selected(page, "a1"));
        page.groupSpinner.setSelection(1);
        waitFor(() -> selected(page, "b1"));
        page.detailSpinner.setSelection(1);
        waitFor(() -> selected(page, "b2"));

        Object before = page.selectedItem;
        detach(page);
        attach(page);
        // The reattach loads a new item object, yet it restores the same group and detail
        // positions.
        waitFor(() -> page.selectedItem != before && selected(page, "b2"));
        assertEquals(1, page.groupSpinner.getSelectedItemPosition());
        assertEquals(1, page.detailSpinner.getSelectedItemPosition());

        // Refreshes that land while the page is away keep the choice for the reattach.
        detach(page);
        // Two refreshes while detached, then a longer group list, still end on b2 after the
        // reattach.
        page.refresh();
        page.refresh();
        routes.put("/debug/settings", "{\"groups\":[\"a\",\"b\",\"c\"]}");
        attach(page);
        waitFor(() -> page.groupSpinner.getAdapter().getCount() == 3 && page.selectedItem != null);
        assertTrue(selected(page, "b2"));
    }

    @Test
    public void pageBackgroundIsDrawnBehindTheContent() {
        List<String> order = new ArrayList<>();
        AdMockPage page = new AdMockPage(activity);
        // Replacing the background with a recorder shows when the page draws it relative to its
        // children.
        page.background = new GradientDrawable() {
            @Override
            public void draw(Canvas canvas) {
                order.add("background");
            }
        };
        page.addView(new View(activity) {
            @Override
            protected void onDraw(Canvas canvas) {
                order.add("content");
            }
        }, 100, 100);
        // Measuring and laying out with exact specs lets the full draw pass run without a window.
        page.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(2000, MeasureSpec.EXACTLY));
        page.layout(0, 0, 400, 2000);
        page.draw(new Canvas(Bitmap.createBitmap(400, 2000, Bitmap.Config.ARGB_8888)));
        assertEquals(List.of("background", "content"), order);
    }

    @Test
    public void adMockButtonsAreEnabledOnlyWhileADetailIsPicked() throws Exception {
        routes.put("/debug/settings", "{\"groups\":[\"mock_feed\",\"mock_none\"]}");
        routes.put("/debug/details?group=mock_feed", "[{\"name\":\"mock_feed\",\"key\":\"mock_video\"}]");
        routes.put("/debug/details?group=mock_none", "[]");
        AdMockPage page = new AdMockPage(activity);
        Button[] buttons = {page.loadButton, page.shareButton, page.clearButton, page.retryButton};
        // The buttons start disabled, before any data has arrived.
        for (Button button : buttons) {
            assertFalse(button.isEnabled());
        }
        attach(page);
        waitFor(() -> selected(page, "mock_video"));
        for (Button button : buttons) {
            assertTrue(button.isEnabled());
        }
        // Moving to a group with no details turns all four buttons off again.
        page.groupSpinner.setSelection(1);
        waitFor(() -> "该组没有可用详情".equals(message(page)));
        for (Button button : buttons) {
            assertFalse(button.isEnabled());
        }
    }

    @Test
    public void adMockReleasesItsPreviewAndRemovesItsAdViewOnDetach() throws Exception {
        AdMockPage page = new AdMockPage(activity);
        attach(page);
        int[] released = {0};
        // A counting preview and an ad view placed in the content container show what detach tears
        // down.
        page.preview = () -> released[0]++;
        FrameLayout adView = new FrameLayout(activity);
        page.contentContainer.addView(adView);
        page.adView = adView;

        detach(page);
        // Detach calls the preview once and clears the field, and it removes the ad view from its
        // parent before clearing that field too.
        assertEquals(1, released[0]);
        assertNull(page.preview);
        assertNull(adView.getParent());
        assertNull(page.adView);
    }

    @Test
    public void ugenFetchesThePickedTemplateAndShowsBothPreviews() throws Exception {
        String data = "{\"body\":{\"type\":\"View\",\"children\":[{\"type\":\"Text\",\"text\":\"新Bar\"}]}}";
        routes.put("/debug/settings", "{\"groups\":[\"ugen\"]}");
        // The detail carries the template id and the MD5 of the template data the server will
        // return, so the fetched template matches.
        routes.put("/debug/details?group=ugen", "[{\"name\":\"ugen\",\"key\":\"t1\",\"template_id\":\"7\",\"template_md5\":\"" + md5(data) + "\"}]");
        // quote embeds the template JSON as a string value.
        routes.put("/debug/template?id=7", "{\"name\":\"ugen\",\"key\":\"t1\",\"template_data\":" + org.json.JSONObject.quote(data) + "}");
        UGenTestToolsPage page = new UGenTestToolsPage(activity);
        page.resumed = true;
        attach(page);
        // Success shows the updated message and puts one NativeExpressView in each container,
        // visible and holding one rendered child.
        waitFor(() -> "预览已更新".equals(message(page)) && page.secondaryContainer.getChildCount() == 1);
        for (FrameLayout container : new FrameLayout[] {page.primaryContainer, page.secondaryContainer}) {
            NativeExpressView preview = (NativeExpressView) container.getChildAt(0);
            assertEquals(android.view.View.VISIBLE, preview.getVisibility());
            assertEquals(1, preview.getChildCount());
        }
        assertTrue(page.actionButton.isEnabled());
    }

    @Test
    public void ugenReportsAStaleOrFailedTemplate() throws Exception {
        routes.put("/debug/settings", "{\"groups\":[\"ugen\"]}");
        // The detail keyed changed lists the MD5 of {} while its template holds another body, and
        // the one keyed gone points at id 9, which has no route.
        routes.put("/debug/details?group=ugen", "[{\"name\":\"ugen\",\"key\":\"changed\",\"template_id\":\"8\",\"template_md5\":\"" + md5("{}") + "\"},"
                + "{\"name\":\"ugen\",\"key\":\"gone\",\"template_id\":\"9\",\"template_md5\":\"x\"}]");
        routes.put("/debug/template?id=8", "{\"name\":\"ugen\",\"key\":\"changed\",\"template_data\":\"{\\\"body\\\":{}}\"}");
        UGenTestToolsPage page = new UGenTestToolsPage(activity);
        page.resumed = true;
        attach(page);
        // A digest mismatch shows the stale message, clears the picked item and adds no preview.
        waitFor(() -> "模板已失效，请返回后重新选择".equals(message(page)));
        assertNull(page.selectedItem);
        assertEquals(0, page.primaryContainer.getChildCount());

        page.detailSpinner.setSelection(1);
        // The 404 for id 9 shows the fetch failure message and also clears the picked item.
        waitFor(() -> "模板获取失败，请返回后重试".equals(message(page)));
        assertNull(page.selectedItem);
    }
}
