/*
 * Robolectric tests of the profile screen, logged out and logged in, against the TestServer rule's
 * server. The logged-out test clicks every entry and checks the class of each started intent and
 * its "tab" extra. The two footer texts must open the same record-filing web address as
 * ACTION_VIEW. The logged-in test grants coins on the server and waits for the balance to show. It
 * then binds an invite code, first an unknown one and then a valid one, and finally logs out.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule public TestServer api = new TestServer();

    @Test
    public void loggedOutShowsLoginAndEveryEntryOpensItsScreen() {
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_not_logged_in).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_logged_in).getVisibility());

        // Each row holds a view id, the activity class the click must start, and the expected
        // "tab" extra. -1 equals getIntExtra's default here, so those rows pass when no tab extra
        // is sent.
        Object[][] entries = {
            {R.id.btn_login, LoginActivity.class, -1}, {R.id.tv_avatar, EditProfileActivity.class, -1},
            {R.id.btn_wallet, WalletActivity.class, -1}, {R.id.btn_earnings, WithdrawActivity.class, -1},
            {R.id.btn_security, SecuritySetupActivity.class, -1}, {R.id.btn_privacy, PrivacyActivity.class, -1},
            {R.id.btn_agreement, UserAgreementActivity.class, -1}, {R.id.btn_game_earn, MainActivity.class, MainActivity.TAB_GAMES},
            {R.id.btn_earn, MainActivity.class, MainActivity.TAB_EARN}, {R.id.btn_promoter, MainActivity.class, MainActivity.TAB_PROMOTER},
        };
        // getNextStartedActivity consumes each intent, so every iteration checks only the intent
        // its own click started.
        for (Object[] e : entries) {
            activity.findViewById((Integer) e[0]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(((Class<?>) e[1]).getName(), intent.getComponent().getClassName());
            assertEquals(e[2], intent.getIntExtra("tab", -1));
        }
        for (int id : new int[] {R.id.tv_company, R.id.tv_icp}) {
            activity.findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("https://beian.miit.gov.cn", intent.getDataString());
        }
    }

    @Test
    public void loggedInShowsProfileBindsInviteCodeAndLogsOut() throws Exception {
        // Creates a second account on the server without storing its token, so the app stays
        // logged in only as the 0002 user.
        api.server.login("13800000001", "secret1");
        String token = api.loginAs("13800000002");
        api.server.grant(token, "ad", 2500, "看视频");

        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        TextView coins = activity.findViewById(R.id.tv_coins);
        TestServer.waitFor(() -> coins.getText().toString().equals("金币余额：2500"));
        // The nickname 用户0002 ends with the last four digits of the logged-in phone, 13800000002.
        assertEquals("用户0002", ((TextView) activity.findViewById(R.id.tv_nickname)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_invite_input).getVisibility());

        EditText input = activity.findViewById(R.id.et_invite_code);
        View bind = activity.findViewById(R.id.btn_bind_invite);
        input.setText("QQ000000");
        bind.performClick();
        // An unknown code is refused with a toast, and the input stays visible for the next try.
        TestServer.waitFor(() -> "邀请码不存在".equals(ShadowToast.getTextOfLatestToast()));

        input.setText("QQ100001");
        bind.performClick();
        TextView role = activity.findViewById(R.id.tv_role);
        // The role row appears only once a bind succeeds. After that the user is 推客, has an invite
        // code of their own, and the input section is hidden.
        TestServer.waitFor(() -> role.getVisibility() == View.VISIBLE);
        assertEquals("身份：推客", role.getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.tv_my_invite_code)).getText().toString().startsWith("邀请码：QQ"));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_invite_input).getVisibility());

        // Logout finishes this screen, starts a fresh profile screen and removes the stored token.
        activity.findViewById(R.id.btn_logout).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).contains("token"));
    }
}
