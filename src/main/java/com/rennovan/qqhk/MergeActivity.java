/*
 * Runs a 2048 game page from the app's assets in a WebView and charges one stamina point for each
 * new round. Two rewarded-ad buttons are offered: one refills stamina, the other earns coins up to
 * a daily count. Stamina and the daily ad count live in the "qqhk_data" preferences, each tagged
 * with a date string from AdManager so that a new date resets them. Button text and enabled state
 * come from the update*UI methods and from startCooldownCountdown, which ticks a label once a
 * second on a main-thread handler. The page reports scores back through the JavaScript bridge
 * registered as "Android".
 */
package com.rennovan.qqhk;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class MergeActivity extends AppCompatActivity {

    private TextView tvScore, tvStamina, tvEarnCount;
    private Button   btnReset, btnAdStamina, btnEarnCoin;
    private WebView  webView;

    /**
     * Every countdown tick is posted here with its target view as the token, so one button's
     * pending tick can be cancelled without touching the other's, and onDestroy can clear them
     * all.
     */
    private Handler countdownHandler = new Handler(Looper.getMainLooper());
    /**
     * Coin ads counted for today: loaded from preferences in onCreate, then replaced by the
     * server's earnDone in onResume when that call succeeds.
     */
    private int     todayAds         = 0;
    /**
     * Both fields are written by the JS bridge and reset by the start button when a new round
     * begins.
     */
    private int     currentScore     = 0;
    private boolean gameOver         = false;

    // 🎯 体力：0~5
    private int stamina = 0;

    /**
     * A new day and a stamina ad reward both set stamina to this value; it is also the denominator
     * in the stamina label, e.g. "❤️3/5".
     */
    private static final int MAX_STAMINA   = 5;
    /**
     * updateEarnUI subtracts todayAds from this: at 47 watched, 3 remain; at 50 the button is
     * disabled with the finished text.
     */
    private static final int MAX_DAILY_ADS = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_merge);

        tvScore      = findViewById(R.id.tv_score);
        tvStamina    = findViewById(R.id.tv_stamina);
        tvEarnCount  = findViewById(R.id.tv_earn_count);
        btnReset     = findViewById(R.id.btn_reset);
        btnAdStamina = findViewById(R.id.btn_watch_ad);
        btnEarnCoin  = findViewById(R.id.btn_earn_coin);

        webView = findViewById(R.id.webview_game);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the game page and for the bridge to work; LOAD_NO_CACHE keeps
        // each reload from being served from the WebView cache.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAllowFileAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // The bridge is registered before loadUrl so the page's script can reach it from its first
        // load.
        webView.addJavascriptInterface(new GameJSInterface(), "Android");
        webView.setWebChromeClient(new WebChromeClient());
        // This first load spends no stamina; only the start button charges for a round.
        webView.loadUrl("file:///android_asset/games/2048/index.html");

        // Must run after the findViewById calls, because it ends in updateStaminaUI, which writes
        // to tvStamina and btnAdStamina.
        loadStamina();

        // 🔄 开始游戏按钮
        btnReset.setOnClickListener(v -> {
            // Each round costs one point and the count is saved at once; e.g. stamina 5 becomes 4
            // and the label reads 4/5. At 0 the round is refused and the page is not reloaded.
            if (stamina <= 0) {
                Toast.makeText(this, "体力不足，请先看广告补充体力", Toast.LENGTH_SHORT).show();
                return;
            }
            stamina--;
            saveStamina();
            // The button is hidden here, but updateStaminaUI on the next line can show it again:
            // going from 1 to 0 with no cooldown running brings the ad text back.
            btnAdStamina.setVisibility(View.GONE);
            updateStaminaUI();
            currentScore = 0;
            gameOver     = false;
            tvScore.setText("得分: 0");
            webView.loadUrl("file:///android_asset/games/2048/index.html");
        });

        // ⚡ 补充体力按钮（统一走看广告）
        btnAdStamina.setOnClickListener(v -> watchAdForStamina());

        // 💰 看广告赚金币按钮
        btnEarnCoin.setOnClickListener(v -> watchAdForCoins());

        // Sets todayAds from local storage; onResume runs afterwards and may overwrite it with the
        // server's count.
        loadTodayAdCount();
    }

    // ===== 体力 =====

    /**
     * 每天北京时间 00:00 自动恢复满体力
     */
    private void loadStamina() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String today = AdManager.getBeijingToday();  // 当天北京时间日期
        String saved = prefs.getString("game_stamina_date", "");
        // A new day is detected when no date has been stored yet or the stored date differs; it
        // refills stamina and writes the date and count together.
        if (!today.equals(saved)) {
            // 新的一天（北京时间 00:00 后），体力恢复满
            stamina = MAX_STAMINA;
            prefs.edit()
                    .putString("game_stamina_date", today)
                    .putInt("merge_stamina", stamina)
                    .apply();
        } else {
            // On the same day the saved count is used, falling back to MAX_STAMINA if only the
            // date was ever written.
            stamina = prefs.getInt("merge_stamina", MAX_STAMINA);
        }
        updateStaminaUI();
    }

    /**
     * Writes only the count; the date key is written only by loadStamina, so the refill check
     * stays tied to the day it last ran.
     */
    private void saveStamina() {
        getSharedPreferences("qqhk_data", MODE_PRIVATE)
                .edit().putInt("merge_stamina", stamina).apply();
    }

    /**
     * The label is always refreshed. Visibility and enabled state change only when AdManager does
     * not ask to keep the button's current task. If stamina is above 0 and no cooldown runs,
     * visibility is left as it was.
     */
    private void updateStaminaUI() {
        tvStamina.setText("体力：❤️" + stamina + "/" + MAX_STAMINA);
        if (AdManager.getInstance(this)
                .shouldPreserveAdTask("stamina", btnAdStamina.getText().toString())) return;
        int remain = AdManager.getCooldownRemainSec("stamina");
        if (remain > 0) {
            btnAdStamina.setVisibility(android.view.View.VISIBLE);
            btnAdStamina.setEnabled(false);
            // When the countdown reaches zero, resetStaminaAdButton re-enables the button with its
            // ad text.
            startCooldownCountdown(btnAdStamina, remain, this::resetStaminaAdButton);
        } else if (stamina <= 0) {
            btnAdStamina.setVisibility(android.view.View.VISIBLE);
            btnAdStamina.setText("🎬 看广告补充体力+得金币");
        }
    }

    private void resetStaminaAdButton() {
        btnAdStamina.setEnabled(true);
        btnAdStamina.setText("🎬 看广告补充体力+得金币");
    }

    // ===== 每次返回页面刷新状态 =====

    @Override
    protected void onResume() {
        super.onResume();
        // The status callbacks are wrapped in runOnUiThread because they may arrive off the main
        // thread. On success todayAds takes the server's earn count; on error the locally loaded
        // count stays.
        AdManager.getInstance(this).getDailyStatus(new AdManager.DailyStatusListener() {
            @Override
            public void onStatus(int earnDone, int staminaDone, int turntableDone, int earnMax, int staminaMax, int turntableMax) {
                runOnUiThread(() -> {
                    // 更新赚金币显示
                    todayAds = earnDone;
                    updateEarnUI();
                    updateStaminaUI();
                });
            }
            @Override public void onError(String msg) {
                // 服务器不可用时使用本地缓存
                runOnUiThread(() -> {
                    updateEarnUI();
                    updateStaminaUI();
                });
            }
        });
        
        // Called right after the status request is started, without waiting for its result.
        AdManager.getInstance(this).notifyAppResumed();
    }

    // ===== 赚金币计数 =====

    private void loadTodayAdCount() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String today = AdManager.getBeijingToday();
        // Same daily reset scheme as stamina, but under its own date key, so the two reset
        // independently.
        if (!today.equals(prefs.getString("merge_ads_date", ""))) {
            todayAds = 0;
            prefs.edit()
                    .putString("merge_ads_date", today)
                    .putInt("merge_ads_count", 0)
                    .apply();
        } else {
            todayAds = prefs.getInt("merge_ads_count", 0);
        }
        updateEarnUI();
    }

    private void updateEarnUI() {
        int remaining = MAX_DAILY_ADS - todayAds;
        tvEarnCount.setText("今日: " + todayAds + "/" + MAX_DAILY_ADS);
        // If AdManager asks to keep the button's current task, only the counter label changes.
        if (AdManager.getInstance(this)
                .shouldPreserveAdTask("earn", btnEarnCoin.getText().toString())) return;
        int remain = AdManager.getCooldownRemainSec("earn");
        if (remain > 0) {
            btnEarnCoin.setEnabled(false);
            // At the end of a cooldown this calls updateEarnUI again, so the daily limit is
            // rechecked before the button is re-enabled.
            startCooldownCountdown(btnEarnCoin, remain, () -> updateEarnUI());
        } else {
            btnEarnCoin.setEnabled(remaining > 0);
            btnEarnCoin.setText(remaining > 0 ? "🎬 看广告赚金币" : "今日已看完");
        }
    }

    // ===== 赚金币广告 =====

    private void watchAdForCoins() {
        // The daily limit and the login token are both checked before any ad loads; failing either
        // shows a toast and leaves the button untouched.
        if (todayAds >= MAX_DAILY_ADS) {
            Toast.makeText(this, "今日已看完" + MAX_DAILY_ADS + "次广告，明天再来吧", Toast.LENGTH_SHORT).show();
            return;
        }
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled while the ad loads so repeated taps cannot start a second one; onFailed or a
        // grant callback restores it.
        btnEarnCoin.setEnabled(false);
        btnEarnCoin.setText("加载广告...");

        // Coins are requested from AdManager only after the ad reports its reward; this runnable
        // is handed to showRewardEarnAd below.
        Runnable onReward = () -> {
            // 广告奖励回调后，异步发放金币
            AdManager.getInstance(this).watchAdCompleted("earn", new AdManager.AdWatchListener() {
                @Override public void onSuccess(int coinsReward, int coins, int cooldownSec) {
                    // The daily count is raised and saved only on a successful grant; cooldown or
                    // error replies leave it unchanged.
                    todayAds++;
                    prefs.edit().putInt("merge_ads_count", todayAds).apply();
                    runOnUiThread(() -> {
                        updateEarnUI();
                        Toast.makeText(MergeActivity.this, "💰 获得 " + coinsReward + " 金币", Toast.LENGTH_SHORT).show();
                        btnEarnCoin.setText("冷却 " + AdManager.formatCooldown(cooldownSec));
                        btnEarnCoin.setEnabled(false);
                        startCooldownCountdown(btnEarnCoin, cooldownSec, () -> {
                            btnEarnCoin.setEnabled(true);
                            btnEarnCoin.setText("🎬 看广告赚金币");
                        });
                    });
                }
                // The grant was refused for cooldown, so no count is added and the button shows
                // the remaining wait instead.
                @Override public void onCooldown(int remainingSec, int coins) {
                    runOnUiThread(() -> {
                        btnEarnCoin.setText("冷却 " + AdManager.formatCooldown(remainingSec));
                        btnEarnCoin.setEnabled(false);
                        startCooldownCountdown(btnEarnCoin, remainingSec, () -> {
                            btnEarnCoin.setEnabled(true);
                            btnEarnCoin.setText("🎬 看广告赚金币");
                        });
                    });
                }
                @Override public void onError(String msg) {
                    runOnUiThread(() -> {
                        Toast.makeText(MergeActivity.this, "金币发放异常: " + msg, Toast.LENGTH_SHORT).show();
                        btnEarnCoin.setEnabled(true);
                        btnEarnCoin.setText("🎬 看广告赚金币");
                    });
                }
            });
        };
        Runnable onFailed = () -> runOnUiThread(() -> {
            btnEarnCoin.setEnabled(true);
            btnEarnCoin.setText("🎬 看广告赚金币");
        });
        AdManager.getInstance(this).showRewardEarnAd(this, onReward, onFailed);
    }

    // ===== 补充体力广告 =====

    private void watchAdForStamina() {
        SharedPreferences prefs = getSharedPreferences("qqhk_data", MODE_PRIVATE);
        String token = prefs.getString("token", "");
        if (token.isEmpty()) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        // As with coins, the button stays disabled from load until the ad fails or a grant
        // callback resets it.
        btnAdStamina.setEnabled(false);
        btnAdStamina.setText("加载广告...");

        // Stamina is refilled and saved as soon as the ad reports its reward, before and regardless
        // of the coin result. A failed coin grant does not take the stamina back.
        Runnable onReward = () -> {
            // 立即补满体力，不等待金币发放结果
            stamina = MAX_STAMINA;
            saveStamina();
            // The reward callback may arrive off the main thread, so all view changes go through
            // runOnUiThread.
            runOnUiThread(() -> {
                updateStaminaUI();
                // The button is hidden after the refill; the success and cooldown replies make it
                // visible again with a countdown.
                btnAdStamina.setVisibility(android.view.View.GONE);
                btnAdStamina.setEnabled(true);
                Toast.makeText(MergeActivity.this, "🎉 体力已满！金币正在到账", Toast.LENGTH_SHORT).show();
            });

            // 异步发放金币
            AdManager.getInstance(this).watchAdCompleted("stamina", new AdManager.AdWatchListener() {
                @Override
                public void onSuccess(int coinsReward, int coins, int cooldownSec) {
                    runOnUiThread(() -> {
                        Toast.makeText(MergeActivity.this, "💰 获得 " + coinsReward + " 金币", Toast.LENGTH_SHORT).show();
                        btnAdStamina.setVisibility(android.view.View.VISIBLE);
                        btnAdStamina.setText("冷却 " + AdManager.formatCooldown(cooldownSec));
                        btnAdStamina.setEnabled(false);
                        startCooldownCountdown(btnAdStamina, cooldownSec, () -> {
                            btnAdStamina.setEnabled(true);
                            btnAdStamina.setText("🎬 看广告补充体力+得金币");
                        });
                    });
                }
                @Override
                public void onCooldown(int remainingSec, int coins) {
                    runOnUiThread(() -> {
                        btnAdStamina.setVisibility(android.view.View.VISIBLE);
                        btnAdStamina.setText("冷却 " + AdManager.formatCooldown(remainingSec));
                        btnAdStamina.setEnabled(false);
                        startCooldownCountdown(btnAdStamina, remainingSec, () -> {
                            btnAdStamina.setEnabled(true);
                            btnAdStamina.setText("🎬 看广告补充体力+得金币");
                        });
                    });
                }
                @Override
                public void onError(String msg) {
                    runOnUiThread(() -> {
                        Toast.makeText(MergeActivity.this, "金币发放异常: " + msg, Toast.LENGTH_SHORT).show();
                        btnAdStamina.setEnabled(true);
                        btnAdStamina.setText("🎬 看广告补充体力+得金币");
                    });
                }
            });
        };
        Runnable onFailed = () -> runOnUiThread(() -> {
            btnAdStamina.setEnabled(true);
            btnAdStamina.setText("🎬 看广告补充体力+得金币");
        });
        // Which runnable runs, and on which thread, is decided by AdManager; both runnables route
        // their view changes through runOnUiThread.
        AdManager.getInstance(this).showRewardStaminaAd(this, onReward, onFailed);
    }

    // ===== 本地倒计时 =====

    private void startCooldownCountdown(TextView target, int remainingSec, Runnable onFinished) {
        // A new countdown on a target replaces the one already running on it.
        countdownHandler.removeCallbacksAndMessages(target);
        // At zero the label is set and onFinished then runs; each caller's onFinished writes its
        // own button text over it.
        if (remainingSec <= 0) {
            target.setText("🎬 看广告赚金币");
            onFinished.run();
            return;
        }
        target.setText("冷却 " + AdManager.formatCooldown(remainingSec));
        // Each tick reschedules itself one second later with one second less, tagged with the
        // target; from 3 it shows 3, 2, 1, then finishes at 0.
        countdownHandler.postAtTime(() ->
                startCooldownCountdown(target, remainingSec - 1, onFinished), target,
                android.os.SystemClock.uptimeMillis() + 1000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending tick, so no countdown touches views after the
        // activity is destroyed.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ===== JS 接口 =====

    private class GameJSInterface {
        /**
         * Bridge methods run on a WebView background thread, so the score fields and label are
         * updated inside runOnUiThread.
         */
        @JavascriptInterface
        public void onScore(int score) {
            runOnUiThread(() -> {
                currentScore = score;
                tvScore.setText("得分: " + score);
            });
        }
        @JavascriptInterface
        public void onGameOver(int score) {
            runOnUiThread(() -> {
                gameOver     = true;
                currentScore = score;
                tvScore.setText("游戏结束! 得分: " + score);
            });
        }
    }
}
