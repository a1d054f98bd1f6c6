package com.rennovan.qqhk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Rewarded ads for every scene (earn, turntable, checkin, punch, stamina) over RewardAdHolder,
 * and the reward reports to the server. Each scene keeps its own holder: preloadAdForScene loads
 * one ahead, showReward*Ad shows it (loading first when none is ready) and calls exactly one of
 * onReward (the video was watched to its reward) and onFail (no ad, or closed without a reward;
 * always on the main thread). watchAdCompleted reports the watched ad; until the server has
 * answered, the report is kept in the preferences (the scene is "reward confirming"), so a report
 * cut off by a lost connection or a killed process is sent again on notifyAppResumed. The server's
 * cooldown of each scene is kept as an end time in the preferences.
 */
public class AdManager {
    private static final String TAG = "AdManager";

    /** Ad slot code ids: one reward video slot serves every scene. */
    static final String REWARD_CODE_ID = "YOUR_REWARD_CODE_ID";
    static final String BANNER_CODE_ID = "YOUR_BANNER_CODE_ID";
    static final String FEED_CODE_ID = "YOUR_FEED_CODE_ID";

    private static final String PREFS = "qqhk_data";
    /** Prefix of a pending report's key (+ client_trans_id); the value is the report's JSON. */
    private static final String PENDING = "ad_pending_";
    /** Prefix of a scene's cooldown end (+ scene), epoch milliseconds. */
    private static final String COOLDOWN_END = "ad_cd_end_";
    /** The labels a screen shows on a button while its ad task runs. */
    private static final String[] AD_TASK_LABELS = {"加载广告...", "加载广告中...", "看广告签到..."};
    private static final String REWARD_URL = "https://api.rewards.example/api/ad/reward";
    private static final String DAILY_STATUS_URL = "https://api.rewards.example/api/ad/daily-status";

    public interface AdWatchListener {
        /** The server granted reward coins; coins is the new balance, cooldownSec the scene's cooldown. */
        void onSuccess(int reward, int coins, int cooldownSec);

        /** The scene is still cooling down: nothing granted. */
        void onCooldown(int cooldownSec, int coins);

        void onError(String msg);
    }

    public interface DailyStatusListener {
        void onStatus(int earnDone, int staminaDone, int turntableDone, int earnMax, int staminaMax, int turntableMax);

        void onError(String msg);
    }

    /** One scene's ad: its holder, the client_trans_id of the ad loaded into it, a show waiting for the load. */
    private static final class Scene {
        RewardAdHolder holder;
        String transId;
        boolean loading;
        boolean inFlight;
        ShowRequest waiting;
    }

    private static final class ShowRequest {
        final Activity activity;
        final Runnable onReward;
        final Runnable onFail;

        ShowRequest(Activity activity, Runnable onReward, Runnable onFail) {
            this.activity = activity;
            this.onReward = onReward;
            this.onFail = onFail;
        }
    }

    /** The listener of a report sent again in the background: nobody waits for it. */
    private static final AdWatchListener SILENT = new AdWatchListener() {
        @Override
        public void onSuccess(int reward, int coins, int cooldownSec) {
        }

        @Override
        public void onCooldown(int cooldownSec, int coins) {
        }

        @Override
        public void onError(String msg) {
        }
    };

    private static AdManager instance;

    private final Context app;
    private final SharedPreferences prefs;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Scene> scenes = new HashMap<>();
    /** client_trans_ids whose report is on its way, so a retry never runs beside it. */
    private final Set<String> reporting = Collections.synchronizedSet(new HashSet<>());

    private volatile int lastEcpm;
    private volatile String lastRsInfo;
    private volatile String lastClientTransId;

    private AdManager(Context app) {
        this.app = app;
        this.prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The one instance of the application the context belongs to. */
    public static synchronized AdManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (instance == null || instance.app != app) instance = new AdManager(app);
        return instance;
    }

    // ===== Showing =====

    public void preloadAdForScene(String scene, Activity activity) {
        Scene s = scene(scene, activity);
        if (s.loading || s.inFlight || s.holder.canShow()) return;
        load(scene, s);
    }

    public void showRewardEarnAd(Activity activity, Runnable onReward, Runnable onFail) {
        show("earn", activity, onReward, onFail);
    }

    public void showRewardTurntableAd(Activity activity, Runnable onReward, Runnable onFail) {
        show("turntable", activity, onReward, onFail);
    }

    public void showRewardCheckinAd(Activity activity, Runnable onReward, Runnable onFail) {
        show("checkin", activity, onReward, onFail);
    }

    public void showRewardPunchAd(Activity activity, Runnable onReward, Runnable onFail) {
        show("punch", activity, onReward, onFail);
    }

    public void showRewardStaminaAd(Activity activity, Runnable onReward, Runnable onFail) {
        show("stamina", activity, onReward, onFail);
    }

    /** True from a show request until its ad has failed or closed. */
    public boolean isAdInFlight(String scene) {
        Scene s = scenes.get(scene);
        return s != null && s.inFlight;
    }

    /** True while the scene's ad task runs and the label is one a running ad task shows. */
    public boolean shouldPreserveAdTask(String scene, String currentButtonLabel) {
        if (!isAdInFlight(scene)) return false;
        for (String label : AD_TASK_LABELS) {
            if (label.equals(currentButtonLabel)) return true;
        }
        return false;
    }

    /** There is no interstitial slot (the SDK offers reward, banner and feed ads here), so none shows. */
    public void maybeShowInterstitialAfterReward(Activity activity) {
    }

    public int getLastEcpm() {
        return lastEcpm;
    }

    public String getLastRsInfo() {
        return lastRsInfo;
    }

    public String getLastClientTransId() {
        return lastClientTransId;
    }

    private Scene scene(String scene, Activity activity) {
        Scene s = scenes.get(scene);
        if (s == null) {
            s = new Scene();
            scenes.put(scene, s);
        }
        if (s.holder == null) s.holder = new RewardAdHolder(activity);
        else s.holder.updateActivity(activity);
        return s;
    }

    private void show(String scene, Activity activity, Runnable onReward, Runnable onFail) {
        ShowRequest request = new ShowRequest(activity, onReward, onFail);
        Scene s = scene(scene, activity);
        if (s.inFlight) {
            Log.w(TAG, scene + ": 广告进行中，忽略重复请求");
            onMain(onFail);
            return;
        }
        s.inFlight = true;
        if (!s.loading && s.holder.canShow()) {
            present(scene, s, request);
            return;
        }
        s.waiting = request;
        if (!s.loading) load(scene, s);
    }

    /** Loads a reward video into the scene's holder once the SDK is ready; a waiting show follows it. */
    private void load(String scene, Scene s) {
        s.loading = true;
        String transId = UUID.randomUUID().toString().replace("-", "");
        String extra = "{\"client_trans_id\":\"" + transId + "\",\"scene\":\"" + scene + "\"}";
        RewardAdHolder.LoadListener listener = new RewardAdHolder.LoadListener() {
            @Override
            public void onLoadSuccess(RewardAdHolder holder) {
                onMain(() -> {
                    s.loading = false;
                    s.transId = transId;
                    ShowRequest waiting = s.waiting;
                    s.waiting = null;
                    if (waiting != null) present(scene, s, waiting);
                });
            }

            @Override
            public void onError(int code, String msg) {
                Log.w(TAG, scene + ": 激励视频加载失败 " + code + " " + msg);
                onMain(() -> {
                    s.loading = false;
                    ShowRequest waiting = s.waiting;
                    s.waiting = null;
                    if (waiting != null) {
                        s.inFlight = false;
                        waiting.onFail.run();
                    }
                });
            }
        };
        QqhkApplication.runWhenGroMoreReady(() -> onMain(() ->
                s.holder.load(REWARD_CODE_ID, prefs.getString("device_id", ""), extra, listener)),
                QqhkApplication.GRO_MORE_READY_WAIT_MS);
    }

    private void present(String scene, Scene s, ShowRequest request) {
        RewardAdHolder holder = s.holder;
        String transId = s.transId;
        AtomicBoolean settled = new AtomicBoolean();
        Runnable reward = () -> {
            if (!settled.compareAndSet(false, true)) return;
            lastEcpm = holder.getEcpm();
            lastRsInfo = holder.getRsInfo();
            lastClientTransId = transId;
            if (request.onReward != null) request.onReward.run();
        };
        Runnable fail = () -> {
            if (!settled.compareAndSet(false, true)) return;
            s.inFlight = false;
            onMain(request.onFail);
        };
        Runnable close = () -> {
            s.inFlight = false;
            // Closing before the reward is a failure; after it, this does nothing.
            fail.run();
            // Posted, so the holder has cleared the shown ad before the next one loads.
            main.post(() -> preloadAdForScene(scene, request.activity));
        };
        holder.show(reward, fail, close);
    }

    private void onMain(Runnable r) {
        if (r == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else main.post(r);
    }

    // ===== Reports =====

    /**
     * Reports the ad just rewarded (its ecpm, rs_info and client_trans_id) for the scene. The
     * report stays pending in the preferences until the server answers; a lost connection leaves
     * it pending (isRewardConfirming) and gives onError.
     */
    public void watchAdCompleted(String scene, AdWatchListener listener) {
        String transId = lastClientTransId != null ? lastClientTransId : UUID.randomUUID().toString().replace("-", "");
        JSONObject report = new JSONObject();
        try {
            report.put("scene", scene);
            report.put("ecpm", lastEcpm);
            report.put("rs_info", lastRsInfo != null ? lastRsInfo : "");
            report.put("client_trans_id", transId);
        } catch (Exception ignored) {
        }
        prefs.edit().putString(PENDING + transId, report.toString()).commit();
        report(report, listener);
    }

    /** True while a watched ad's report for the scene waits for the server's answer. */
    public boolean isRewardConfirming(String scene) {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getKey().startsWith(PENDING) && scene.equals(sceneOf(String.valueOf(e.getValue())))) return true;
        }
        return false;
    }

    /** Back in the foreground: sends the reports still pending again. */
    public void notifyAppResumed() {
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (!e.getKey().startsWith(PENDING)) continue;
            try {
                report(new JSONObject(String.valueOf(e.getValue())), null);
            } catch (Exception bad) {
                prefs.edit().remove(e.getKey()).apply();
            }
        }
    }

    private static String sceneOf(String json) {
        try {
            return new JSONObject(json).optString("scene");
        } catch (Exception e) {
            return "";
        }
    }

    private void report(JSONObject report, AdWatchListener listener) {
        String transId = report.optString("client_trans_id");
        String scene = report.optString("scene");
        if (!reporting.add(transId)) {
            if (listener != null) listener.onError("奖励确认中");
            return;
        }
        new Thread(() -> {
            AdWatchListener l = listener != null ? listener : SILENT;
            Runnable outcome;
            try {
                String token = prefs.getString("token", "");
                if (token.isEmpty()) {
                    settle(transId);
                    outcome = () -> l.onError("请先登录");
                } else {
                    JSONObject resp = QqhkApplication.requestJson("POST", REWARD_URL, token, report);
                    JSONObject data = resp.optJSONObject("data");
                    int cooldown = data != null ? data.optInt("cooldown", 0) : 0;
                    if (cooldown > 0) {
                        prefs.edit().putLong(COOLDOWN_END + scene, System.currentTimeMillis() + cooldown * 1000L).commit();
                    }
                    // The server has answered: granted or refused, the report is settled (after
                    // the cooldown is saved, so nobody sees it settled without its cooldown).
                    settle(transId);
                    if (resp.optInt("code", -1) == 0 && data != null) {
                        outcome = () -> l.onSuccess(data.optInt("reward"), data.optInt("coins"), cooldown);
                    } else if (cooldown > 0) {
                        outcome = () -> l.onCooldown(cooldown, data.optInt("coins"));
                    } else {
                        outcome = () -> l.onError(resp.optString("message", "未知错误"));
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "奖励上报失败，待回前台重试: " + e);
                outcome = () -> l.onError("网络异常");
            }
            // Cleared before the listener runs, so a retry it leads to is not taken for this one.
            reporting.remove(transId);
            outcome.run();
        }).start();
    }

    private void settle(String transId) {
        prefs.edit().remove(PENDING + transId).commit();
    }

    /** Today's watched counts and limits of the earn, stamina and turntable scenes. */
    public void getDailyStatus(DailyStatusListener listener) {
        new Thread(() -> {
            try {
                String token = prefs.getString("token", "");
                if (token.isEmpty()) {
                    listener.onError("请先登录");
                    return;
                }
                JSONObject resp = QqhkApplication.requestJson("GET", DAILY_STATUS_URL, token, null);
                JSONObject data = resp.optJSONObject("data");
                if (resp.optInt("code", -1) != 0 || data == null) {
                    listener.onError(resp.optString("message", "未知错误"));
                    return;
                }
                listener.onStatus(data.optInt("earn"), data.optInt("stamina"), data.optInt("turntable"),
                        data.optInt("earnMax"), data.optInt("staminaMax"), data.optInt("turntableMax"));
            } catch (Exception e) {
                listener.onError("网络异常");
            }
        }).start();
    }

    // ===== Time =====

    /** Seconds left of the scene's cooldown, as the server last gave it; 0 when none. */
    public static int getCooldownRemainSec(String scene) {
        Context context = QqhkApplication.getContext();
        if (context == null) return 0;
        long end = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(COOLDOWN_END + scene, 0);
        long left = end - System.currentTimeMillis();
        return left <= 0 ? 0 : (int) ((left + 999) / 1000);
    }

    /** e.g. 45 → "00:45", 90 → "01:30". */
    public static String formatCooldown(int sec) {
        sec = Math.max(sec, 0);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }

    /** Today's date in Beijing time, e.g. "2024-05-01". */
    public static String getBeijingToday() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        return f.format(new java.util.Date());
    }
}
