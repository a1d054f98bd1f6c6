package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bytedance.sdk.openadsdk.TTAdSdk;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void tabExtraSelectsPageAndSdkStarts() {
        Intent intent = new Intent().putExtra("tab", MainActivity.TAB_GAMES);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = c.get();
        assertTrue(TTAdSdk.isSdkReady());
        ViewGroup content = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        assertEquals(1, content.getChildCount());

        c.newIntent(new Intent().putExtra("tab", MainActivity.TAB_EARN));
        assertEquals(2, content.getChildCount());
        assertEquals(View.GONE, content.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, content.getChildAt(1).getVisibility());
    }

    @Test
    public void homeTabShowsArticlesAndPromoterTabOpensMember() throws Exception {
        String member = api.server.login("13800000002", "secret2");
        api.server.grant(member, "ad", 1500, "看视频");
        String owner = api.loginAs("13800000001");
        String code = request("GET", "/api/user/profile", owner, null).getJSONObject("data").getString("invite_code");
        request("POST", "/api/user/bind-invite", member, "{\"inviteCode\":\"" + code + "\"}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout articles = activity.findViewById(R.id.articles_layout);
        TestServer.waitFor(() -> articles.getChildCount() == 3);

        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar.getChildAt(3).performClick();
        LinearLayout members = activity.findViewById(R.id.ll_member_list);
        TestServer.waitFor(() -> members.getChildCount() == 1);
        members.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MemberDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("memberId", 0));
        assertEquals("用户0002", intent.getStringExtra("memberName"));
        assertEquals(1500, intent.getIntExtra("totalCoins", 0));

        bar.getChildAt(4).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Calls the stub server directly, to seed what the screens under test only read. */
    static JSONObject request(String method, String path, String token, String body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(QqhkApplication.apiUrl("http://x" + path)).openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            conn.setDoOutput(true);
            conn.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }
}
