/*
 * Opens the article detail and web container screens directly with the extras the home page sends,
 * then checks what they show against the stub server's data and the shadowed WebView. The article
 * test polls until the server's text lands. The web container assertions run right after setup,
 * because the shadow has already recorded the load, the reload and the started browser intent.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** ArticleDetail and WebContainer, the screens the Home fragment opens. */
@RunWith(RobolectricTestRunner.class)
public class ContentScreensTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void articleDetailShowsTheArticleAndTheServerMessageForAnUnknownOne() {
        Intent intent = new Intent().putExtra("article_id", 3).putExtra("article_title", "提现说明");
        ArticleDetailActivity activity = Robolectric.buildActivity(ArticleDetailActivity.class, intent).setup().get();
        TextView content = activity.findViewById(R.id.tv_content);
        // The body arrives from the server after setup, so only its start is compared once it
        // shows.
        TestServer.waitFor(() -> content.getText().toString().startsWith("在钱包中把金币兑换为余额后"));
        assertEquals("提现说明", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // The meta line joins a category and a date with two spaces.
        assertEquals("公告  2024-05-06", ((TextView) activity.findViewById(R.id.tv_meta)).getText().toString());

        // Article 99 is unknown to the server; the toast carries the server's message.
        Robolectric.buildActivity(ArticleDetailActivity.class, new Intent().putExtra("article_id", 99)).setup();
        TestServer.waitFor(() -> "文章不存在".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webContainerLoadsReloadsOpensBrowserAndShowsErrorForEmptyUrl() {
        String url = "https://news.example/daily";
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "每日资讯");
        WebContainerActivity activity = Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview_container);
        // The shadow records the last URL handed to the WebView; no page is fetched.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("每日资讯", activity.getTitle().toString());
        activity.findViewById(R.id.btn_reload).performClick();
        // The shadow counts reload calls, so one click gives exactly 1.
        assertEquals(1, shadowOf(web).getReloadInvocations());
        activity.findViewById(R.id.btn_open_browser).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser button passes the same URL in an ACTION_VIEW intent.
        assertEquals(url, browser.getDataString());

        // With an empty URL the screen shows its error text and hides the WebView.
        intent = new Intent().putExtra("url", "").putExtra("title", "空");
        activity = Robolectric.buildActivity(WebContainerActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_error_msg).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview_container).getVisibility());
    }
}
