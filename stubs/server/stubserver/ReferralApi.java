/*
 * Part of the stand-in for the app's backend (see StubServer): the referral team. An account joins
 * the team of another by binding that account's invite code, and so becomes a promoter with a
 * team of its own.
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
    }
}
