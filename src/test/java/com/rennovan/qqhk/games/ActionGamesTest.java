/*
 * Plays the clock-driven games as a player would: Play.start opens each activity, reflection reads
 * private game state to choose when and where to touch, and Play.run advances the main looper so
 * the game loops tick. Most tests play until a score shows, let the game run to its end, then
 * check that the reset button or a tap restores the start state. steerToFood is a small player for
 * snake, and placeBest with turn, fits and value is one for tetris. The class config fixes a
 * 360×740 dp screen.
 */
package com.rennovan.qqhk.games;

import static com.rennovan.qqhk.games.Play.get;
import static com.rennovan.qqhk.games.Play.run;
import static com.rennovan.qqhk.games.Play.score;
import static com.rennovan.qqhk.games.Play.swipe;
import static com.rennovan.qqhk.games.Play.tap;
import static com.rennovan.qqhk.games.Play.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/** The games that run on a clock. Shooting reads the wall clock, which Robolectric runs when the
 * games' classes are instrumented. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp", instrumentedPackages = "com.rennovan.qqhk.games")
public class ActionGamesTest {

    @Test
    @Config(qualifiers = "w360dp-h740dp-xxhdpi")
    public void flappyBirdFlapsThroughAPipeAndFalls() {
        FlappyBirdActivity game = Play.start(FlappyBirdActivity.class);
        View bird = get(game, "birdView");
        float[] pipeX = get(bird, "pipeX"), top = get(bird, "pipeTopH"), gap = get(bird, "pipeGap");
        // A pipe whose pipeX is at most this value has its right edge (pipeX + pipeW) at or left
        // of width/2 − dp(15), so the loop below skips it as already passed.
        float passed = bird.getWidth() / 2f - game.dp(15) - (float) get(bird, "pipeW");
        // Flaps whenever the bird sinks near the bottom of the next pipe's gap; over a pipe it stays
        // in that gap, as near the following gap as it may. A rare board whose next gap is too far
        // above to reach is restarted with a tap.
        for (int i = 0; i < 3000 && score(game).equals("得分: 0"); i++) {
            // A dead bird is brought back with a tap, so a lost board does not end the loop.
            if ((boolean) get(bird, "dead")) tap(bird, 10, 10);
            int a = -1, b = -1;
            for (int p = 0; p < 3; p++) {
                if (pipeX[p] <= passed) continue;
                // a ends as the index of the nearest pipe still ahead, which has the smallest
                // pipeX; b ends as the next nearest, because an old a drops to b whenever a nearer
                // pipe turns up.
                if (a < 0 || pipeX[p] < pipeX[a]) { b = a; a = p; } else if (b < 0 || pipeX[p] < pipeX[b]) b = p;
            }
            // With only one pipe ahead, the following gap is that same pipe's gap.
            if (b < 0) b = a;
            float target = gap[a] - game.dp(50);
            if (pipeX[a] < bird.getWidth() / 2f + game.dp(35)) {
                // Once pipe a is within dp(35) of the centre, the target may rise towards the next
                // gap, but no higher than dp(20) below the top pipe's lower edge; a smaller y is
                // higher on screen.
                target = Math.min(target, Math.max(gap[b] - game.dp(50), top[a] + game.dp(20)));
            }
            // y grows downwards, so a bird whose y is past the target is too low and flaps.
            if ((float) get(bird, "birdY") > target) tap(bird, 10, 10);
            // 16 ms per step is about one frame of game time.
            run(16);
        }
        assertEquals("得分: 1", score(game));
        // After the first point the loop stops flapping, so five seconds without taps let the bird
        // fall to its death.
        run(5000);
        assertTrue((boolean) get(bird, "dead"));
        tap(bird, 10, 10);
        assertEquals("得分: 0", score(game));
        assertFalse((boolean) get(bird, "dead"));
        run(5000);
        // The reset button restarts the game even after the bird has died again during the second
        // 5 s run.
        game.btnReset.performClick();
        assertFalse((boolean) get(bird, "dead"));
    }

    @Test
    public void jumpJumpLandsAFullJumpAndFallsOffAShortOne() {
        JumpJumpActivity game = Play.start(JumpJumpActivity.class);
        View view = get(game, "jumpView");
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // Holding the press for 300 ms of looper time charges the jump that, by the assertions
        // below, lands on the next block.
        run(300);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        run(100);
        tap(view, 100, 100); // in mid-air: no second jump
        run(500);
        assertEquals("得分: 1", score(game));
        // A bare tap charges almost nothing, so the jump falls short and the score gains the 💀
        // mark.
        tap(view, 100, 100);
        run(500);
        assertEquals("💀 得分: 1", score(game));
        game.btnReset.performClick();
        assertEquals("得分: 0", score(game));
        assertFalse((boolean) get(view, "gameOver"));
    }

    @Test
    public void jumpJumpKeepsThePlayerOnScreen() {
        JumpJumpActivity game = Play.start(JumpJumpActivity.class);
        View view = get(game, "jumpView");
        // A seeded Random fixes where the blocks appear, so all 12 jumps are the same on every
        // run.
        Play.set(view, "rand", new Random(7));
        for (int i = 1; i <= 12; i++) {
            // Charges for the ticks (0.12 of dp(130) each) that reach the block's middle.
            float dx = (float) get(view, "blockX") + (float) get(view, "blockW") / 2 - (float) get(view, "playerX");
            float dy = (float) get(view, "playerY") - (float) get(view, "blockY") - (float) get(view, "blockH") / 2;
            touch(view, MotionEvent.ACTION_DOWN, 10, 10);
            // direction 0 means the block lies along x, otherwise it lies up the screen along y;
            // for example, a distance of 0.6·dp(130) rounds to 5 ticks, so the press is held for
            // run(80).
            run(16 * Math.round(((int) get(view, "direction") == 0 ? dx : dy) / (0.12f * game.dp(130))));
            touch(view, MotionEvent.ACTION_UP, 10, 10);
            run(500);
            assertEquals("得分: " + i, score(game));
            // Adding the view offset gives the player's position on screen, which must stay inside
            // the view after every jump.
            float x = (float) get(view, "playerX") + (float) get(view, "viewOffX");
            float y = (float) get(view, "playerY") + (float) get(view, "viewOffY");
            assertTrue(i + ": " + x + ", " + y, x >= 0 && x <= view.getWidth() && y >= 0 && y <= view.getHeight());
        }
    }

    @Test
    public void loopsStopWhenTheScreenCloses() {
        List<String> running = new ArrayList<>();
        // Each of the five games is opened, ticked for 100 ms and then closed, which runs pause,
        // stop and destroy.
        Map.of(FlappyBirdActivity.class, "birdView", SurvivorActivity.class, "survivorView", TetrisActivity.class,
                "tetrisView", ShootingActivity.class, "shootView", SnakeActivity.class, "snakeView").forEach((c, name) -> {
            ActivityController<? extends BaseGameActivity> game = Robolectric.buildActivity(c).setup();
            run(100);
            View view = get(game.get(), name);
            game.pause().stop().destroy();
            // The view itself is the Runnable it posts to its handler, so a callback still queued
            // after destroy means its loop kept running.
            if (((Handler) get(view, "handler")).hasCallbacks((Runnable) view)) running.add(name);
        });
        // Comparing the text of the list names any games whose loop is still queued in the failure
        // message.
        assertEquals("[]", running.toString());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shootingGunPointsAtTheCrosshair() {
        ShootingActivity game = Play.start(ShootingActivity.class);
        View view = get(game, "shootView");
        Bitmap frame = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes view.draw really paint pixels into the bitmap, so a pixel can
        // be read back.
        view.draw(new Canvas(frame));
        // The crosshair is straight above the gun, so its barrel runs up from the body.
        int barrel = frame.getPixel(view.getWidth() / 2, view.getHeight() - game.dp(20) - game.dp(22));
        // The hex text of the pixel is the failure message, so a wrong colour shows which colour
        // was drawn instead.
        assertEquals(Integer.toHexString(barrel), Color.parseColor("#2c3e50"), barrel);
    }

    @Test
    public void shootingScoresAHitUntilTheTimeIsUp() {
        ShootingActivity game = Play.start(ShootingActivity.class);
        View view = get(game, "shootView");
        // The tap lands on the target's stored centre, so it counts as a hit.
        tap(view, get(view, "targetX"), get(view, "targetY"));
        run(20);
        assertTrue(score(game), score(game).startsWith("🎯 10分  剩余"));
        // After a restart the timer reads 30 s, so 31 s of looper time outlasts a round and shows
        // the final text: one shot, one hit, 100%.
        run(31000);
        assertEquals("🎯 得分: 10 命中率: 100%", score(game));
        // A tap after time is up starts a new round at 0 points.
        tap(view, 10, 10);
        run(20);
        assertTrue(score(game), score(game).startsWith("🎯 0分  剩余30秒"));
        game.btnReset.performClick();
        assertFalse((boolean) get(view, "gameOver"));
    }

    @Test
    public void snakeEatsTheFoodAndHitsTheWall() {
        SnakeActivity game = Play.start(SnakeActivity.class);
        View view = get(game, "snakeView");
        TextView status = get(game, "tvStatus");
        // The snake starts 4 long, so the loop steers every 20 ms until eating makes it 5, and
        // gives up after 2000 steps.
        for (int i = 0; i < 2000 && score(game).equals("蛇长: 4"); i++) {
            steerToFood(view);
            run(20);
        }
        assertEquals("蛇长: 5", score(game));
        // With no more steering, five seconds are enough for the snake to reach a wall.
        run(5000);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("💀 撞墙了！"));
        game.btnReset.performClick();
        assertEquals("蛇长: 4", score(game));
        assertEquals("游戏开始！", status.getText().toString());
    }

    /** Swipes the snake towards the food: to its column first, then along it, turning wide. */
    private static void steerToFood(View view) {
        Object head = ((List<?>) get(view, "snake")).get(0), food = get(view, "food");
        int hx = get(head, "x"), hy = get(head, "y");
        int dx = (int) get(food, "x") - hx, dy = (int) get(food, "y") - hy;
        int dir = get(view, "direction");
        // Judging by the swipes below, odd directions move along x (1 towards larger x, 3 towards
        // smaller), and 2 moves towards larger y.
        boolean across = dir % 2 == 1;
        // When the snake is not moving along x and the food is in another column, a horizontal
        // swipe turns it towards that column.
        if (dx != 0 && !across) swipe(view, Math.signum(dx) * 100, 0);
        else if (dx != 0 && dx * (dir == 1 ? 1 : -1) < 0) swipe(view, 0, dy != 0 ? Math.signum(dy) * 100 : hy < 8 ? 100 : -100);
        else if (dx == 0 && across) swipe(view, 0, Math.signum(dy) * 100);
        else if (dx == 0 && dy * (dir == 2 ? 1 : -1) < 0) swipe(view, hx < 8 ? 100 : -100, 0);
    }

    @Test
    public void survivorMovesKillsAndIsCaught() {
        SurvivorActivity game = Play.start(SurvivorActivity.class);
        View view = get(game, "survivorView");
        float x = get(view, "px");
        // Holding a touch near the right edge for 200 ms moves the player right, so px grows.
        touch(view, MotionEvent.ACTION_DOWN, view.getWidth() - 10, view.getHeight() / 2f);
        run(200);
        touch(view, MotionEvent.ACTION_UP, view.getWidth() - 10, view.getHeight() / 2f);
        assertTrue((float) get(view, "px") > x);
        // Up to 300 s of game time, in 1 s steps, until the enemies catch the player.
        for (int s = 0; s < 300 && !score(game).startsWith("💀"); s++) run(1000);
        // The regex requires a kill count with no leading zero, so at least one kill.
        assertTrue(score(game), score(game).matches("💀 击杀: [1-9][0-9]*"));
        game.btnReset.performClick();
        assertEquals("击杀: 0", score(game));
        assertFalse((boolean) get(view, "gameOver"));
    }

    @Test
    public void tetrisClearsALineAndEndsWhenFull() {
        TetrisActivity game = Play.start(TetrisActivity.class);
        View view = get(game, "tetrisView");
        TextView status = get(game, "tvStatus");
        // The panel is the second child of the board's parent; placeBest clicks its children 1 to
        // rotate, 2 and 4 to step left and right, and 3 until a new piece appears.
        ViewGroup panel = (ViewGroup) ((ViewGroup) view.getParent()).getChildAt(1);
        // Each step places one piece, until a line clear changes the score, the game ends, or 300
        // pieces have gone.
        for (int i = 0; i < 300 && score(game).equals("得分: 0 Lv.1") && !(boolean) get(view, "gameOver"); i++) placeBest(view, panel);
        // n rows cleared at once score 100·n².
        assertTrue(score(game), score(game).matches("得分: (100|400|900|1600) Lv.1"));
        // Pressing child 3 without steering stacks pieces until the board fills.
        for (int i = 0; i < 1000 && !(boolean) get(view, "gameOver"); i++) panel.getChildAt(3).performClick();
        assertTrue(status.getText().toString().startsWith("💀 游戏结束！得分: "));
        game.btnReset.performClick();
        assertEquals("得分: 0 Lv.1", score(game));
        assertFalse(status.getText().toString().startsWith("💀"));
    }

    /** Rotates, moves and drops the falling piece with the buttons where it fits best. */
    private static void placeBest(View view, ViewGroup panel) {
        int[][] board = get(view, "board");
        int[][] p = get(view, "piece");
        int px = get(view, "px"), py = get(view, "py");
        int best = Integer.MIN_VALUE, bestTurns = 0, bestX = px;
        // The loop stops at the first rotation that no longer fits at the spawn position, since
        // turning it with the buttons there would fail too.
        for (int turns = 0; turns < 4 && fits(board, p, px, py); turns++, p = turn(p)) {
            // Columns are scanned outwards from px in both directions, each as far as the piece
            // still fits in its spawn row.
            for (int x = px; fits(board, p, x, py); x--) {
                int v = value(board, p, x, py);
                if (v > best) { best = v; bestTurns = turns; bestX = x; }
            }
            for (int x = px + 1; fits(board, p, x, py); x++) {
                int v = value(board, p, x, py);
                if (v > best) { best = v; bestTurns = turns; bestX = x; }
            }
        }
        for (int i = 0; i < bestTurns; i++) panel.getChildAt(1).performClick();
        // Steps one column at a time from px to bestX: child 2 when going left, child 4 when going
        // right.
        for (int i = px; i != bestX; i += bestX < px ? -1 : 1) panel.getChildAt(bestX < px ? 2 : 4).performClick();
        Object piece = get(view, "piece");
        // get returns the game's current piece object, and a new object means this one has landed;
        // 25 presses are enough for the 20 rows.
        for (int i = 0; i < 25 && piece == get(view, "piece"); i++) panel.getChildAt(3).performClick();
    }

    /**
     * Rotates a matrix clockwise: row i becomes column length−1−i, so {{1, 2}} becomes {{1}, {2}}.
     */
    private static int[][] turn(int[][] p) {
        int[][] r = new int[p[0].length][p.length];
        for (int i = 0; i < p.length; i++)
            for (int j = 0; j < p[0].length; j++) r[j][p.length - 1 - i] = p[i][j];
        return r;
    }

    /**
     * Only the piece's non-zero cells are checked, against the 10 columns, the 20 rows and cells
     * already filled.
     */
    private static boolean fits(int[][] board, int[][] p, int x, int y) {
        for (int r = 0; r < p.length; r++)
            for (int c = 0; c < p[0].length; c++)
                if (p[r][c] != 0 && (x + c < 0 || x + c >= 10 || y + r >= 20 || board[y + r][x + c] != 0)) return false;
        return true;
    }

    /** Worth of dropping p at column x: cleared rows count for it; height, holes and bumps against. */
    private static int value(int[][] board, int[][] p, int x, int y) {
        while (fits(board, p, x, y + 1)) y++;
        List<int[]> rows = new ArrayList<>(); // the rows left after clearing, bottom first
        int value = 0;
        for (int r = 19; r >= 0; r--) {
            // The row is cloned so that placing the piece into it leaves the game's board
            // unchanged.
            int[] row = board[r].clone();
            // Only rows y to y + p.length − 1 overlap the piece; for other rows the condition ends
            // the loop at once.
            for (int c = 0; r >= y && r - y < p.length && c < p[0].length; c++) if (p[r - y][c] != 0) row[x + c] = 1;
            int filled = 0;
            for (int cell : row) if (cell != 0) filled++;
            // A full row adds 760 and is dropped, so the heights below are measured as if it had
            // already been cleared.
            if (filled == 10) value += 760;
            else rows.add(row);
        }
        for (int c = 0, last = -1; c < 10; c++) {
            int h = 0, filled = 0;
            for (int r = 0; r < rows.size(); r++) if (rows.get(r)[c] != 0) { h = r + 1; filled++; }
            // Each column costs 510 per cell of height, 360 per empty cell under its top, and 180
            // per step of height difference from its left neighbour; a column of height 3 with 2
            // filled cells next to one of height 1 costs 1530 + 360 + 360 = 2250.
            value -= 510 * h + 360 * (h - filled) + (last < 0 ? 0 : 180 * Math.abs(h - last));
            last = h;
        }
        return value;
    }
}
