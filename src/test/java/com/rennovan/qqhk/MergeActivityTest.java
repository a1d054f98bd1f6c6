/*
 * Robolectric tests of the merge game screen, checked against the test server that the TestServer
 * rule starts. Each test reaches the game through openGame, which clicks the game's row on the
 * start screen's games tab and builds MergeActivity from the intent that the click started.
 * Stamina is seeded straight into the "qqhk_data" preferences, stamped with
 * AdManager.getBeijingToday(). Score updates are driven by calling the WebView's "Android" bridge
 * by reflection. Results that arrive later are awaited with waitFor, which idles the main looper
 * between checks.
 */
package com.rennovan.qqhk;

import static com.rennovan.qqhk.TestServer.waitFor;
import static com.rennovan.qqhk.Views.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Clock;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {
    @Rule
    public TestServer api = new TestServer();

    /** Opens the game from its row on the start's games tab. */
    private MergeActivity openGame() {
        // The "tab" extra opens the start screen on its games tab, so the row with the game's
        // title is in the decor view when it is searched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("tab", MainActivity.TAB_GAMES)).setup().get();
        text(main.getWindow().getDecorView(), "2048合成赚金币").performClick();
        // getNextStartedActivity hands back the intent that the row's click started. Building
        // MergeActivity from that intent carries over whatever extras the row put in.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MergeActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(MergeActivity.class, started).setup().get();
    }

    /**
     * Writes the date and the count together, and commit() writes them synchronously, so the
     * values are stored before the activity that reads them is built.
     */
    private static void setStamina(int stamina) {
        RuntimeEnvironment.getApplication().getSharedPreferences("qqhk_data", Context.MODE_PRIVATE).edit()
                .putString("game_stamina_date", AdManager.getBeijingToday()).putInt("merge_stamina", stamina).commit();
    }

    private static String label(MergeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns a missing toast (null) into "null", so the equals checks inside waitFor
     * don't throw before any toast appears.
     */
    private static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startCostsStaminaAndThePageReportsTheScore() throws Exception {
        MergeActivity game = openGame();
        assertEquals("体力：❤️5/5", label(game, R.id.tv_stamina));
        // Each reset click spends one stamina point: 5/5 becomes 4/5.
        game.findViewById(R.id.btn_reset).performClick();
        assertEquals("体力：❤️4/5", label(game, R.id.tv_stamina));

        // Robolectric's WebView runs no script: call the page's bridge as its script would.
        Object bridge = shadowOf((WebView) game.findViewById(R.id.webview_game)).getJavascriptInterface("Android");
        // setAccessible lets invoke succeed even when the bridge's class is not public.
        Method onScore = bridge.getClass().getMethod("onScore", int.class);
        onScore.setAccessible(true);
        onScore.invoke(bridge, 128);
        // The label may change only once work posted to the main looper has run, so waitFor idles
        // the looper until the text matches.
        waitFor(() -> label(game, R.id.tv_score).equals("得分: 128"));
        Method onGameOver = bridge.getClass().getMethod("onGameOver", int.class);
        onGameOver.setAccessible(true);
        onGameOver.invoke(bridge, 256);
        waitFor(() -> label(game, R.id.tv_score).equals("游戏结束! 得分: 256"));
    }

    @Test
    public void startWithoutStaminaIsRefused() {
        setStamina(1);
        MergeActivity game = openGame();
        // With stamina 1, the first click spends it (1 → 0) and the second is refused. The count
        // stays at 0/5 and the ad button stays visible.
        game.findViewById(R.id.btn_reset).performClick();
        game.findViewById(R.id.btn_reset).performClick();
        assertEquals("体力不足，请先看广告补充体力", toast());
        assertEquals("体力：❤️0/5", label(game, R.id.tv_stamina));
        assertEquals(View.VISIBLE, game.findViewById(R.id.btn_watch_ad).getVisibility());
    }

    @Test
    public void staminaAdRefillsAndPaysCoins() {
        setStamina(0);
        api.loginAs("13800000001");
        MergeActivity game = openGame();
        game.findViewById(R.id.btn_watch_ad).performClick();
        // Watching the ad at zero stamina pays 200 coins through the server and refills stamina to
        // 5/5. The button then shows a cooldown of at least one minute ("冷却 01:").
        waitFor(() -> toast().equals("💰 获得 200 金币"));
        assertEquals("体力：❤️5/5", label(game, R.id.tv_stamina));
        Button ad = game.findViewById(R.id.btn_watch_ad);
        assertTrue(ad.getText().toString().startsWith("冷却 01:"));
    }

    @Test
    public void coinAdPaysCoinsAndCounts() throws Exception {
        String token = api.loginAs("13800000001");
        // One earn ad already counted by the server today, its cooldown over: the screen shows the
        // server's count once its status has come, so no late status can overwrite the new count.
        api.post(token, "/api/ad/reward", "{\"scene\":\"earn\",\"client_trans_id\":\"earlier\"}");
        // Clock.offset swaps the server's clock for one running 31 s ahead of the earlier reward.
        api.server.clock = Clock.offset(api.server.clock, Duration.ofSeconds(31));
        MergeActivity game = openGame();
        waitFor(() -> label(game, R.id.tv_earn_count).equals("今日: 1/50"));
        game.findViewById(R.id.btn_earn_coin).performClick();
        waitFor(() -> toast().equals("💰 获得 100 金币"));
        assertEquals("今日: 2/50", label(game, R.id.tv_earn_count));
        // After a coin ad the button shows a cooldown of under a minute ("冷却 00:"), and the daily
        // count rises from 1 to 2.
        assertTrue(label(game, R.id.btn_earn_coin).startsWith("冷却 00:"));
    }
}
