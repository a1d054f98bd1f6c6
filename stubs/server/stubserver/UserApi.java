/*
 * Part of the stand-in for the app's backend (see StubServer): login (an unknown phone is
 * registered on first login), the user's profile, the nickname and the security questions.
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class UserApi {
    private UserApi() {
    }

    static void register(StubServer server) {
        Store store = server.store;
        /** Each account's security questions and answers, by account id. */
        Map<Integer, List<Map<String, Object>>> security = new HashMap<>();
        server.route("POST", "/api/auth/login", true, r -> {
            String phone = text(r.json().get("phone"));
            String password = text(r.json().get("password"));
            if (phone.isEmpty() || password.isEmpty()) return StubServer.fail("请输入手机号和密码");
            Store.Account a = store.login(phone, password);
            if (a == null) return StubServer.fail("密码错误");
            return StubServer.ok(StubServer.map("token", a.token, "nick_name", a.nickName));
        });
        server.route("GET", "/api/user/profile", false, r -> {
            Store.Account a = r.account;
            return StubServer.ok(StubServer.map("nick_name", a.nickName, "phone", a.phone,
                    "coins", store.coins(a), "role", a.role, "invite_code", a.inviteCode));
        });
        server.route("POST", "/api/user/nickname", false, r -> {
            String name = text(r.json().get("nickName"));
            if (name.isEmpty()) return StubServer.fail("昵称不能为空");
            synchronized (store) {
                r.account.nickName = name;
            }
            return StubServer.ok(StubServer.map("nick_name", name));
        });
        server.route("POST", "/api/user/security-questions", false, r -> {
            Object given = r.json().get("questions");
            List<Map<String, Object>> list = new ArrayList<>();
            if (given instanceof List) {
                for (Object item : (List<?>) given) {
                    if (!(item instanceof Map)) continue;
                    String question = text(((Map<?, ?>) item).get("question"));
                    String answer = text(((Map<?, ?>) item).get("answer"));
                    if (question.isEmpty() || answer.isEmpty()) return StubServer.fail("问题和答案不能为空");
                    list.add(StubServer.map("question", question, "answer", answer));
                }
            }
            if (list.size() != 3) return StubServer.fail("请设置三个安全问题");
            synchronized (security) {
                security.put(r.account.id, list);
            }
            return StubServer.ok(null);
        });
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value).trim();
    }
}
