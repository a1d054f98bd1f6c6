/*
 * Part of the stand-in for the app's backend (see StubServer): coins for watched rewarded ads
 * (per scene: reward, cooldown and daily limit), the daily check-in with its streak, and the four
 * meal-time punches, each open in its window of Beijing time. The day and the hour come from the
 * server's clock (StubServer.clock).
 */
package stubserver;

import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

final class RewardApi {
    /** Ad scenes: {lowest reward, highest reward, cooldown in seconds, daily limit}, and their ledger remark. */
    private static final Map<String, int[]> SCENES = new HashMap<>();
    private static final Map<String, String> SCENE_REMARKS = new HashMap<>();
    /** The ledger type of each scene's coins, one the app's coin-log screens name. */
    private static final Map<String, String> SCENE_TYPES = Map.of("earn", "watch_ad", "turntable", "lottery", "stamina", "ad");

    static {
        scene("earn", "看广告赚金币", 100, 100, 30, 60);
        scene("turntable", "转盘奖励", 50, 500, 30, 50);
        scene("stamina", "补体力奖励", 200, 200, 60, 45);
    }

    /** The punches: type, name, window [from, to) in Beijing hours, reward. */
    private static final Object[][] PUNCHES = {
            {"punch_breakfast", "早餐打卡", 5, 9, 300},
            {"punch_lunch", "午餐打卡", 11, 14, 300},
            {"punch_dinner", "晚餐打卡", 17, 20, 300},
            {"punch_night", "夜宵打卡", 23, 24, 300},
    };

    private final StubServer server;
    private final Store store;
    private final Random random = new Random();
    /** "account:client_trans_id" → the answer already given for that ad (a repeated report gets it again). */
    private final Map<String, Map<String, Object>> granted = new HashMap<>();
    /** "account:scene" → end of the cooldown, epoch ms. */
    private final Map<String, Long> cooldownEnds = new HashMap<>();
    /** "account:scene:day" → ads rewarded that day. */
    private final Map<String, Integer> watched = new HashMap<>();
    /** account → last check-in day and the streak it reached. */
    private final Map<Integer, LocalDate> lastCheckin = new HashMap<>();
    private final Map<Integer, Integer> streaks = new HashMap<>();
    /** "account:type:day" → coins of that punch. */
    private final Map<String, Integer> punched = new HashMap<>();

    private RewardApi(StubServer server) {
        this.server = server;
        this.store = server.store;
    }

    private static void scene(String name, String remark, int low, int high, int cooldown, int limit) {
        SCENES.put(name, new int[]{low, high, cooldown, limit});
        SCENE_REMARKS.put(name, remark);
    }

    static void register(StubServer server) {
        RewardApi api = new RewardApi(server);
        server.route("POST", "/api/ad/reward", false, api::adReward);
        server.route("GET", "/api/ad/daily-status", false, api::dailyStatus);
        server.route("GET", "/api/user/checkin/today", false, api::checkinToday);
        server.route("POST", "/api/user/checkin", false, api::checkin);
        server.route("GET", "/api/punch/list", false, api::punchList);
        server.route("POST", "/api/punch/do", false, api::punch);
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(server.clock.withZone(Store.ZONE));
    }

    private static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    private synchronized Object adReward(StubServer.Request r) {
        Map<String, Object> body = r.json();
        String scene = text(body.get("scene"));
        String transId = text(body.get("client_trans_id"));
        int[] rule = SCENES.get(scene);
        if (rule == null) return StubServer.fail("未知的广告场景: " + scene);
        if (transId.isEmpty()) return StubServer.fail("缺少 client_trans_id");
        Store.Account a = r.account;
        Map<String, Object> done = granted.get(a.id + ":" + transId);
        if (done != null) return StubServer.ok(done);
        long now = now().toInstant().toEpochMilli();
        long end = cooldownEnds.getOrDefault(a.id + ":" + scene, 0L);
        if (end > now) {
            Map<String, Object> refusal = StubServer.fail("冷却中，请稍后再看");
            refusal.put("code", 2);
            refusal.put("data", StubServer.map("cooldown", (int) ((end - now + 999) / 1000), "coins", store.coins(a)));
            return refusal;
        }
        String dayKey = a.id + ":" + scene + ":" + now().toLocalDate();
        int count = watched.getOrDefault(dayKey, 0);
        if (count >= rule[3]) return StubServer.fail("今日该广告次数已达上限");
        int reward = rule[0] + random.nextInt(rule[1] - rule[0] + 1);
        store.add(a, SCENE_TYPES.get(scene), reward, SCENE_REMARKS.get(scene));
        watched.put(dayKey, count + 1);
        cooldownEnds.put(a.id + ":" + scene, now + rule[2] * 1000L);
        Map<String, Object> data = StubServer.map("reward", reward, "coins", store.coins(a),
                "cooldown", rule[2], "watched", count + 1);
        granted.put(a.id + ":" + transId, data);
        return StubServer.ok(data);
    }

    private synchronized Object dailyStatus(StubServer.Request r) {
        String day = now().toLocalDate().toString();
        Map<String, Object> data = StubServer.map();
        for (String scene : new String[]{"earn", "stamina", "turntable"}) {
            data.put(scene, watched.getOrDefault(r.account.id + ":" + scene + ":" + day, 0));
            data.put(scene + "Max", SCENES.get(scene)[3]);
        }
        return StubServer.ok(data);
    }

    /** The streak as it stands today: kept while the last check-in was today or yesterday. */
    private int streak(Store.Account a, LocalDate today) {
        LocalDate last = lastCheckin.get(a.id);
        if (last == null || last.isBefore(today.minusDays(1))) return 0;
        return streaks.get(a.id);
    }

    private synchronized Object checkinToday(StubServer.Request r) {
        LocalDate today = now().toLocalDate();
        return StubServer.ok(StubServer.map("checked", today.equals(lastCheckin.get(r.account.id)),
                "streak", streak(r.account, today)));
    }

    /** One check-in a day; the reward grows with the streak up to the 7th day: 100, 150, ... 400. */
    private synchronized Object checkin(StubServer.Request r) {
        Store.Account a = r.account;
        LocalDate today = now().toLocalDate();
        if (today.equals(lastCheckin.get(a.id))) return StubServer.fail("今日已签到");
        int streak = streak(a, today) + 1;
        int reward = 100 + 50 * (Math.min(streak, 7) - 1);
        lastCheckin.put(a.id, today);
        streaks.put(a.id, streak);
        store.add(a, "checkin", reward, "每日签到（连续" + streak + "天）");
        return StubServer.ok(StubServer.map("checked", true, "reward", reward, "streak", streak, "message", "签到成功"));
    }

    private static boolean open(Object[] punch, int hour) {
        return hour >= (int) punch[2] && hour < (int) punch[3];
    }

    private static String timeRange(Object[] punch) {
        return String.format("%02d:00~%02d:00", (int) punch[2], (int) punch[3] % 24);
    }

    private synchronized Object punchList(StubServer.Request r) {
        ZonedDateTime now = now();
        List<Object> slots = new ArrayList<>();
        for (Object[] p : PUNCHES) {
            Integer coins = punched.get(r.account.id + ":" + p[0] + ":" + now.toLocalDate());
            slots.add(StubServer.map("type", p[0], "name", p[1],
                    "canPunch", coins == null && open(p, now.getHour()),
                    "punched", coins != null,
                    "reward", coins != null ? coins : p[4],
                    "timeRange", timeRange(p)));
        }
        return StubServer.ok(StubServer.map("slots", slots));
    }

    private synchronized Object punch(StubServer.Request r) {
        String type = text(r.json().get("punchType"));
        Object[] punch = null;
        for (Object[] p : PUNCHES) {
            if (p[0].equals(type)) punch = p;
        }
        if (punch == null) return StubServer.fail("未知的打卡类型: " + type);
        ZonedDateTime now = now();
        String key = r.account.id + ":" + type + ":" + now.toLocalDate();
        if (punched.containsKey(key)) return StubServer.fail("今日已打卡");
        if (!open(punch, now.getHour())) return StubServer.fail("当前不在打卡时间（" + timeRange(punch) + "）");
        int reward = (int) punch[4];
        // Booked as a check-in (签到), the app's screens knowing no punch type; the remark names the meal.
        store.add(r.account, "checkin", reward, (String) punch[1]);
        punched.put(key, reward);
        return StubServer.ok(StubServer.map("punched", true, "reward", reward, "message", "打卡成功"));
    }
}
