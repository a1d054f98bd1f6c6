/*
 * Builds a team of an owner and one member on the stub server, gives the member income, an
 * exchange and a withdrawal, then opens MemberDetailActivity for both accounts. The member's
 * screen must show the server's profile and totals, an income list under a summary line and a
 * withdrawal list, with two tab buttons switching which list is visible. The owner's screen ends
 * empty with a failure toast.
 */
package com.rennovan.qqhk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MemberDetailActivityTest {
    @Rule public TestServer api = new TestServer();

    /**
     * The name and coin extras are placeholders, so every value asserted later comes from the
     * server.
     */
    private static MemberDetailActivity open(int memberId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MemberDetailActivity.class)
                .putExtra("memberId", memberId).putExtra("memberName", "成员").putExtra("totalCoins", 0);
        return Robolectric.buildActivity(MemberDetailActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts of a list row: a type or method, an amount, [a status,] then the time. */
    private static String row(LinearLayout list, int index) {
        // Each list item's first child is a row of TextViews, joined with '|' after each, e.g.
        // "支付宝|¥1.00|处理中|".
        ViewGroup line = (ViewGroup) ((ViewGroup) list.getChildAt(index)).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < line.getChildCount(); i++) sb.append(((TextView) line.getChildAt(i)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void showsTeamMemberProfileIncomeAndWithdrawalsByTab() throws Exception {
        // Accounts are numbered in login order: the owner is 1 (invite code QQ100001), the member 2.
        api.loginAs("13800000001");
        String member = api.server.login("13800000002", "secret2");
        api.post(member, "/api/user/bind-invite", "{\"inviteCode\":\"QQ100001\"}");
        // The member's totals follow from here: 30000 ad coins plus the 200 stamina reward make
        // 30200 earned.
        api.server.grant(member, "ad", 30000, "看广告(ecpm=350)");
        api.post(member, "/api/ad/reward", "{\"scene\":\"stamina\",\"client_trans_id\":\"s1\"}");
        // Exchanging 20000 coins leaves 10200, shown as ≈ ¥1.02 at 10000 coins per yuan.
        api.post(member, "/api/user/exchange", "{\"coins\":20000}");
        // The ¥1 withdrawal counts as 10000 coins withdrawn and stays pending.
        api.post(member, "/api/withdraw/request", "{\"amount\":1,\"method\":\"alipay\",\"account\":\"m@example.com\",\"name\":\"李四\"}");

        // The owner is no member of their own team: that screen stays empty.
        MemberDetailActivity self = open(1);
        MemberDetailActivity activity = open(2);
        View root = activity.getWindow().getDecorView();
        LinearLayout income = activity.findViewById(R.id.member_detail_income_list);
        LinearLayout withdraws = activity.findViewById(R.id.member_detail_withdraw_list);
        // The spinner hides and both lists fill after the server answers; the income list holds
        // the summary line plus three rows.
        TestServer.waitFor(() -> activity.findViewById(R.id.member_detail_loading).getVisibility() == View.GONE
                && income.getChildCount() == 4 && withdraws.getChildCount() == 1);

        assertEquals("13800000002", text(root, R.id.member_detail_phone));
        assertEquals("10200金币 ≈ ¥1.02", text(root, R.id.member_detail_coins));
        assertEquals("累计收益: 30200金币", text(root, R.id.member_detail_total_earned));
        assertEquals("今日收益: 30200金币", text(root, R.id.member_detail_today_income));
        assertEquals("已提现: 10000金币", text(root, R.id.member_detail_withdrawn));
        assertEquals("角色: 推客", text(root, R.id.member_detail_role));
        // The summary turns the 30200 earned coins into ¥3.02.
        assertEquals("📊 总收入: ¥3.02", ((TextView) income.getChildAt(0)).getText().toString());
        assertEquals("看广告 · 补体力奖励|+200|", row(income, 1));
        assertEquals("看广告 · 看广告|+30000|", row(income, 3));
        assertEquals("支付宝|¥1.00|处理中|", row(withdraws, 0));

        assertEquals(View.VISIBLE, income.getVisibility());
        // The income tab is selected at start, so withdrawals begin hidden.
        assertEquals(View.GONE, withdraws.getVisibility());
        activity.findViewById(R.id.btn_tab_withdraw).performClick();
        assertEquals(View.GONE, income.getVisibility());
        assertEquals(View.VISIBLE, withdraws.getVisibility());
        activity.findViewById(R.id.btn_tab_income).performClick();
        assertEquals(View.VISIBLE, income.getVisibility());

        // The owner's screen gets no rows and no phone number.
        assertEquals(0, ((LinearLayout) self.findViewById(R.id.member_detail_income_list)).getChildCount());
        assertTrue(text(self.getWindow().getDecorView(), R.id.member_detail_phone).isEmpty());
        // Its refused profile takes the spinner away and says so.
        TestServer.waitFor(() -> self.findViewById(R.id.member_detail_loading).getVisibility() == View.GONE);
        // A generic failure toast, not the server's message, reports the refusal.
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }
}
