/*
 * Logs in through LoginActivity and follows the saved token into the profile and wallet screens,
 * then checks that an empty field and a wrong password are refused without storing a token. The
 * app and the test share the "qqhk_data" preferences: the token the app writes after login is read
 * back here and handed to the stub server to grant coins.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule public TestServer api = new TestServer();

    /**
     * The app's own preference file, read to see what login stored.
     */
    private final SharedPreferences prefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);

    @Test
    public void loginSavesTheTokenThatProfileAndWalletUse() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000005");
        ((EditText) login.findViewById(R.id.et_password)).setText("pass123");
        login.findViewById(R.id.btn_login).performClick();
        // Login goes through the server, so the test waits for the screen to finish.
        TestServer.waitFor(login::isFinishing);
        Intent back = shadowOf(login).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags());
        String token = prefs.getString("token", "");
        assertFalse(token.isEmpty());
        // Coins are granted to the account behind this token so the wallet below has a known
        // balance.
        api.server.grant(token, "ad", 12345, "看广告");

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, back).setup().get();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_logged_in).getVisibility());
        TextView nickname = profile.findViewById(R.id.tv_nickname);
        // The nickname comes from the server; for this phone it is "用户0005".
        TestServer.waitFor(() -> nickname.getText().toString().equals("用户0005"));
        profile.findViewById(R.id.btn_wallet).performClick();
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        TextView coins = wallet.findViewById(R.id.tv_coins);
        // The wallet must show exactly the 12345 coins granted above.
        TestServer.waitFor(() -> coins.getText().toString().equals("12345"));
    }

    @Test
    public void emptyFieldAndWrongPasswordAreRefused() {
        // Logs the account in on the server with its real password first, so the attempt with
        // "wrong" meets a known account.
        api.server.login("13800000005", "pass123");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        EditText phone = login.findViewById(R.id.et_phone);
        EditText password = login.findViewById(R.id.et_password);
        phone.setText("13800000005");
        login.findViewById(R.id.btn_login).performClick();
        // With the password empty the refusal is local and immediate.
        assertEquals("请输入手机号和密码", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        login.findViewById(R.id.btn_login).performClick();
        TestServer.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // The refused login leaves no token in the preferences.
        assertFalse(prefs.contains("token"));
    }
}
