/*
 * Robolectric tests of the history screen in its three modes, chosen by the "mode" extra. Exchange
 * and income modes list ledger rows, newest first, and income mode pages through more than 100
 * rows. Withdraw mode lists withdrawals with their status and opens a paid one's voucher. The data
 * is prepared on the TestServer rule's server through grants, posted requests, a fixed clock and
 * pay(). Each test waits for the number of rows that should appear, or for the empty text.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

@RunWith(RobolectricTestRunner.class)
public class WithdrawHistoryActivityTest {
    @Rule public TestServer api = new TestServer();

    private static WithdrawHistoryActivity open(String mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WithdrawHistoryActivity.class)
                .putExtra("mode", mode);
        // Builds the intent with the "mode" extra, just as the wallet and withdrawal screens start
        // this one.
        return Robolectric.buildActivity(WithdrawHistoryActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void exchangeAndIncomeModesListLedgerRowsOverPages() throws Exception {
        String token = api.loginAs("13800000001");
        api.server.grant(token, "ad", 10000, "看广告");
        // An earn ad, then a lunch punch at Beijing noon, as the server books them.
        api.post(token, "/api/ad/reward", "{\"scene\":\"earn\",\"client_trans_id\":\"e1\"}");
        // 04:00 UTC plus 8 hours is 12:00 in Beijing, the time of the lunch punch.
        api.server.clock = Clock.fixed(Instant.parse("2026-06-01T04:00:00Z"), ZoneOffset.UTC);
        api.post(token, "/api/punch/do", "{\"punchType\":\"punch_lunch\"}");
        api.post(token, "/api/user/exchange", "{\"coins\":10000}");
        WithdrawHistoryActivity activity = open("exchange");
        LinearLayout rows = activity.findViewById(R.id.records_container);
        // Four ledger rows, newest first: the exchange (row 0), the punch (1), the earn ad (2) and
        // the opening grant (3).
        TestServer.waitFor(() -> rows.getChildCount() == 4);
        assertEquals("兑换明细", text(activity.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("金币兑换", text(rows.getChildAt(0), R.id.tv_type));
        assertEquals("-10000", text(rows.getChildAt(0), R.id.tv_amount));
        assertEquals("签到奖励", text(rows.getChildAt(1), R.id.tv_type));
        assertEquals("看广告赚金币", text(rows.getChildAt(2), R.id.tv_type));

        // 101 rows take two pages of 100.
        for (int i = 0; i < 97; i++) api.server.grant(token, "share", 1, "分享");
        WithdrawHistoryActivity income = open("income");
        LinearLayout all = income.findViewById(R.id.records_container);
        TestServer.waitFor(() -> all.getChildCount() == 101);
        assertEquals("收入明细", text(income.getWindow().getDecorView(), R.id.tv_title));
        // The oldest row, the first 10000-coin grant, is at index 100. So the second page's row is
        // added after all 100 rows of the first.
        assertEquals("+10000", text(all.getChildAt(100), R.id.tv_amount));
    }

    @Test
    public void withdrawModeListsWithdrawalsAndOpensPaidVoucher() throws Exception {
        String token = api.loginAs("13800000001");
        api.server.grant(token, "ad", 20_000_000, "看广告");
        api.post(token, "/api/user/exchange", "{\"coins\":20000000}");
        api.post(token, "/api/withdraw/request", "{\"amount\":1000,\"method\":\"alipay\",\"account\":\"a@example.com\","
                + "\"name\":\"张三\",\"identity_card\":\"110101199001011234\"}");
        // A ¥1000 withdrawal with an ID card and a ¥100 withdrawal without one. pay() then marks
        // the ¥1000 one as paid with the given voucher, as the rows below show.
        api.post(token, "/api/withdraw/request", "{\"amount\":100,\"method\":\"alipay\",\"account\":\"a@example.com\","
                + "\"name\":\"张三\"}");
        byte[] voucher = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        api.server.pay(token, "回单.png", voucher);

        WithdrawHistoryActivity activity = open("withdraw");
        LinearLayout rows = activity.findViewById(R.id.records_container);
        TestServer.waitFor(() -> rows.getChildCount() == 2);
        assertEquals("¥100.00", text(rows.getChildAt(0), R.id.tv_amount));
        assertEquals("状态：待审核", text(rows.getChildAt(0), R.id.tv_remark));
        LinearLayout paid = (LinearLayout) rows.getChildAt(1);
        assertEquals("自动提现", text(paid, R.id.tv_type));
        // A tax of 40.00 on ¥1000 matches (1000 − 800) × 0.2.
        assertEquals("状态：已打款（含税40.00元）", text(paid, R.id.tv_remark));

        // The voucher button is the last child of the paid row.
        Button open = (Button) paid.getChildAt(paid.getChildCount() - 1);
        open.performClick();
        String url = shadowOf(activity).getNextStartedActivity().getDataString();
        // Downloading from the started intent's address must return exactly the bytes given to
        // pay().
        assertArrayEquals(voucher, new URL(url).openStream().readAllBytes());
    }

    @Test
    public void emptyLedgerShowsEmptyText() {
        api.loginAs("13800000001");
        WithdrawHistoryActivity activity = open("income");
        // An empty ledger shows the empty text and adds no rows.
        TestServer.waitFor(() -> activity.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.records_container)).getChildCount());
    }
}
