/*
 * Builds the earn tab's whole interface in code and drives its reward flows. The tab has a balance
 * card with an ad button, a canvas spinning wheel with a short spin log, a task card with
 * check-in, per-scene progress and four time-windowed punch rows, and a contact card. Each reward
 * action follows the same path: show a rewarded ad through AdManager, report it to the server on a
 * worker thread where needed, then post UI updates back through a main-looper Handler. Counts,
 * limits, cooldown end times and view references live in fields shared by all flows. createView
 * must run first, because every loader writes into views it creates. Repeating timers recheck
 * AdManager so a button is never reset while an ad is still in flight or its reward is still being
 * confirmed.
 */
package com.rennovan.qqhk;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Extends no framework type here: a host takes the view from createView and calls refreshCooldown
 * itself when it needs the buttons resynchronised.
 */
public class EarnFragment {

    private TextView balanceView;
    private TextView progressView;
    private Button watchBtn;
    /**
     * Main-looper handler. Every UI change made from a network thread is posted through it, and it
     * also carries the repeating punch-refresh, self-heal and cooldown-ticker runnables.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Builds the view tree top to bottom, keeps ctx in mContext, then starts the loaders for
     * balance, check-in, wheel and punch state. The ad calls cast ctx to Activity, so callers are
     * expected to pass an Activity; otherwise ad preloading is skipped and the click handlers show
     * an error or return.
     */
    public View createView(Context ctx) {
        // Assigned before anything else because LotteryView.spin, setLotteryReward,
        // updateCheckinUI and the self-heal timer read mContext instead of a ctx parameter.
        mContext = ctx;
        ScrollView scroll = new ScrollView(ctx);
        scroll.setBackgroundColor(0xFFF5F7FA);

        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, 0, 0, dp(ctx, 24));
        // A ScrollView holds a single child, so every section is added to root rather than to
        // scroll.
        scroll.addView(root);

        // === Balance card ===
        LinearLayout balCard = new LinearLayout(ctx);
        balCard.setOrientation(LinearLayout.VERTICAL);
        balCard.setPadding(dp(ctx,24), dp(ctx,24), dp(ctx,24), dp(ctx,24));
        balCard.setBackgroundColor(0xFF0F1F3D);
        // The same MATCH_PARENT, WRAP_CONTENT pair is used for every full-width row below.
        LinearLayout.LayoutParams balLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        balLp.setMargins(dp(ctx,12), dp(ctx,8), dp(ctx,12), dp(ctx,8));
        balCard.setLayoutParams(balLp);
        // label
        TextView balLabel = new TextView(ctx);
        balLabel.setText("我的金币"); balLabel.setTextSize(13); balLabel.setTextColor(0xB3FFFFFF);
        balCard.addView(balLabel);
        // big number
        balanceView = new TextView(ctx);
        balanceView.setText("0"); balanceView.setTextSize(36); balanceView.setTextColor(0xFFFFFFFF);
        balanceView.setTypeface(null, Typeface.BOLD);
        balCard.addView(balanceView);
        // daily progress
        progressView = new TextView(ctx);
        progressView.setText("加载中..."); progressView.setTextSize(12); progressView.setTextColor(0x80FFFFFF);
        progressView.setPadding(0, dp(ctx,8), 0, 0);
        balCard.addView(progressView);
        // watch ad button
        watchBtn = new Button(ctx);
        // The button's text doubles as its state: the guards below compare it against the loading
        // and confirming labels, and shouldPreserveAdTask receives it.
        watchBtn.setText("看广告赚金币"); watchBtn.setTextSize(16); watchBtn.setTextColor(0xFFFFFFFF);
        watchBtn.setTypeface(null, Typeface.BOLD); watchBtn.setAllCaps(false);
        watchBtn.setBackgroundColor(0xFFFF7A00);
        LinearLayout.LayoutParams btnLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        btnLp.setMargins(0, dp(ctx,12), 0, 0);
        watchBtn.setLayoutParams(btnLp);
        // watchAd checks login, the daily limit and any pending reward confirmation before it
        // disables this button and starts an ad.
        watchBtn.setOnClickListener(v -> watchAd(ctx));
        balCard.addView(watchBtn);
        // wallet link
        TextView walletLink = new TextView(ctx);
        walletLink.setText("查看钱包 ›");
        walletLink.setTextSize(13); walletLink.setTextColor(0x99FFFFFF);
        walletLink.setGravity(Gravity.CENTER_HORIZONTAL);
        walletLink.setPadding(0, dp(ctx,8), 0, 0);
        walletLink.setClickable(true);
        walletLink.setOnClickListener(v -> ctx.startActivity(new android.content.Intent(ctx, WalletActivity.class)));
        balCard.addView(walletLink);
        root.addView(balCard);

        // === 关卡进度 ===
        LinearLayout statsRow = new LinearLayout(ctx);
        statsRow.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams statsLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        statsLp.setMargins(dp(ctx,12), dp(ctx,8), dp(ctx,12), dp(ctx,8));
        statsRow.setLayoutParams(statsLp);
        // Static display only: in each pair, the first string becomes the large value and the
        // second the caption of one cell.
        String[][] stats = {{"10", "第1关"}, {"20", "第2关"}, {"30", "大满贯"}, {"⭐", "里程碑"}};
        for (String[] st : stats) {
            LinearLayout cell = new LinearLayout(ctx);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
            cell.setBackgroundColor(0xFFFFFFFF);
            // Width 0 with weight 1f gives each of the four cells an equal share of the row width.
            cell.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
            TextView statValue = new TextView(ctx);
            statValue.setText(st[0]); statValue.setTextSize(18); statValue.setTextColor(0xFFFF7A00);
            statValue.setTypeface(null, Typeface.BOLD);
            cell.addView(statValue);
            TextView statLabel = new TextView(ctx);
            statLabel.setText(st[1]); statLabel.setTextSize(11); statLabel.setTextColor(0xFF6B7280);
            cell.addView(statLabel);
            statsRow.addView(cell);
        }
        root.addView(statsRow);

        // === 转盘卡片（最高1亿金币）===
        LinearLayout lotteryCard = new LinearLayout(ctx);
        lotteryCard.setOrientation(LinearLayout.VERTICAL);
        lotteryCard.setPadding(dp(ctx,16), dp(ctx,16), dp(ctx,16), dp(ctx,16));
        lotteryCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams lcLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lcLp.setMargins(dp(ctx,12), dp(ctx,4), dp(ctx,12), dp(ctx,8));
        lotteryCard.setLayoutParams(lcLp);
        // 标题
        TextView lotteryTitle = new TextView(ctx);
        lotteryTitle.setText("🎰 转中大奖 · 最高1亿金币=10000元");
        lotteryTitle.setTextSize(17); lotteryTitle.setTypeface(null, Typeface.BOLD); lotteryTitle.setTextColor(0xFF0F1F3D);
        lotteryTitle.setPadding(0, 0, 0, dp(ctx,4));
        lotteryCard.addView(lotteryTitle);
        // 说明文字（当前为空）
        TextView lotteryHint = new TextView(ctx);
        lotteryHint.setText("");
        lotteryHint.setTextSize(11); lotteryHint.setTextColor(0xFF9CA3AF);
        lotteryHint.setPadding(0, 0, 0, dp(ctx,8));
        lotteryCard.addView(lotteryHint);
        // 8扇区转盘动画 View
        lotteryView = new LotteryView(ctx);
        lotteryView.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, dp(ctx,240)));
        lotteryCard.addView(lotteryView);
        // 累计次数 + 结果文案
        LinearLayout lotteryBtnRow = new LinearLayout(ctx);
        lotteryBtnRow.setOrientation(LinearLayout.HORIZONTAL);
        lotteryBtnRow.setPadding(0, dp(ctx,8), 0, 0);
        lotteryBtnRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Shows totalSpins; loadLotteryStatus and setLotteryReward rewrite it through handler
        // posts.
        tvLotteryCount = new TextView(ctx);
        tvLotteryCount.setText("累计已转 0 次"); tvLotteryCount.setTextSize(12); tvLotteryCount.setTextColor(0xFF9CA3AF);
        tvLotteryCount.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
        lotteryBtnRow.addView(tvLotteryCount);
        // 奖励结果展示（转盘得币后显示获得金币数）
        tvLotteryResult = new TextView(ctx);
        tvLotteryResult.setText("看广告转盘赢金币");
        tvLotteryResult.setTextSize(12); tvLotteryResult.setTextColor(0xFFFF7A00); tvLotteryResult.setTypeface(null, Typeface.BOLD);
        lotteryBtnRow.addView(tvLotteryResult);
        lotteryCard.addView(lotteryBtnRow);
        // === 转动记录 ===
        TextView tvHistoryLabel = new TextView(ctx);
        tvHistoryLabel.setText("转盘记录（仅最近10条）");
        tvHistoryLabel.setTextSize(11);
        tvHistoryLabel.setTextColor(0xFF9CA3AF);
        tvHistoryLabel.setPadding(dp(ctx,4), dp(ctx,8), dp(ctx,4), dp(ctx,2));
        lotteryCard.addView(tvHistoryLabel);
        // Filled with one TextView per recent spin record; setLotteryReward clears it and rebuilds
        // it after every rewarded spin.
        lotteryHistoryList = new LinearLayout(ctx);
        lotteryHistoryList.setOrientation(LinearLayout.VERTICAL);
        lotteryHistoryList.setPadding(0, 0, 0, 0);
        lotteryCard.addView(lotteryHistoryList);
        root.addView(lotteryCard);

        // === 每日任务 ===
        TextView tasksTitle = new TextView(ctx);
        tasksTitle.setText("每日任务"); tasksTitle.setTextSize(17);
        tasksTitle.setTypeface(null, Typeface.BOLD); tasksTitle.setTextColor(0xFF0F1F3D);
        tasksTitle.setPadding(dp(ctx,16), dp(ctx,16), dp(ctx,16), dp(ctx,4));
        root.addView(tasksTitle);

        LinearLayout tasksCard = new LinearLayout(ctx);
        tasksCard.setOrientation(LinearLayout.VERTICAL);
        tasksCard.setPadding(dp(ctx,16), dp(ctx,16), dp(ctx,16), dp(ctx,16));
        tasksCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams taskCardLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        taskCardLp.setMargins(dp(ctx,12), 0, dp(ctx,12), dp(ctx,8));
        tasksCard.setLayoutParams(taskCardLp);

        // === 每日签到 ===
        LinearLayout checkinRow = new LinearLayout(ctx);
        checkinRow.setOrientation(LinearLayout.HORIZONTAL);
        checkinRow.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
        checkinRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        checkinRow.setClickable(true); checkinRow.setFocusable(true);
        LinearLayout checkinText = new LinearLayout(ctx);
        checkinText.setOrientation(LinearLayout.VERTICAL);
        checkinText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView checkinTitle = new TextView(ctx);
        checkinTitle.setText("每日签到"); checkinTitle.setTextSize(14); checkinTitle.setTypeface(null, Typeface.BOLD);
        checkinText.addView(checkinTitle);
        // Updated only by updateCheckinUI: a streak line once checked, a prompt otherwise.
        checkinStatusView = new TextView(ctx);
        checkinStatusView.setText("点击签到"); checkinStatusView.setTextSize(12); checkinStatusView.setTextColor(0xFF9CA3AF);
        checkinText.addView(checkinStatusView);
        checkinRow.addView(checkinText);
        // Its text moves through the idle, "看广告签到..." and checked labels. updateCheckinUI passes
        // that text to shouldPreserveAdTask before deciding whether it may reset the button.
        checkinBtn = new Button(ctx);
        checkinBtn.setText("签到");
        checkinBtn.setTextSize(12); checkinBtn.setTextColor(0xFFFFFFFF);
        checkinBtn.setAllCaps(false); checkinBtn.setBackgroundColor(0xFFFF7A00);
        checkinBtn.setPadding(dp(ctx,12), dp(ctx,4), dp(ctx,12), dp(ctx,4));
        // doCheckin runs the ad, then the server call, and restores this button on every outcome.
        checkinBtn.setOnClickListener(v -> doCheckin(ctx));
        checkinRow.addView(checkinBtn);
        tasksCard.addView(checkinRow);
        // divider
        View d0 = new View(ctx); d0.setBackgroundColor(0xFFE5E7EB);
        d0.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        tasksCard.addView(d0);

        // === 赚钱页 ===
        View d1 = new View(ctx);
        d1.setBackgroundColor(0xFFE5E7EB);
        d1.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        tasksCard.addView(d1);
        LinearLayout earnRow = new LinearLayout(ctx);
        earnRow.setOrientation(LinearLayout.HORIZONTAL);
        earnRow.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
        earnRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout earnText = new LinearLayout(ctx);
        earnText.setOrientation(LinearLayout.VERTICAL);
        earnText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView earnTitle = new TextView(ctx);
        earnTitle.setText("💰 赚钱页"); earnTitle.setTextSize(14); earnTitle.setTypeface(null, Typeface.BOLD);
        earnText.addView(earnTitle);
        // Starts with no text; updateSceneProgressUI fills it from earnCount and maxEarn.
        earnProgressText = new TextView(ctx);
        earnProgressText.setTextSize(12); earnProgressText.setTextColor(0xFF9CA3AF);
        earnText.addView(earnProgressText);
        earnRow.addView(earnText);
        tasksCard.addView(earnRow);

        // divider
        View d2 = new View(ctx); d2.setBackgroundColor(0xFFE5E7EB);
        d2.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        tasksCard.addView(d2);

        // === 补体力 ===
        LinearLayout staminaRow = new LinearLayout(ctx);
        staminaRow.setOrientation(LinearLayout.HORIZONTAL);
        staminaRow.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
        staminaRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout staminaText = new LinearLayout(ctx);
        staminaText.setOrientation(LinearLayout.VERTICAL);
        staminaText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
    TextView staminaTitle = new TextView(ctx);
        staminaTitle.setText("⚡ 补体力"); staminaTitle.setTextSize(14); staminaTitle.setTypeface(null, Typeface.BOLD);
        staminaText.addView(staminaTitle);
        // Filled by updateSceneProgressUI from staminaCount and maxStamina; the row has no button
        // of its own.
        staminaProgressText = new TextView(ctx);
        staminaProgressText.setTextSize(12); staminaProgressText.setTextColor(0xFF9CA3AF);
        staminaText.addView(staminaProgressText);
        staminaRow.addView(staminaText);
        tasksCard.addView(staminaRow);

        // divider
        View d3 = new View(ctx); d3.setBackgroundColor(0xFFE5E7EB);
        d3.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        tasksCard.addView(d3);

        // === 转盘 ===
        LinearLayout turntableRow = new LinearLayout(ctx);
        turntableRow.setOrientation(LinearLayout.HORIZONTAL);
        turntableRow.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
        turntableRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout turntableText = new LinearLayout(ctx);
        turntableText.setOrientation(LinearLayout.VERTICAL);
        turntableText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView turntableTitle = new TextView(ctx);
        turntableTitle.setText("🎡 转盘"); turntableTitle.setTextSize(14); turntableTitle.setTypeface(null, Typeface.BOLD);
        turntableText.addView(turntableTitle);
        // Filled by updateSceneProgressUI from turntableCount and maxTurntable.
        turntableProgressText = new TextView(ctx);
        turntableProgressText.setTextSize(12); turntableProgressText.setTextColor(0xFF9CA3AF);
        turntableText.addView(turntableProgressText);
        turntableRow.addView(turntableText);
        turntableRow.setTag("turntable_progress_text");
        tasksCard.addView(turntableRow);

        // === 4轮值打卡入口 ===
        String[][] punchConfigs = {
            {"punch_breakfast", "🌅 早餐打卡", "05:00~09:00"},
            {"punch_lunch",     "🌤 午餐打卡", "11:00~14:00"},
            {"punch_dinner",    "🌆 晚餐打卡", "17:00~20:00"},
            {"punch_night",     "🌙 夜宵打卡", "23:00~00:00"},
        };
        // Each config row gives the type key shared with the server and isPunchTime, the title,
        // and the time text shown until server status arrives. The lambdas capture punchType and
        // punchLabel per iteration, so every button reports its own slot.
        for (String[] pc : punchConfigs) {
            String punchType = pc[0]; String punchLabel = pc[1]; String punchTime = pc[2];
            // divider before each punch row
            View pDivider = new View(ctx);
            pDivider.setBackgroundColor(0xFFE5E7EB);
            pDivider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
            tasksCard.addView(pDivider);
            LinearLayout punchRow = new LinearLayout(ctx);
            punchRow.setOrientation(LinearLayout.HORIZONTAL);
            punchRow.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
            punchRow.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            punchRow.setClickable(true); punchRow.setFocusable(true);
            LinearLayout punchText = new LinearLayout(ctx);
            punchText.setOrientation(LinearLayout.VERTICAL);
            punchText.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            TextView punchTitle = new TextView(ctx);
            punchTitle.setText(punchLabel); punchTitle.setTextSize(14); punchTitle.setTypeface(null, Typeface.BOLD);
            punchText.addView(punchTitle);
            TextView punchStat = new TextView(ctx);
            punchStat.setText(punchTime); punchStat.setTextSize(12); punchStat.setTextColor(0xFF9CA3AF);
            punchText.addView(punchStat);
            punchRow.addView(punchText);
            // The three maps are keyed by punch type so updatePunchUI and doPunch can find the
            // row's views from a server slot type alone.
            punchStatusMap.put(punchType, punchStat);
            Button punchBtn = new Button(ctx);
            punchBtn.setText("打卡");
            punchBtn.setTextSize(12); punchBtn.setTextColor(0xFFFFFFFF);
            punchBtn.setAllCaps(false); punchBtn.setBackgroundColor(0xFFFF7A00);
            punchBtn.setPadding(dp(ctx,12), dp(ctx,4), dp(ctx,12), dp(ctx,4));
            punchBtn.setOnClickListener(v -> doPunch(ctx, punchType, punchLabel));
            punchRow.addView(punchBtn);
            punchBtnMap.put(punchType, punchBtn);
            // 初始化按钮状态：只有在有效打卡时间才可用
            punchBtn.setEnabled(isPunchTime(punchType));
            punchRowMap.put(punchType, punchRow);
            tasksCard.addView(punchRow);
        }

        root.addView(tasksCard);

        // === Consult Card ===
        LinearLayout consultCard = new LinearLayout(ctx);
        consultCard.setOrientation(LinearLayout.VERTICAL);
        consultCard.setPadding(dp(ctx,16), dp(ctx,16), dp(ctx,16), dp(ctx,16));
        consultCard.setBackgroundColor(0xFFFFFFFF);
        LinearLayout.LayoutParams consultLp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        consultLp.setMargins(dp(ctx,12), dp(ctx,8), dp(ctx,12), dp(ctx,8));
        consultCard.setLayoutParams(consultLp);

        TextView consultTitle = new TextView(ctx);
        consultTitle.setText("📢 咨询留言"); consultTitle.setTextSize(15); consultTitle.setTypeface(null, Typeface.BOLD);
        consultTitle.setTextColor(0xFF0F1F3D); consultTitle.setPadding(0, 0, 0, dp(ctx,6));
        consultCard.addView(consultTitle);

        LinearLayout wcRow = new LinearLayout(ctx);
        wcRow.setOrientation(LinearLayout.HORIZONTAL);
        wcRow.setGravity(Gravity.CENTER_VERTICAL);
        wcRow.setPadding(0, dp(ctx,4), 0, dp(ctx,4));

        TextView wcIcon = new TextView(ctx);
        wcIcon.setText("💬"); wcIcon.setTextSize(20); wcIcon.setPadding(0, 0, dp(ctx,10), 0);
        wcRow.addView(wcIcon);

        LinearLayout wcText = new LinearLayout(ctx);
        wcText.setOrientation(LinearLayout.VERTICAL);
        TextView wcName = new TextView(ctx);
        wcName.setText("微信公众号：示例服务号"); wcName.setTextSize(15); wcName.setTextColor(0xFF1A1A2E);
        wcText.addView(wcName);
        TextView wcHint = new TextView(ctx);
        wcHint.setText("关注后留言处理注册、提现、推客管理等事宜");
        wcHint.setTextSize(12); wcHint.setTextColor(0xFF9CA3AF); wcHint.setPadding(0, dp(ctx,2), 0, 0);
        wcText.addView(wcHint);
        wcRow.addView(wcText);
        consultCard.addView(wcRow);
        root.addView(consultCard);

        // 冷启动兜底：若存在已看完未落定会话，首帧就保持"奖励确认中..."（消除"看广告赚金币"空窗）
        if (AdManager.getInstance(ctx).isRewardConfirming("earn")) {
            watchBtn.setEnabled(false);
            watchBtn.setText("奖励确认中...");
            android.util.Log.i("EarnFragment", "[冷启动] earn 存在已看完未落定会话：首帧显示奖励确认中");
        }

        // Load data
        loadDailyStatus(ctx);

        // Preload ads for the earn, turntable and checkin scenes
        if (ctx instanceof Activity) {
            AdManager.getInstance(ctx).preloadAdForScene("earn", (Activity) ctx);
            AdManager.getInstance(ctx).preloadAdForScene("turntable", (Activity) ctx);
            AdManager.getInstance(ctx).preloadAdForScene("checkin", (Activity) ctx);
        }

        // Load checkin status
        loadCheckinStatus(ctx);

        // Lottery
        loadLotteryStatus(ctx);

        // Runs once now. The anonymous runnable below re-posts itself through `this` every 30 s,
        // so punch status keeps refreshing as the hour crosses a window boundary, until the
        // activity is destroyed.
        loadPunchStatus(ctx);
        // 定时刷新打卡状态（每30s）
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (ctx instanceof Activity && ((Activity) ctx).isDestroyed()) return;
                loadPunchStatus(ctx);
                handler.postDelayed(this, 30000);
            }
        }, 30000);

        // 自愈：每5秒检查一次 watchBtn，停在"奖励确认中..."且确认已落定则恢复按钮（直到页面销毁）
        handler.postDelayed(new Runnable() {
            @Override public void run() {
                if (ctx instanceof Activity && ((Activity) ctx).isDestroyed()) return;
                if (watchBtn != null && "奖励确认中...".equals(watchBtn.getText().toString())) {
                    if (!AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                        android.util.Log.i("EarnFragment", "[自愈] 奖励确认已落定：恢复 earn 按钮正常态");
                        refreshCooldown();
                    }
                }
                handler.postDelayed(this, 5000);
            }
        }, 5000);

        // The ScrollView is returned even though loaders are still running; their results arrive
        // later through handler posts.
        return scroll;
    }

    // === Lottery ===
    private LotteryView lotteryView;
    private TextView tvLotteryCount; // 累计已转 X 次
    private TextView tvLotteryResult; // 看广告转盘赢金币
    private LinearLayout lotteryHistoryList; // 转动记录（仅缓存显示，最近10条）


    /**
     * Spin count kept on this device under local_total_spins. It is raised only in
     * setLotteryReward, so only spins whose reward call succeeded are counted.
     */
    private long totalSpins = 0;
    /**
     * In memory, every record loaded or added in this session. Persisted as a newline-joined
     * string under spin_history, trimmed to the newest 50 at each save.
     */
    private ArrayList<String> spinHistory = new ArrayList<>(); // 最近50条记录（本地缓存）

    /**
     * Converts dp to pixels rounded to nearest, using the same formula as dp().
     */
    private int dpInt(Context ctx, int dp) {
        return (int)(dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Restores the spin counter and log from prefs. Splitting on newlines and skipping empty
     * pieces means an absent value or trailing separators add no rows. Rows are appended without
     * clearing lotteryHistoryList, so this expects the empty container createView has just built.
     */
    private void loadLotteryStatus(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        totalSpins = prefs.getLong("local_total_spins", 0);
        // 加载转动记录（仅缓存显示）
        String historyStr = prefs.getString("spin_history", "");
        spinHistory.clear();
        if (!historyStr.isEmpty()) {
            for (String item : historyStr.split("\n")) {
                if (!item.isEmpty()) spinHistory.add(item);
            }
        }
        // 显示最近10条记录
        int start = Math.max(0, spinHistory.size() - 10);
        for (int i = start; i < spinHistory.size(); i++) {
            String record = spinHistory.get(i);
            final TextView recordView = new TextView(ctx);
            recordView.setText(record);
            recordView.setTextSize(12);
            recordView.setTextColor(0xFF6B7280);
            recordView.setPadding(dp(ctx,4), dp(ctx,2), dp(ctx,4), dp(ctx,2));
            lotteryHistoryList.addView(recordView);
        }
        handler.post(() -> tvLotteryCount.setText("累计已转 " + totalSpins + " 次"));
    }

    /**
     * Called on the main thread after a rewarded spin. It bumps and saves the spin count, appends
     * a timestamped record, saves the newest 50, and then posts the result text, a daily-status
     * reload and a rebuilt ten-row log.
     */
    private void setLotteryReward(int coins) {
        Context ctx = mContext;
        SharedPreferences prefs = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        totalSpins++;
        prefs.edit().putLong("local_total_spins", totalSpins).apply();
        handler.post(() -> tvLotteryCount.setText("累计已转 " + totalSpins + " 次"));
        // 记录本次转动（含抽中金额）
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
        sdf.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        String timeStr = sdf.format(new java.util.Date());
        // Example: the 7th spin paying 120 coins at 14:03:09 gives "第7次  +120  14:03:09". The
        // record holds no newline, which keeps the newline-joined storage splittable.
        String record = "第" + totalSpins + "次  +" + coins + "  " + timeStr;
        spinHistory.add(record);
        // 只保留最近50条到本地缓存
        StringBuilder sb = new StringBuilder();
        // Example: 53 entries give start 3, so entries 3–52, the newest 50, are written back.
        int start = Math.max(0, spinHistory.size() - 50);
        for (int i = start; i < spinHistory.size(); i++) {
            if (sb.length() > 0) sb.append("\n");
            sb.append(spinHistory.get(i));
        }
        prefs.edit().putString("spin_history", sb.toString()).apply();
        final String msg = "🎉 +" + coins + "金币";
        handler.post(() -> {
            tvLotteryResult.setText(msg);
            // 转动+1后刷新任务进度
            loadDailyStatus(ctx);
            // 刷新记录列表（只显示最近10条本地缓存）
            lotteryHistoryList.removeAllViews();
            int recentStart = Math.max(0, spinHistory.size() - 10);
            for (int i = recentStart; i < spinHistory.size(); i++) {
                final TextView recordView = new TextView(ctx);
                recordView.setText(spinHistory.get(i));
                recordView.setTextSize(12);
                recordView.setTextColor(0xFF6B7280);
                recordView.setPadding(dp(ctx,4), dp(ctx,2), dp(ctx,4), dp(ctx,2));
                lotteryHistoryList.addView(recordView);
            }
        });
    }

    /**
     * Builds one task row with a bold title, a grey description and a coloured reward text on the
     * right, then appends a 1px divider to parent, so consecutive calls stack rows with a divider
     * under each.
     */
    private void addTaskItem(LinearLayout parent, Context ctx, String title, String desc, String rewardText, int rewardColor) {
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(ctx,12), 0, dp(ctx,12));
        row.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout textCol = new LinearLayout(ctx);
        textCol.setOrientation(LinearLayout.VERTICAL);
        textCol.setLayoutParams(new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView titleView = new TextView(ctx);
        titleView.setText(title); titleView.setTextSize(14); titleView.setTypeface(null, Typeface.BOLD);
        textCol.addView(titleView);
        TextView descView = new TextView(ctx);
        descView.setText(desc); descView.setTextSize(12); descView.setTextColor(0xFF9CA3AF);
        textCol.addView(descView);
        row.addView(textCol);
        TextView rewardView = new TextView(ctx);
        rewardView.setText(rewardText); rewardView.setTextSize(12); rewardView.setTextColor(rewardColor);
        rewardView.setTypeface(null, Typeface.BOLD);
        row.addView(rewardView);
        parent.addView(row);
        // divider
        View divider = new View(ctx); divider.setBackgroundColor(0xFFE5E7EB);
        divider.setLayoutParams(new LinearLayout.LayoutParams(MATCH_PARENT, 1));
        parent.addView(divider);
    }

    // === 8-Sector Lottery Wheel (canvas) ===
    private class LotteryView extends View implements Runnable {
        private static final int SEGMENTS = 8;
        /**
         * Every sector carries the same label, so where the wheel stops never decides the reward;
         * the coin amount comes from the server via onSuccess.
         */
        private String[] labels = {"继续转", "继续转", "继续转", "继续转", "继续转", "继续转", "继续转", "继续转"};
        /**
         * Index-aligned with labels: onDraw reads colors[i] and labels[i] for i below SEGMENTS, so
         * both arrays need at least SEGMENTS entries.
         */
        private int[] colors = {0xFFE74C3C, 0xFFF1C40F, 0xFF2ECC71, 0xFF3498DB, 0xFF9B59B6, 0xFFE67E22, 0xFF1ABC9C, 0xFF95A5A6};
        private Paint textPaint;
        private float mDensity; // 构造时缓存，避免每次onDraw重复访问

        /**
         * Angle in degrees, never normalised; each spin adds at least 1440, and Canvas accepts any
         * float angle.
         */
        private float rotation = 0;
        private boolean spinning = false;
        /**
         * Time the current ad flow started; spin() uses it to release a stuck flow after 90 s.
         */
        private long spinStartMs = 0; // Guard: 上次广告流程起点，超时(>90s)才允许重新发起
        private float targetRotation = 0;
        private float speed = 0;
        private Random rand = new Random();
        /**
         * Shadows the outer handler inside this class, so `handler` in spin and run means this
         * one. Both post to the main looper.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        public LotteryView(Context ctx) {
            super(ctx);
            mDensity = getResources().getDisplayMetrics().density; // 缓存密度
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            setOnClickListener(v -> spin());
        }

        /**
         * Pixel conversion using the cached density, so onDraw avoids resource lookups.
         */
        private int dpI(int d) { return (int)(d * mDensity + 0.5f); }

        /**
         * Starts the ad flow and, only after a successful reward report, the animation. Example of
         * the guard: tapped at t=0 with no callback yet, a tap at t=60 s is ignored, while a tap
         * at t=95 s clears the flag and starts a new flow. Every outcome (success animation end,
         * cooldown, error, the ad's second runnable) clears spinning again.
         */
        public void spin() {
            // The result line carries the wheel's state: it is disabled during a cooldown and at
            // the daily limit, and then a tap starts no ad.
            if (!tvLotteryResult.isEnabled()) return;
            // 超时兜底：广告流程起超 90s 仍卡死，允许重新发起
            if (spinning) {
                if (System.currentTimeMillis() - spinStartMs > 90_000) {
                    spinning = false;
                    android.util.Log.w("EarnFragment", "[转盘] 上次广告请求卡死超时(90s)，允许重新发起");
                } else {
                    return; // 本地转盘动画正在转，不重复启动
                }
            }
            spinning = true;
            spinStartMs = System.currentTimeMillis();
            tvLotteryResult.setText("加载广告中...");
            // The enclosing instance's saved context; it is cast to Activity for the ad call,
            // which relies on createView having received an Activity.
            Context ctx = EarnFragment.this.mContext;
            AdManager.getInstance(ctx).showRewardTurntableAd((Activity) ctx,
                () -> AdManager.getInstance(ctx).watchAdCompleted("turntable", new AdManager.AdWatchListener() {
                @Override public void onSuccess(int reward, int coins, int cd) {
                    // 写入服务端返回的最新余额
                    ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                        .edit().putInt("local_coins", coins).apply();
                    handler.post(() -> {
                        // 广告看完后随机角度停止（不固定指定位置）
                        float randomAngle = rand.nextFloat() * 360;
                        // Example: rotation 30, nextInt(4)=2 and randomAngle 100 give 30 + 1440 +
                        // 720 + 100 = 2290. The target is always between 1440 and 2880 degrees
                        // ahead of the current angle.
                        targetRotation = rotation + 360 * 4 + rand.nextInt(4) * 360 + randomAngle;
                        speed = 0;
                        setLotteryReward(reward);
                        // Posts the view itself to start run(); spinning is still true from
                        // spin(), so the first frame proceeds.
                        LotteryView.this.handler.post(LotteryView.this);
                        // 广告冷却期间禁用转盘按钮
                        startCooldownCountdown(tvLotteryResult, cd, "点击转转盘");
                        // 按需展示插屏
                        AdManager.getInstance(ctx).maybeShowInterstitialAfterReward((Activity) ctx);
                    });
                }
                @Override public void onCooldown(int cd, int coins) {
                    // Clearing spinning here is what lets the next tap start a flow; the countdown
                    // then occupies the status line.
                    handler.post(() -> { spinning = false; startCooldownCountdown(tvLotteryResult, cd, "点击转转盘"); });
                }
                @Override public void onError(String msg) {
                    handler.post(() -> { spinning = false; tvLotteryResult.setText("广告完成，发币异常: " + msg); });
                }
            }), () -> handler.post(() -> { spinning = false; tvLotteryResult.setText("点击转转盘"); }));
        }

        /**
         * One animation frame: each frame moves 12 % of the remaining distance. Example: from a
         * 2000-degree gap the remainder shrinks by a factor 0.88 per frame and drops below 1 after
         * about 60 frames, roughly one second at 16 ms per frame.
         */
        @Override public void run() {
            if (!spinning) return;
            float diff = targetRotation - rotation;
            // Snaps exactly onto the target to end the easing tail, then clears spinning so frames
            // stop and taps can start a new flow.
            if (Math.abs(diff) < 1f) {
                rotation = targetRotation;
                spinning = false;
                // 转动完成后刷新每日状态
                handler.postDelayed(() -> loadDailyStatus(mContext), 500);
                invalidate(); return;
            }
            speed = diff * 0.12f;
            rotation += speed;
            invalidate();
            // A 16 ms delay gives about 60 frames per second until the snap branch returns without
            // re-posting.
            handler.postDelayed(this, 16);
        }

        /**
         * Draws ring, sectors, labels, centre pin and a fixed pointer. The radius is half the
         * smaller side minus 10dp, leaving room for the ring and pointer. Example: a 1080×480 px
         * view at density 2 gives radius 240 − 20 = 220 px.
         */
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            float cx = w / 2f, cy = h / 2f;
            float radius = Math.min(w, h) / 2f - dpI(10);
            // Outer ring
            Paint outerRing = new Paint(Paint.ANTI_ALIAS_FLAG);
            outerRing.setColor(0xFF1A1A2E); outerRing.setStyle(Paint.Style.STROKE); outerRing.setStrokeWidth(dpI(4));
            canvas.drawCircle(cx, cy, radius + dpI(2), outerRing);
            outerRing.setStyle(Paint.Style.FILL);
            // Draw 8 segments
            Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            float segAngle = 360f / SEGMENTS;
            for (int i = 0; i < SEGMENTS; i++) {
                // Canvas arc angles run clockwise from the positive x axis, so at rotation 0
                // sector 0 spans 0°–45°, and adding rotation turns every sector together.
                float startAngle = rotation + i * segAngle;
                segPaint.setColor(colors[i]);
                RectF oval = new RectF(cx-radius, cy-radius, cx+radius, cy+radius);
                canvas.drawArc(oval, startAngle, segAngle, true, segPaint);
                Paint line = new Paint();
                line.setColor(0xFFFFFFFF); line.setStrokeWidth(2);
                double rad = (float) Math.toRadians(startAngle);
                canvas.drawLine(cx, cy, cx+(float)Math.cos(rad)*radius, cy+(float)Math.sin(rad)*radius, line);
            }
            // Text labels
            textPaint.setTextSize(radius * 0.08f);
            for (int i = 0; i < SEGMENTS; i++) {
                // Each label sits at its sector's mid-angle, 65 % of the way out. The canvas is
                // rotated about that point so the text runs along the radius, and save/restore
                // keeps the rotation from reaching later draws.
                float angle = rotation + i * segAngle + segAngle / 2;
                double rad = (float) Math.toRadians(angle);
                float tx = cx + (float)Math.cos(rad) * radius * 0.65f;
                // drawText positions by baseline, so a third of the text size is added to move the
                // glyphs roughly to the centre of the point.
                float ty = cy + (float)Math.sin(rad) * radius * 0.65f + textPaint.getTextSize()/3;
                canvas.save(); canvas.rotate(rotation + i*segAngle + segAngle/2, tx, ty);
                canvas.drawText(labels[i], tx, ty, textPaint); canvas.restore();
            }
            // Center pin
            Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
            pin.setColor(0xFFFF7A00); canvas.drawCircle(cx, cy, radius * 0.15f, pin);
            // textPaint is shared with the labels, so size and colour are set again before the
            // centre character is drawn.
            textPaint.setTextSize(radius * 0.08f); textPaint.setColor(0xFFFFFFFF);
            canvas.drawText("转", cx, cy + textPaint.getTextSize()/3, textPaint);
            // Pointer
            Paint ptr = new Paint(Paint.ANTI_ALIAS_FLAG);
            ptr.setColor(0xFFE74C3C);
            Path triangle = new Path();
            // The pointer tip sits 8dp above the wheel's top edge with a 16dp-wide base 10dp below
            // it; it stays fixed while the wheel turns underneath.
            float py = cy - radius - dpI(8);
            triangle.moveTo(cx - dpI(8), py + dpI(10));
            triangle.lineTo(cx, py); triangle.lineTo(cx + dpI(8), py + dpI(10));
            triangle.close();
            canvas.drawPath(triangle, ptr);
        }
    }

    // === Data loading & UI ===
    private int earnCount = 0, staminaCount = 0, turntableCount = 0;
    /**
     * Limits in force until the first daily status arrives; every enable/limit-label decision
     * compares against these.
     */
    private int maxEarn = 60, maxStamina = 45, maxTurntable = 50;
    private TextView earnProgressText, staminaProgressText, turntableProgressText;
    private Button checkinBtn;
    private TextView checkinStatusView;

    private Context mContext;

    /**
     * Epoch-millisecond end of the earn and wheel cooldowns; 0 means no cooldown, and the ticker
     * resets each to 0 when it expires.
     */
    private long watchCdEndTs = 0, lotteryCdEndTs = 0;
    /**
     * Non-null exactly while a ticker runnable is scheduled, so at most one ticker drives both
     * cooldowns.
     */
    private Runnable cdTicker = null;

    /**
     * dp to pixels rounded to nearest: 12dp at density 2.625 is 31.5, plus 0.5 truncates to 32.
     */
    private int dp(Context ctx, int value) {
        return (int)(value * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Unrounded variant for float drawing sizes.
     */
    private float dpF(Context ctx, float value) {
        return value * ctx.getResources().getDisplayMetrics().density;
    }

    // === 每日签到 ===
    private void loadCheckinStatus(Context ctx) {
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://api.rewards.example/api/user/checkin/today"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                // HttpURLConnection throws from getInputStream on an HTTP error status, which
                // lands in the silent catch.
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                org.json.JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    boolean checked = data.optBoolean("checked", false);
                    // A missing streak defaults to 1, so a checked account always shows at least
                    // one day.
                    int streak = data.optInt("streak", 1);
                    handler.post(() -> updateCheckinUI(checked, streak));
                }
            } catch (Throwable e) {
                // A failed read still releases a button left on its in-progress label.
                handler.post(() -> { if ("看广告签到...".equals(checkinBtn.getText().toString())) updateCheckinUI(false, 0); });
            }
        }).start();
    }

    /**
     * Disables the button, arms a watchdog, shows the check-in ad, and after the ad posts its
     * parameters to the server. Each terminal path sets cbDone and restores the button, either
     * directly or through loadCheckinStatus.
     */
    private void doCheckin(Context ctx) {
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) { Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        if (!(ctx instanceof Activity)) { Toast.makeText(ctx, "内部错误", Toast.LENGTH_SHORT).show(); return; }
        Activity act = (Activity) ctx;
        checkinBtn.setEnabled(false);
        checkinBtn.setText("看广告签到...");
        // Guard: 广告回调兜底（主回调成功后会置 done，不会误复位）
        final boolean[] cbDone = {false};
        // Guard: 广告仍在进行时延后复查（最多12次，每次15s），不误复位按钮
        final int[] cbRetry = {0};
        final Runnable[] cbRef = {null};
        // Runs first at 25 s. While the check-in ad is still in flight it re-checks every 15 s up
        // to 12 times, so the last check comes at 25 + 12×15 = 205 s. It then marks the flow done
        // and reloads server status instead of resetting the button itself.
        cbRef[0] = () -> {
            if (cbDone[0]) return;
            if (AdManager.getInstance(ctx).isAdInFlight("checkin") && cbRetry[0] < 12) {
                cbRetry[0]++;
                android.util.Log.i("EarnFragment", "[签到看门狗] checkin 广告仍在进行：保持广告任务，延后复查 " + cbRetry[0]);
                handler.postDelayed(cbRef[0], 15000);
                return;
            }
            cbDone[0] = true;
            loadCheckinStatus(ctx);
        };
        handler.postDelayed(cbRef[0], 25000);
        // 成功/失败回调直接在 Runnable 内处理
        AdManager am = AdManager.getInstance(ctx);
        // The first runnable runs when the ad finishes and reports it; the second is the ad's
        // other outcome and only restores the button.
        am.showRewardCheckinAd(act, () -> {
            // 看完时读取本次广告的参数
            final int ecpm = am.getLastEcpm();
            final String rsInfo = am.getLastRsInfo();
            final String clientTransId = am.getLastClientTransId();
            new Thread(() -> {
                try {
                    java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://api.rewards.example/api/user/checkin"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("ecpm", ecpm);
                    // Nulls become empty strings because org.json's put with a null value removes
                    // the key, and these fields are always sent.
                    body.put("rs_info", rsInfo != null ? rsInfo : "");
                    body.put("client_trans_id", clientTransId != null ? clientTransId : "");
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    os.flush(); os.close();
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                    // optInt returns 0 for an absent field, so a body without "code" takes this
                    // success branch as well.
                    if (resp.optInt("code") == 0) {
                        org.json.JSONObject data = resp.optJSONObject("data");
                        // With no data object nothing is posted and cbDone stays false, so the
                        // watchdog eventually reloads the status and restores the button.
                        if (data != null) {
                            final boolean checked = data.optBoolean("checked", false);
                            final int reward = data.optInt("reward", 0);
                            final int streak = data.optInt("streak", 0);
                            final String msg = data.optString("message", "");
                            handler.post(() -> {
                                cbDone[0] = true;
                                // A confirmed check-in locks the button through updateCheckinUI;
                                // otherwise the button is restored here.
                                if (checked) { updateCheckinUI(true, streak); }
                                else { checkinBtn.setEnabled(true); checkinBtn.setText("签到"); }
                                loadDailyStatus(ctx);
                                loadCheckinStatus(ctx);
                                // A reward toast takes precedence over the server message, and
                                // only a paid check-in triggers the optional interstitial.
                                if (reward > 0) {
                                    Toast.makeText(ctx, "签到成功！获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
                                    // 签到得币后按需触发插屏
                                    AdManager.getInstance(ctx).maybeShowInterstitialAfterReward(act);
                                } else if (!msg.isEmpty()) {
                                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    } else {
                        // A non-zero code restores the button, shows the server message, and
                        // re-queries status in case the check-in was in fact recorded.
                        handler.post(() -> { cbDone[0] = true; checkinBtn.setEnabled(true); checkinBtn.setText("签到");
                            Toast.makeText(ctx, "签到失败: " + resp.optString("message", "未知错误"), Toast.LENGTH_SHORT).show();
                            loadCheckinStatus(ctx);
                        });
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    // Network or JSON failure: the button is restored and status re-queried so it
                    // matches the server.
                    handler.post(() -> { cbDone[0] = true; checkinBtn.setEnabled(true); checkinBtn.setText("签到");
                        Toast.makeText(ctx, "签到网络异常", Toast.LENGTH_SHORT).show();
                        loadCheckinStatus(ctx);
                    });
                }
            }).start();
        }, () -> handler.post(() -> {
            cbDone[0] = true;
            checkinBtn.setEnabled(true); checkinBtn.setText("签到");
            loadCheckinStatus(ctx);
        }));
    }

    /**
     * The preserve check applies only when checked is false, so a confirmed check-in always
     * overrides an in-progress ad label.
     */
    private void updateCheckinUI(boolean checked, int streak) {
        // 广告进行中不强复位签到按钮
        if (!checked && AdManager.getInstance(mContext).shouldPreserveAdTask("checkin", checkinBtn.getText().toString())) {
            android.util.Log.i("EarnFragment", "[签到状态同步] checkin 广告进行中：保持广告任务，不复位按钮");
            return;
        }
        if (checked) {
            checkinBtn.setText("已签到");
            checkinBtn.setEnabled(false);
            checkinBtn.setBackgroundColor(0xFF10B981);
            checkinStatusView.setText("已连续签到 " + streak + " 天");
            checkinStatusView.setTextColor(0xFF10B981);
        } else {
            checkinBtn.setText("签到");
            checkinBtn.setEnabled(true);
            checkinBtn.setBackgroundColor(0xFFFF7A00);
            checkinStatusView.setText("点击签到领金币 · 连续签到加成");
            checkinStatusView.setTextColor(0xFF9CA3AF);
        }
    }

    /**
     * Combines three sources: the cached local_coins shown at once, the server wallet fetched on a
     * worker thread, and AdManager's daily counts. The wallet request and the status callback are
     * independent, so either may finish first.
     */
    private void loadDailyStatus(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");
        // 先用本地缓存显示
        int local = prefs.getInt("local_coins", 0);
        handler.post(() -> balanceView.setText(String.valueOf(local)));
        // Logged out: no network, just a redraw from the counts already in the fields.
        if (token.isEmpty()) {
            handler.post(() -> updateDailyProgressUI());
            return;
        }
        // 从服务器获取实时金币数（只显示真实余额）
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://api.rewards.example/api/user/wallet"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(6000); conn.setReadTimeout(6000);
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                if (resp.optInt("code") == 0) {
                    org.json.JSONObject data = resp.optJSONObject("data");
                    if (data != null) {
                        final int coins = data.optInt("coins", 0);
                        // 同步到 SharedPreferences 作为本地缓存
                        prefs.edit().putInt("local_coins", coins).apply();
                        handler.post(() -> balanceView.setText(String.valueOf(coins)));
                    }
                }
                conn.disconnect();
            } catch (Throwable ignored) {}
        }).start();
        // 用 AdManager.getDailyStatus 覆盖各按钮文案
        AdManager.getInstance(ctx).getDailyStatus(new AdManager.DailyStatusListener() {
            // Stores the counts and limits before posting, so the posted UI code and any later
            // watchAd limit check see the new values.
            @Override public void onStatus(int earnDone, int staminaDone, int turntableDone, int earnMax, int staminaMax, int turntableMax) {
                // 保存原始数据
                earnCount = earnDone; staminaCount = staminaDone; turntableCount = turntableDone;
                maxEarn = earnMax; maxStamina = staminaMax; maxTurntable = turntableMax;
                handler.post(() -> {
                    if (progressView != null) progressView.setText("赚钱页已看 " + earnCount + " / " + maxEarn);
                    // getCooldownRemainSec is static and keyed by scene name; its value in seconds
                    // feeds the ticker.
                    int earnCd = AdManager.getCooldownRemainSec("earn");
                    // 赚钱页按钮
                    if (watchBtn != null) {
                        // 广告进行中：保持广告任务态，不强复位按钮
                        if (AdManager.getInstance(mContext).shouldPreserveAdTask("earn", watchBtn.getText().toString())) {
                            android.util.Log.i("EarnFragment", "[每日状态同步] earn 广告进行中：保持广告任务，不复位按钮");
                        } else if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                            // 看完待确认：保持禁点，显示奖励确认中
                            watchBtn.setEnabled(false); watchBtn.setText("奖励确认中...");
                            android.util.Log.i("EarnFragment", "[每日状态同步] earn 已看完待确认：保持禁点，显示奖励确认中");
                        } else if (earnCd > 0) {
                            watchBtn.setEnabled(false);
                            startCooldownCountdown(watchBtn, earnCd);
                        } else {
                            watchBtn.setEnabled(earnCount < maxEarn);
                            watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
                        }
                    }
                    // 转盘按钮
                    if (tvLotteryResult != null) {
                        int turntableCd = AdManager.getCooldownRemainSec("turntable");
                        // The wheel follows the same order but has no confirming step.
                        if (AdManager.getInstance(mContext).shouldPreserveAdTask("turntable", tvLotteryResult.getText().toString())) {
                            android.util.Log.i("EarnFragment", "[每日状态同步] turntable 广告进行中：保持广告任务，不复位按钮");
                        } else if (turntableCd > 0) {
                            tvLotteryResult.setEnabled(false);
                            startCooldownCountdown(tvLotteryResult, turntableCd, "点击转转盘");
                        } else {
                            tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                            tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
                        }
                    }
                    updateSceneProgressUI();
                });
            }
            @Override public void onError(String error) {
                // On failure only the locally known counts are redrawn, using the fallback path.
                handler.post(() -> updateDailyProgressUI());
            }
        });
    }

    /**
     * Fallback redraw with no cooldown lookup. Instead of reading the cooldown, it keeps any label
     * containing "冷却" so a running countdown is not overwritten by the idle text.
     */
    private void updateDailyProgressUI() {
        if (progressView != null) progressView.setText("赚钱页已看 " + earnCount + " / " + maxEarn);
        if (watchBtn != null) {
            if (AdManager.getInstance(mContext).shouldPreserveAdTask("earn", watchBtn.getText().toString())) {
                android.util.Log.i("EarnFragment", "[本地兜底] earn 广告进行中：保持广告任务，不复位按钮");
            } else if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                watchBtn.setEnabled(false); watchBtn.setText("奖励确认中...");
                android.util.Log.i("EarnFragment", "[本地兜底] earn 已看完待确认：保持禁点，显示奖励确认中");
            } else {
                watchBtn.setEnabled(earnCount < maxEarn);
                if (watchBtn.getText().toString().contains("冷却")) {
                    // keep cooldown text
                } else {
                    watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
                }
            }
        }
        updateSceneProgressUI();
    }
    /**
     * Writes "已看 X / Y" for each scene from the count and limit fields; null checks allow calls
     * before the views exist.
     */
    private void updateSceneProgressUI() {
        if (earnProgressText != null) earnProgressText.setText("已看 " + earnCount + " / " + maxEarn);
        if (staminaProgressText != null) staminaProgressText.setText("已看 " + staminaCount + " / " + maxStamina);
        if (turntableProgressText != null) turntableProgressText.setText("已看 " + turntableCount + " / " + maxTurntable);
    }

    /**
     * Guards run in order: login, the local daily limit, then a pending reward confirmation; each
     * fails with a toast and leaves the button untouched.
     */
    private void watchAd(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE);
        if (prefs.getString("token", "").isEmpty()) {
            Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show(); return;
        }
        if (earnCount >= maxEarn) {
            Toast.makeText(ctx, "今日已达上限", Toast.LENGTH_SHORT).show(); return;
        }
        // Guard: 已看完待确认时，禁止发起新广告（防重复发起）
        if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
            Toast.makeText(ctx, "上一条奖励确认中，请稍候", Toast.LENGTH_SHORT).show(); return;
        }
        watchBtn.setEnabled(false); watchBtn.setText("加载广告...");
        // Guard: 90秒兜底，按钮仍停在"加载广告..."时按广告状态处理
        handler.postDelayed(() -> {
            if (watchBtn != null && "加载广告...".equals(watchBtn.getText().toString())) {
                if (AdManager.getInstance(mContext).isAdInFlight("earn")) {
                    // 广告仍在进行，不剥夺广告任务权，让其正常走完
                    android.util.Log.i("EarnFragment", "[90s兜底] earn 广告仍在进行：保持广告任务，不复位按钮");
                    return;
                }
                if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                    watchBtn.setEnabled(false); watchBtn.setText("奖励确认中...");
                    android.util.Log.i("EarnFragment", "[90s兜底] earn 已看完待确认：保持禁点，显示奖励确认中");
                    return;
                }
                // 空广告/无onAdComplete，恢复按钮
                watchBtn.setEnabled(true); watchBtn.setText("看广告赚金币");
            }
        }, 90000);
        // Show ad first, then call watchAdCompleted callback on reward
        if (!(ctx instanceof android.app.Activity)) {
            Toast.makeText(ctx, "内部错误", Toast.LENGTH_SHORT).show();
            watchBtn.setEnabled(true); watchBtn.setText("看广告赚金币");
            return;
        }
        AdManager.getInstance(ctx).showRewardEarnAd((android.app.Activity) ctx, () -> {
            AdManager.getInstance(ctx).watchAdCompleted("earn", new AdManager.AdWatchListener() {
                @Override public void onSuccess(int reward, int coins, int cd) {
                    // Raised locally so the limit guard in watchAd holds until the next daily
                    // status replaces the count.
                    earnCount++;
                    // 服务端返回的 coins 即最新余额，直接写入 local_coins 供赚金币页读取
                    ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE)
                        .edit().putInt("local_coins", coins).apply();
                    handler.post(() -> {
                        watchBtn.setEnabled(false);
                        // Set immediately so the label changes at once rather than waiting for the
                        // ticker's first post.
                        watchBtn.setText("冷却 " + AdManager.formatCooldown(cd));
                        balanceView.setText(String.valueOf(coins));
                        startCooldownCountdown(watchBtn, cd);
                        loadDailyStatus(ctx);
                        Toast.makeText(ctx, "🎬 广告完成，获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
                        AdManager.getInstance(ctx).maybeShowInterstitialAfterReward((Activity) ctx);
                    });
                }
                // The server reports a cooldown instead of paying; the balance it returns is still
                // shown.
                @Override public void onCooldown(int cd, int coins) {
                    handler.post(() -> {
                        watchBtn.setEnabled(false); watchBtn.setText("冷却 " + AdManager.formatCooldown(cd));
                        balanceView.setText(String.valueOf(coins));
                        startCooldownCountdown(watchBtn, cd);
                    });
                }
                // If AdManager still holds an unconfirmed reward, the button stays locked so the
                // same reward is not chased with another ad.
                @Override public void onError(String msg) {
                    handler.post(() -> {
                        // 不强制重新发起广告：已看完则保持禁点待确认（避免重复看广告）
                        if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                            watchBtn.setEnabled(false); watchBtn.setText("奖励确认中...");
                            android.util.Log.i("EarnFragment", "[上报失败] earn 已看完待确认：保持禁点，交回前台对账");
                        } else {
                            watchBtn.setText("看广告赚金币"); watchBtn.setEnabled(true);
                            Toast.makeText(ctx, "金币发放异常: " + msg, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            });
        }, () -> { watchBtn.setEnabled(true); watchBtn.setText("看广告赚金币"); });
    }

    // === 4轮值打卡 ===
    private Map<String, LinearLayout> punchRowMap = new HashMap<>();
    private Map<String, Button> punchBtnMap = new HashMap<>();
    private Map<String, TextView> punchStatusMap = new HashMap<>();

    /**
     * Without a token nothing happens. Otherwise it fetches all slots on a worker thread and posts
     * one updatePunchUI call per slot; failures are swallowed, leaving rows as they were.
     */
    private void loadPunchStatus(Context ctx) {
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) return;
        new Thread(() -> {
            try {
                java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://api.rewards.example/api/punch/list"));
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setConnectTimeout(8000); conn.setReadTimeout(8000);
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder(); String line;
                while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                org.json.JSONObject data = resp.optJSONObject("data");
                if (data != null) {
                    org.json.JSONArray slots = data.optJSONArray("slots");
                    if (slots != null) {
                        for (int i = 0; i < slots.length(); i++) {
                            org.json.JSONObject slot = slots.getJSONObject(i);
                            // Must match a punchConfigs key, or updatePunchUI returns early for
                            // this slot.
                            final String type = slot.optString("type", "");
                            final boolean canPunch = slot.optBoolean("canPunch", false);
                            final boolean punched = slot.optBoolean("punched", false);
                            final int reward = slot.optInt("reward", 0);
                            final String timeRange = slot.optString("timeRange", "");
                            handler.post(() -> updatePunchUI(type, canPunch, punched, reward, timeRange));
                        }
                    }
                }
                conn.disconnect();
            } catch (Throwable e) {}
        }).start();
    }

    /** 本地判断是否在打卡时间范围内（北京时间） */
    private boolean isPunchTime(String type) {
        java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Shanghai"));
        int hour = cal.get(java.util.Calendar.HOUR_OF_DAY);
        switch (type) {
            case "punch_breakfast": return hour >= 5 && hour < 9;      // 05:00~09:00
            case "punch_lunch":     return hour >= 11 && hour < 14;  // 11:00~14:00
            case "punch_dinner":    return hour >= 17 && hour < 20;  // 17:00~20:00
            case "punch_night":     return hour >= 23 || hour < 0;   // 23:00~00:00
            default: return false;
        }
    }

    /**
     * Sets one punch row from a server slot. Completed wins; otherwise the button is enabled only
     * when the server's canPunch and the local time window agree, and every other case shows the
     * waiting state.
     */
    private void updatePunchUI(String type, boolean canPunch, boolean punched, int reward, String timeRange) {
        Button btn = punchBtnMap.get(type);
        TextView status = punchStatusMap.get(type);
        if (btn == null || status == null) return;
        // 广告进行中不强复位打卡按钮
        if (!punched && AdManager.getInstance(mContext).shouldPreserveAdTask("checkin", btn.getText().toString())) {
            android.util.Log.i("EarnFragment", "[打卡状态同步] " + type + " 广告进行中：保持广告任务，不复位按钮");
            return;
        }
        if (punched) {
            btn.setText("已完成"); btn.setEnabled(false); btn.setBackgroundColor(0xFF10B981);
            if (reward > 0) {
                status.setText("已完成 · 获得 " + reward + " 金币");
                status.setTextColor(0xFF10B981);
            } else {
                status.setText("已完成");
                status.setTextColor(0xFF10B981);
            }
        } else if (canPunch && isPunchTime(type)) {
            btn.setText("打卡"); btn.setEnabled(true); btn.setBackgroundColor(0xFFFF7A00);
            status.setText("可打卡 · " + timeRange);
            status.setTextColor(0xFFFF7A00);
        } else {
            btn.setText("等待"); btn.setEnabled(false); btn.setBackgroundColor(0xFF9CA3AF);
            status.setText("非打卡时间 · " + timeRange);
            status.setTextColor(0xFF9CA3AF);
        }
    }

    /**
     * Refuses outside the local time window, then shows the punch ad and posts punchType with the
     * ad parameters. Every outcome ends in loadPunchStatus, which restores the button from server
     * state rather than resetting it directly. A non-Activity context returns silently.
     */
    private void doPunch(Context ctx, String type, String typeLabel) {
        String token = ctx.getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) { Toast.makeText(ctx, "请先登录", Toast.LENGTH_SHORT).show(); return; }
        if (!(ctx instanceof Activity)) return;
        Activity act = (Activity) ctx;

        // 只允许在有效打卡时间内点击
        if (!isPunchTime(type)) {
            handler.post(() -> {
                Toast.makeText(ctx, "当前不在打卡时间，无法打卡", Toast.LENGTH_SHORT).show();
                loadPunchStatus(ctx);
            });
            return;
        }

        Button btn = punchBtnMap.get(type);
        // "加载广告..." stays on the button until a later loadPunchStatus response rewrites it through
        // updatePunchUI.
        if (btn != null) { btn.setEnabled(false); btn.setText("加载广告..."); }

        // 成功/失败回调直接在 Runnable 内处理
        AdManager am = AdManager.getInstance(ctx);
        am.showRewardPunchAd(act, () -> {
            final int ecpm = am.getLastEcpm();
            final String rsInfo = am.getLastRsInfo();
            final String clientTransId = am.getLastClientTransId();
            new Thread(() -> {
                try {
                    java.net.URL url = new java.net.URL(QqhkApplication.apiUrl("https://api.rewards.example/api/punch/do"));
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Authorization", "Bearer " + token);
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(10000); conn.setReadTimeout(10000);
                    org.json.JSONObject body = new org.json.JSONObject();
                    body.put("punchType", type);
                    body.put("ecpm", ecpm);
                    body.put("rs_info", rsInfo != null ? rsInfo : "");
                    body.put("client_trans_id", clientTransId != null ? clientTransId : "");
                    java.io.OutputStream os = conn.getOutputStream();
                    os.write(body.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
                    os.flush(); os.close();
                    java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder(); String line;
                    while ((line = reader.readLine()) != null) sb.append(line); reader.close();
                    org.json.JSONObject resp = new org.json.JSONObject(sb.toString());
                    if (resp.optInt("code") == 0) {
                        org.json.JSONObject data = resp.optJSONObject("data");
                        if (data != null) {
                            boolean punched = data.optBoolean("punched", false);
                            int reward = data.optInt("reward", 0);
                            // Only a punch that is recorded and pays more than 0 counts as
                            // success; a recorded zero-reward punch takes the message path.
                            if (punched && reward > 0) {
                                handler.post(() -> {
                                    Toast.makeText(ctx, typeLabel + "成功！获得 " + reward + " 金币", Toast.LENGTH_SHORT).show();
                                    loadPunchStatus(ctx);
                                    loadDailyStatus(ctx);
                                    // 打卡得币后按需触发插屏
                                    AdManager.getInstance(ctx).maybeShowInterstitialAfterReward(act);
                                });
                            } else {
                                String msg = data.optString("message", "打卡失败");
                                handler.post(() -> {
                                    Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                                    loadPunchStatus(ctx);
                                });
                            }
                        }
                    } else {
                        handler.post(() -> {
                            Toast.makeText(ctx, typeLabel + "失败: " + resp.optString("message", "未知错误"), Toast.LENGTH_SHORT).show();
                            loadPunchStatus(ctx);
                        });
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    handler.post(() -> {
                        Toast.makeText(ctx, typeLabel + "网络异常", Toast.LENGTH_SHORT).show();
                        loadPunchStatus(ctx);
                    });
                }
            }).start();
        }, () -> handler.post(() -> loadPunchStatus(ctx)));
    }

    // === 秒级倒计时 ===
    /** 启动赚钱页按钮的秒级倒计时 */
    private void startCooldownCountdown(TextView btn, int cooldownSec) {
        if (btn == null) return;
        watchCdEndTs = System.currentTimeMillis() + Math.max(cooldownSec, 0) * 1000L;
        ensureCdTicker();
    }

    /** 转盘的秒级倒计时（结束文案固定为"点击转转盘"） */
    private void startCooldownCountdown(TextView btn, int cooldownSec, String endText) {
        if (btn == null) return;
        lotteryCdEndTs = System.currentTimeMillis() + Math.max(cooldownSec, 0) * 1000L;
        ensureCdTicker();
    }

    /**
     * One runnable serves both cooldowns. It is posted immediately, then every second while either
     * is active, and clears cdTicker when both end so a later call schedules a new one. Starting a
     * cooldown while it already runs just moves the end time.
     */
    private void ensureCdTicker() {
        if (cdTicker != null) return;
        cdTicker = new Runnable() {
            @Override public void run() {
                long now = System.currentTimeMillis();
                boolean alive = false;
                if (watchCdEndTs > 0) {
                    long rem = watchCdEndTs - now;
                    if (rem > 0) {
                        alive = true;
                        // Rounding up keeps the label from reading 0 while time remains: 44001 ms
                        // shows 45 s, and 1 ms shows 1 s.
                        int sec = (int) Math.ceil(rem / 1000.0);
                        if (watchBtn != null) {
                            watchBtn.setEnabled(false);
                            watchBtn.setText("冷却 " + AdManager.formatCooldown(sec));
                        }
                    } else {
                        // Resetting to 0 makes the restore happen once; later ticks skip this
                        // scene.
                        watchCdEndTs = 0;
                        if (watchBtn != null) {
                            watchBtn.setEnabled(earnCount < maxEarn);
                            watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
                        }
                    }
                }
                if (lotteryCdEndTs > 0) {
                    long rem = lotteryCdEndTs - now;
                    if (rem > 0) {
                        alive = true;
                        int sec = (int) Math.ceil(rem / 1000.0);
                        if (tvLotteryResult != null) {
                            tvLotteryResult.setEnabled(false);
                            tvLotteryResult.setText("冷却 " + AdManager.formatCooldown(sec));
                        }
                    } else {
                        lotteryCdEndTs = 0;
                        if (tvLotteryResult != null) {
                            tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                            tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
                        }
                    }
                }
                // alive is false only when neither cooldown has time left, which ends the loop.
                if (alive) handler.postDelayed(this, 1000);
                else cdTicker = null;
            }
        };
        handler.post(cdTicker);
    }

    /** 回前台时调用，立即刷新冷却状态 */
    public void refreshCooldown() {
        // 赚钱页按钮
        if (watchBtn != null) {
            // 广告进行中：不强复位按钮，让广告任务自己终结
            if (AdManager.getInstance(mContext).shouldPreserveAdTask("earn", watchBtn.getText().toString())) {
                android.util.Log.i("EarnFragment", "[回前台] earn 广告进行中：保持广告任务，不复位按钮");
            } else if (AdManager.getInstance(mContext).isRewardConfirming("earn")) {
                // 看完待确认：保持禁点+奖励确认中，避免重复看广告
                watchBtn.setEnabled(false); watchBtn.setText("奖励确认中...");
                android.util.Log.i("EarnFragment", "[回前台] earn 已看完待确认：保持禁点，显示奖励确认中");
            } else {
            // A remaining cooldown restarts the ticker with a fresh end time, correcting any drift
            // while the screen was away.
            int earnCd = AdManager.getCooldownRemainSec("earn");
            if (earnCd > 0) {
                startCooldownCountdown(watchBtn, earnCd);
            } else {
                watchBtn.setEnabled(earnCount < maxEarn);
                watchBtn.setText(earnCount >= maxEarn ? "赚钱页今日已达上限" : "看广告赚金币");
            }
            }
        }
        // 转盘按钮
        if (tvLotteryResult != null) {
            // 广告进行中：不强复位按钮
            if (AdManager.getInstance(mContext).shouldPreserveAdTask("turntable", tvLotteryResult.getText().toString())) {
                android.util.Log.i("EarnFragment", "[回前台] turntable 广告进行中：保持广告任务，不复位按钮");
            } else {
            int turntableCd = AdManager.getCooldownRemainSec("turntable");
            if (turntableCd > 0) {
                startCooldownCountdown(tvLotteryResult, turntableCd, "点击转转盘");
            } else {
                // No cooldown left: enabled state and label follow turntableCount against
                // maxTurntable.
                tvLotteryResult.setEnabled(turntableCount < maxTurntable);
                tvLotteryResult.setText(turntableCount >= maxTurntable ? "今日已达上限" : "点击转转盘");
            }
            }
        }
    }
}
