/*
 * Robolectric tests of the wallet screen against the TestServer rule's server. The tests cover
 * loaded figures, exchanging coins into a yuan balance, refusals below 10000 coins and beyond the
 * server's balance, and the share and detail links. openWith logs in, grants coins, then opens the
 * screen through an ActivityController. It keeps the controller and the token in fields, so tests
 * must call it first and can pause or resume the screen later. Before returning it waits until
 * both opening loads have answered.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {
    @Rule public TestServer api = new TestServer();

    private static String text(WalletActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String token;
    private ActivityController<WalletActivity> screen;

    private WalletActivity openWith(long coins) {
        token = api.loginAs("13800000001");
        api.server.grant(token, "ad", coins, "看广告");
        screen = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity activity = screen.get();
        // Waits until the shown coin count equals the amount granted.
        TestServer.waitFor(() -> text(activity, R.id.tv_coins).equals(String.valueOf(coins)));
        // The screen loads twice as it opens (onCreate and onResume): let both answer.
        TestServer.settle();
        return activity;
    }

    @Test
    public void figuresLoadAndExchangeMovesCoinsToBalance() {
        WalletActivity activity = openWith(25000);
        // The grant is the only income, so today's, this month's and the total figures all equal
        // it.
        assertEquals("25000 金币", text(activity, R.id.tv_today_income));
        assertEquals("25000 金币", text(activity, R.id.tv_month_income));
        assertEquals("25000 金币", text(activity, R.id.tv_total_earned));
        assertEquals("¥0.00", text(activity, R.id.tv_balance));

        activity.findViewById(R.id.btn_exchange).performClick();
        // 25000 coins exchange to ¥2.50, a rate of 10000 coins per yuan (25000 / 10000 = 2.50),
        // and the coin count drops to 0.
        TestServer.waitFor(() -> text(activity, R.id.tv_balance).equals("¥2.50"));
        assertEquals("0", text(activity, R.id.tv_coins));
        assertEquals("兑换成功，25000金币 → ¥2.50", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exchangeRefusedBelowMinimumAndBeyondServerBalance() {
        WalletActivity activity = openWith(9999);
        activity.findViewById(R.id.btn_exchange).performClick();
        // Asserted with no wait: 9999 coins is refused on the screen without any server answer.
        assertEquals("金币不足10000，无法兑换", ShadowToast.getTextOfLatestToast());

        // The screen still shows 19999 coins while the server's balance has dropped to 4999.
        api.server.grant(token, "ad", 10000, "看广告");
        // Pausing and resuming reruns the resume load, which shows 9999 + 10000 = 19999.
        screen.pause().resume();
        TestServer.waitFor(() -> text(activity, R.id.tv_coins).equals("19999"));
        // Settling first means no late reply can overwrite the screen after the server-side
        // deduction.
        TestServer.settle();
        api.server.grant(token, "system", -15000, "扣除");
        // The screen's 19999 passes the local minimum, so the request goes out and the server
        // refuses it. The balance stays ¥0.00.
        activity.findViewById(R.id.btn_exchange).performClick();
        TestServer.waitFor(() -> "金币余额不足".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("¥0.00", text(activity, R.id.tv_balance));
    }

    @Test
    public void shareAndDetailLinksStartTheirScreens() {
        WalletActivity activity = openWith(0);
        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share button starts a chooser, and the send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(api.server.base() + "/download"));

        // Parallel arrays: the i-th link must open the history screen with the i-th mode.
        int[] links = {R.id.tv_income_detail, R.id.tv_exchange_detail, R.id.tv_withdraw_detail};
        String[] modes = {"income", "exchange", "withdraw"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(WithdrawHistoryActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(modes[i], started.getStringExtra("mode"));
        }
        activity.findViewById(R.id.btn_withdraw).performClick();
        assertEquals(WithdrawActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
