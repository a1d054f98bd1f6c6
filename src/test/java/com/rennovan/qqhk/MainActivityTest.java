/*
 * Checks MainActivity's tab handling: the "tab" extra picks the first page, a later intent adds
 * and shows another page, bottom bar entries open the promoter list and the profile screen, and
 * the games page starts a game. Views are reached by position, so these tests also fix the
 * layout's child order.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.rennovan.qqhk.games.SnakeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void tabExtraSelectsPageAndSdkStarts() {
        Intent intent = new Intent().putExtra("tab", MainActivity.TAB_GAMES);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = c.get();
        // Setting up the activity also starts the ad SDK.
        assertTrue(TTAdSdk.isSdkReady());
        // The content root's first child holds the tab bar at index 0 and the page container at
        // index 1.
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // Only the requested page exists; no other page has been built yet.
        assertEquals(1, content.getChildCount());

        c.newIntent(new Intent().putExtra("tab", MainActivity.TAB_EARN));
        // The new tab's page is added beside the first, which is hidden rather than removed.
        assertEquals(2, content.getChildCount());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
    }

    @Test
    public void homeTabShowsArticlesAndPromoterTabOpensMember() throws Exception {
        // The member logs in before the owner, so the member is account 1 and the owner, account
        // 2, has invite code QQ100002.
        String member = api.server.login("13800000002", "secret2");
        api.server.grant(member, "ad", 1500, "看视频");
        api.loginAs("13800000001");
        // Binding that code puts the member into the owner's team.
        api.post(member, "/api/user/bind-invite", "{\"inviteCode\":\"QQ100002\"}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout articles = activity.findViewById(R.id.articles_layout);
        TestServer.waitFor(() -> articles.getChildCount() == 3);

        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // Index 3 of the bar is the promoter tab.
        bar.getChildAt(3).performClick();
        LinearLayout members = activity.findViewById(R.id.ll_member_list);
        TestServer.waitFor(() -> members.getChildCount() == 1);
        members.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("memberId", 0));
        assertEquals("用户0002", intent.getStringExtra("memberName"));
        // The row passes the member's id, name and the 1500 coins granted above.
        assertEquals(1500, intent.getIntExtra("totalCoins", 0));

        // Index 4 starts ProfileActivity instead of switching pages.
        bar.getChildAt(4).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }


    @Test
    public void gamesTabStartsAGame() {
        Intent intent = new Intent().putExtra("tab", MainActivity.TAB_GAMES);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        // The games page's first child holds one button per game.
        ViewGroup list = (ViewGroup) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            Button game = (Button) list.getChildAt(i);
            // Only the button labelled "贪吃蛇" is clicked.
            if (game.getText().toString().equals("贪吃蛇")) game.performClick();
        }
        assertEquals(SnakeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
