/*
 * Part of the stand-in for the app's backend (see StubServer): the referral team. An account joins
 * the team of another by binding that account's invite code, and so becomes a promoter with a
 * team of its own. The caller sees each team member's profile, income and withdrawals.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ReferralApi {
    private ReferralApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        server.route("POST", "/api/user/bind-invite", false, r -> {
            Object code = r.json().get("inviteCode");
            String inviteCode = code == null ? "" : String.valueOf(code).trim();
            synchronized (store) {
                Store.Account me = r.account;
                Store.Account owner = store.byInviteCode(inviteCode);
                if (inviteCode.isEmpty()) return StubServer.fail("请输入邀请码");
                if (me.boundCode != null) return StubServer.fail("已绑定过邀请码");
                if (owner == null) return StubServer.fail("邀请码不存在");
                if (owner == me) return StubServer.fail("不能绑定自己的邀请码");
                me.boundCode = owner.inviteCode;
                me.role = "promoter";
            }
            Map<String, Object> answer = StubServer.ok(null);
            answer.put("message", "绑定成功，您已成为推客");
            return answer;
        });
        server.route("GET", "/api/referral/team", false, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Account m : store.team(r.account)) {
                list.add(StubServer.map("id", m.id, "nickName", m.nickName, "phone", m.phone,
                        "coins", store.coins(m), "createdAt", m.createdAt));
            }
            return StubServer.ok(StubServer.map("list", list, "total", list.size()));
        });
        // One member of the caller's team; any other account is refused.
        server.route("GET", "/api/referral/team/{}/profile", false, r -> {
            Store.Account m = member(store, r);
            if (m == null) return StubServer.fail(NOT_MEMBER);
            long earned = 0;
            long today = 0;
            for (Store.Entry e : store.entries(m)) {
                if (e.amount <= 0) continue;
                earned += e.amount;
                if (e.createdAt.startsWith(Store.today())) today += e.amount;
            }
            double withdrawn = 0;
            for (Store.Withdrawal w : store.withdrawals(m)) {
                if (!w.status.equals("rejected")) withdrawn += w.amount;
            }
            // The screen shows every figure here in coins, the withdrawn yuan too.
            return StubServer.ok(StubServer.map("nickName", m.nickName, "phone", m.phone,
                    "coins", store.coins(m), "totalEarned", earned, "todayIncomeCoins", today,
                    "totalWithdrawn", Math.round(withdrawn * Store.COINS_PER_YUAN), "role", m.role,
                    "createdAt", m.createdAt));
        });
        server.route("GET", "/api/referral/team/{}/income", false, r -> {
            Store.Account m = member(store, r);
            if (m == null) return StubServer.fail(NOT_MEMBER);
            int limit = Math.max(1, Math.min(100, r.queryInt("limit", 50)));
            List<Map<String, Object>> list = new ArrayList<>();
            long total = 0;
            for (Store.Entry e : store.entries(m)) {
                if (e.amount <= 0) continue;
                total += e.amount;
                if (list.size() < limit) {
                    list.add(StubServer.map("type", e.type, "amount", e.amount, "remark", e.remark,
                            "created_at", e.createdAt));
                }
            }
            // The screen shows total_coins as yuan.
            return StubServer.ok(StubServer.map("list", list,
                    "total_coins", total / (double) Store.COINS_PER_YUAN));
        });
        server.route("GET", "/api/referral/team/{}/withdraws", false, r -> {
            Store.Account m = member(store, r);
            if (m == null) return StubServer.fail(NOT_MEMBER);
            int limit = Math.max(1, Math.min(100, r.queryInt("limit", 50)));
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Withdrawal w : store.withdrawals(m)) {
                if (list.size() == limit) break;
                list.add(StubServer.map("actual_amount", Math.round((w.amount - w.fee) * 100) / 100.0,
                        "method", w.method, "status", w.status, "created_at", w.createdAt));
            }
            return StubServer.ok(StubServer.map("list", list));
        });
    }

    private static final String NOT_MEMBER = "该用户不是您的团队成员";

    /** The account of the path's member id if it is in the caller's team, else null. */
    private static Store.Account member(Store store, StubServer.Request r) {
        try {
            Store.Account m = store.byId(Integer.parseInt(r.params.get(0)));
            return m != null && store.team(r.account).contains(m) ? m : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
