/*
 * Starts MainActivity on its default home page, waits for the article and app lists to fill from
 * the stub server, and checks that tapping an entry starts the right screen with the right extras.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void articlesAndAppEntriesLoadAndOpenTheirScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout articles = activity.findViewById(R.id.articles_layout);
        LinearLayout apps = activity.findViewById(R.id.apps_layout);
        // Both lists fill from the server after setup; three entries each match the stub's data.
        TestServer.waitFor(() -> articles.getChildCount() == 3 && apps.getChildCount() == 3);

        // The second card; its id 2 and title must reach ArticleDetailActivity.
        View card = articles.getChildAt(1);
        assertEquals("邀请好友，一起赚", text(card, R.id.tv_article_title));
        assertEquals("推荐  2024-05-03", text(card, R.id.tv_article_meta));
        card.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("article_id", 0));
        assertEquals("邀请好友，一起赚", intent.getStringExtra("article_title"));

        assertEquals("每日资讯", text(apps.getChildAt(0), R.id.tv_app_name));
        // An app entry opens its URL in WebContainerActivity, with its name as the title.
        apps.getChildAt(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebContainerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://news.example/daily", intent.getStringExtra("url"));
        assertEquals("每日资讯", intent.getStringExtra("title"));
    }

    /**
     * Reads a TextView by id within a card or row.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
