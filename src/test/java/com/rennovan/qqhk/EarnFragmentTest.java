/*
 * Exercises MainActivity's earn tab against the stub server: the balance card, a rewarded ad with
 * its cooldown and daily count, the lottery wheel, daily check-in and meal punch windows. Views
 * are found by their visible text, network effects are awaited with waitFor, and the main looper
 * is advanced by hand where timers matter. Two tests change JVM-wide state, the API base property
 * and the JDK's time zone cache. The property is restored inside its test, and the zone entry in
 * the @After method.
 */
package com.rennovan.qqhk;

import static com.rennovan.qqhk.TestServer.waitFor;
import static com.rennovan.qqhk.Views.find;
import static com.rennovan.qqhk.Views.text;
import static com.rennovan.qqhk.Views.textStarting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EarnFragmentTest {
    @Rule
    public TestServer api = new TestServer();

    /**
     * Builds a fresh MainActivity on the earn tab at each call and waits until the daily ad
     * counter is shown.
     */
    private View earnTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab", MainActivity.TAB_EARN)).setup().get();
        View root = activity.getWindow().getDecorView();
        // Either counter text is accepted, so a second visit after one watched ad ("赚钱页已看 1 / 60")
        // also passes.
        waitFor(() -> text(root, "赚钱页已看 0 / 60") != null || textStarting(root, "赚钱页已看 1") != null);
        return root;
    }

    /** The big number under "我的金币". */
    private static String balance(View root) {
        // The number is the label's next sibling in the same card, at index 1.
        ViewGroup card = (ViewGroup) text(root, "我的金币").getParent();
        return ((TextView) card.getChildAt(1)).getText().toString();
    }

    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void balanceCardShowsTheWalletCoins() {
        api.server.grant(api.loginAs("13800000001"), "test", 1234, "种子");
        View root = earnTab();
        waitFor(() -> balance(root).equals("1234"));
        // The wallet amount is also kept in the app's "qqhk_data" preferences under "local_coins".
        assertEquals(1234, RuntimeEnvironment.getApplication()
                .getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).getInt("local_coins", 0));
    }

    @Test
    public void watchingAnAdPaysCoinsThenCoolsDownAndCounts() {
        api.loginAs("13800000001");
        View root = earnTab();
        Button watch = (Button) text(root, "看广告赚金币");
        watch.performClick();
        waitFor(() -> balance(root).equals("100"));
        // One ad pays 100 coins on a zero balance, so the card and the toast show the same 100.
        assertEquals("🎬 广告完成，获得 100 金币", toast());
        waitFor(() -> text(root, "赚钱页已看 1 / 60") != null);
        assertTrue(watch.getText().toString().startsWith("冷却 00:"));
        assertFalse(watch.isEnabled());

        // A newly built activity still shows the count and a cooldown, so both outlive the first
        // screen.
        View again = earnTab();
        waitFor(() -> text(again, "赚钱页已看 1 / 60") != null);
        assertTrue(((TextView) find(again, v -> v instanceof Button
                && ((Button) v).getText().toString().startsWith("冷却"))).getText().length() > 0);
    }

    @Test
    public void rewardCutOffFromTheServerIsConfirmedBackInTheForeground() throws Exception {
        rewardCutOffIsConfirmedBackInTheForeground(false);
    }

    /** The button's self-heal still runs when the button was idle at its first 5 s check. */
    @Test
    public void rewardCutOffAfterAnIdleFirstCheckIsConfirmedToo() throws Exception {
        rewardCutOffIsConfirmedBackInTheForeground(true);
    }

    /**
     * Breaks the reward confirmation and then lets it recover: the API base points at a closed
     * port while the ad is watched, is put back, and the activity is paused and resumed. After
     * that the button must reach its cooldown, and a new earn tab must show 100 coins and a count
     * of 1.
     */
    private void rewardCutOffIsConfirmedBackInTheForeground(boolean idleFirst) throws Exception {
        api.loginAs("13800000001");
        ActivityController<MainActivity> start = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab", MainActivity.TAB_EARN)).setup();
        View root = start.get().getWindow().getDecorView();
        waitFor(() -> text(root, "赚钱页已看 0 / 60") != null);
        // Advances the looper 5 s before the click, so the button's first periodic check runs
        // while it is idle.
        if (idleFirst) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Button watch = (Button) text(root, "看广告赚金币");
        String base = System.getProperty("qqhk.api.base");
        int closedPort;
        // Port 0 lets the OS pick a free port; the socket closes when the block ends, so requests
        // to that port are refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        System.setProperty("qqhk.api.base", "http://127.0.0.1:" + closedPort);
        watch.performClick();
        waitFor(() -> watch.getText().toString().equals("奖励确认中..."));

        System.setProperty("qqhk.api.base", base);
        // Pausing and resuming brings the screen back to the foreground, where the pending reward
        // is confirmed.
        start.pause().resume();
        waitFor(() -> {
            // Each poll advances the looper 5 s so the button's timed checks keep firing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return watch.getText().toString().startsWith("冷却 00:");
        });
        View again = earnTab();
        waitFor(() -> balance(again).equals("100") && text(again, "赚钱页已看 1 / 60") != null);
    }

    @Test
    public void wheelSpinPaysTheServersCoins() {
        api.loginAs("13800000001");
        View root = earnTab();
        // Found by its class's simple name, since this test reaches the wheel by no id.
        View wheel = find(root, v -> v.getClass().getSimpleName().equals("LotteryView"));
        wheel.performClick();
        waitFor(() -> text(root, "累计已转 1 次") != null);
        String record = textStarting(root, "第1次  +").getText().toString();
        // The prefix "第1次  +" is 6 characters, so the amount runs from index 6 to the next double
        // space; "第1次  +50  …" yields "50".
        String coins = record.substring("第1次  +".length(), record.indexOf("  ", 6));
        waitFor(() -> balance(root).equals(coins));
        assertNotNull(textStarting(root, "冷却 00:"));

        // Once the wheel has stopped, a tap during the cooldown starts no ad.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        wheel.performClick();
        assertNull(text(root, "加载广告中..."));
        assertNotNull(textStarting(root, "冷却 00:"));
    }

    @Test
    public void checkinOnceADay() {
        api.loginAs("13800000001");
        View root = earnTab();
        waitFor(() -> text(root, "点击签到领金币 · 连续签到加成") != null);
        Button checkin = (Button) text(root, "签到");
        checkin.performClick();
        waitFor(() -> checkin.getText().toString().equals("已签到"));
        // The first check-in pays 100 coins and starts the streak at one day.
        assertEquals("签到成功！获得 100 金币", toast());
        assertNotNull(text(root, "已连续签到 1 天"));
        assertFalse(checkin.isEnabled());

        // A second try the same day (the disabled button's handler run directly) is refused.
        checkin.performClick();
        waitFor(() -> toast().equals("签到失败: 今日已签到"));
        waitFor(() -> checkin.getText().toString().equals("已签到"));
        // The balance stays at the first check-in's 100, so the refused try paid nothing.
        waitFor(() -> balance(root).equals("100"));
    }

    @Test
    public void punchOnlyInsideItsWindow() throws Exception {
        // Beijing time becomes 12:xx, inside lunch's 11:00~14:00 window and outside breakfast's
        // 05:00~09:00.
        beijingHour(12);
        api.loginAs("13800000001");
        View root = earnTab();
        waitFor(() -> text(root, "可打卡 · 11:00~14:00") != null);
        Button lunch = punchButton(root, "🌤 午餐打卡");
        Button breakfast = punchButton(root, "🌅 早餐打卡");
        assertNotNull(text(root, "非打卡时间 · 05:00~09:00"));
        assertFalse(breakfast.isEnabled());

        // The breakfast button is disabled, yet its handler run through performClick still refuses
        // with a toast.
        breakfast.performClick();
        waitFor(() -> toast().equals("当前不在打卡时间，无法打卡"));

        lunch.performClick();
        waitFor(() -> lunch.getText().toString().equals("已完成"));
        assertEquals("🌤 午餐打卡成功！获得 300 金币", toast());
        assertNotNull(text(root, "已完成 · 获得 300 金币"));
        waitFor(() -> balance(root).equals("300"));
    }

    /**
     * The button is the second child of the row that holds the title's parent.
     */
    private static Button punchButton(View root, String title) {
        ViewGroup row = (ViewGroup) text(root, title).getParent().getParent();
        return (Button) row.getChildAt(1);
    }

    /**
     * Sets the Beijing time of the app and of the server to the given hour (today's minutes kept).
     * The app reads the hour from java.util's "Asia/Shanghai" zone on the real clock, so that zone
     * is replaced, for this test only, by a whole-hour zone of the offset needed; the server's
     * clock setting gets the same shift.
     */
    private void beijingHour(int hour) throws Exception {
        // Epoch milliseconds divided by an hour, modulo 24, give the UTC hour; 03:40 UTC gives 3.
        int utcHour = (int) (System.currentTimeMillis() / 3_600_000L % 24);
        int offset = Math.floorMod(hour - utcHour, 24);
        // Keeps the offset within the Etc zones' −12..+14; hour 5 at UTC hour 12 gives floorMod
        // 17, moved to −7.
        if (offset > 14) offset -= 24;
        // Etc ids invert the sign: an offset of +9 becomes "Etc/GMT-9", −7 becomes "Etc/GMT+7".
        String zone = offset == 0 ? "Etc/GMT" : offset > 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset;
        zoneCache().put("Asia/Shanghai", TimeZone.getTimeZone(zone));
        // The server clock is UTC moved by offset − 8 hours: at 03:40 UTC with offset 9 it reads
        // 04:40, and eight hours on gives 12:40.
        api.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(offset - 8));
    }

    @After
    public void restoreBeijingZone() throws Exception {
        // The cache is static and outlives this test, so the substituted entry is removed after
        // every test.
        zoneCache().remove("Asia/Shanghai");
    }

    /** The JDK's cache of java.util time zones by id, which TimeZone.getTimeZone reads first. */
    @SuppressWarnings({"unchecked", "removal"})
    private static Map<String, Object> zoneCache() throws Exception {
        // A lookup first, so the zone classes are set up and the cache exists before its field is
        // read.
        TimeZone.getTimeZone("UTC");
        Field zones = Class.forName("sun.util.calendar.ZoneInfoFile").getDeclaredField("zones");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        return (Map<String, Object>) unsafe.getObject(unsafe.staticFieldBase(zones), unsafe.staticFieldOffset(zones));
    }
}
