/*
 * Part of the stand-in for the app's backend (see StubServer): the home page's articles (a list
 * page and one article's detail) and its app entries. Both are held as data below.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class ContentApi {
    /** id, title, summary, channel, published, content. */
    private static final String[][] ARTICLES = {
        {"1", "新手指南：如何赚取金币", "看视频、玩游戏、每日签到都能得金币。", "新手", "2024-05-01 09:00:00",
            "打开“赚钱”页，观看激励视频即可获得金币；每日签到与小游戏也会发放金币。金币满10000可在钱包兑换为余额。"},
        {"2", "邀请好友，一起赚", "绑定邀请码成为推客，好友收益你也有份。", "", "2024-05-03 10:30:00",
            "在“我的”页面绑定好友的邀请码即可成为推客，之后在“推广”页查看你的团队成员与收益。"},
        {"3", "提现说明", "余额满1元即可申请提现。", "公告", "2024-05-06 15:00:00",
            "在钱包中把金币兑换为余额后，可在提现页申请提现。单笔超过800元的部分按规定代扣个税。"},
    };

    /** name, url: placeholder addresses, not real sites. */
    private static final String[][] APPS = {
        {"每日资讯", "https://news.example/daily"},
        {"小说阅读", "https://books.example/"},
        {"天气", "https://weather.example/today"},
    };

    private ContentApi() {
    }

    static void register(StubServer server) {
        server.route("GET", "/api/articles", true, r -> {
            int page = Math.max(1, r.queryInt("page", 1));
            int size = Math.max(1, r.queryInt("pageSize", 10));
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(ARTICLES.length, page * size); i++) {
                list.add(article(ARTICLES[i], false));
            }
            return StubServer.ok(StubServer.map("list", list, "total", ARTICLES.length));
        });
        server.route("GET", "/api/articles/{}", true, r -> {
            for (String[] a : ARTICLES) {
                if (a[0].equals(r.params.get(0))) return StubServer.ok(article(a, true));
            }
            return StubServer.fail("文章不存在");
        });
        server.route("GET", "/api/ad/resources", true, r -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] app : APPS) list.add(StubServer.map("name", app[0], "url", app[1]));
            return list;
        });
    }

    private static Map<String, Object> article(String[] a, boolean withContent) {
        Map<String, Object> map = StubServer.map("id", Integer.parseInt(a[0]), "title", a[1],
                "summary", a[2], "channel_name", a[3], "created_at", a[4]);
        if (withContent) map.put("content", a[5]);
        return map;
    }
}
