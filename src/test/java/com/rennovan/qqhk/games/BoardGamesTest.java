/*
 * Plays the tap and swipe games through their views, reading each board by reflection to choose
 * the next tap, and checks the score text at each stage. Small players clear the link and sheep
 * boards pair by pair, and the stamina test edits the qqhk_data preferences directly to run out
 * and refill stamina across resets.
 */
package com.rennovan.qqhk.games;

import static com.rennovan.qqhk.games.Play.get;
import static com.rennovan.qqhk.games.Play.run;
import static com.rennovan.qqhk.games.Play.score;
import static com.rennovan.qqhk.games.Play.swipe;
import static com.rennovan.qqhk.games.Play.tap;
import static com.rennovan.qqhk.games.Play.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

/** The games played by tapping or swiping a board. */
@RunWith(RobolectricTestRunner.class)
public class BoardGamesTest {

    @Test
    public void linkGameClearsTheBoardPairByPair() {
        LinkGameActivity game = Play.start(LinkGameActivity.class);
        View view = get(game, "linkView");
        game.btnReset.performClick();
        // A fresh 6×6 board holds 36 tiles, which is 18 pairs.
        assertEquals("剩余: 18 对", score(game));
        // Some boards lock up; the test then takes a new one, topping up the stamina it costs.
        for (int boards = 1; !clearLinkBoard(view); boards++) {
            // Up to nine new boards may be dealt before the test fails.
            assertTrue(boards < 10);
            game.getSharedPreferences("qqhk_data", 0).edit().putInt("merge_stamina", 5).commit();
            game.btnReset.performClick();
        }
        assertEquals("🎉 通关！", score(game));
    }

    /** Taps every pair of equal tiles until none joins any more; true once the board is empty. */
    private static boolean clearLinkBoard(View view) {
        int[][] b = get(view, "board");
        for (boolean cleared = true; cleared; ) {
            cleared = false;
            // Cells are numbered 0 to 35 row by row, so cell i is at row i / 6, column i % 6.
            for (int i = 0; i < 36; i++)
                for (int j = i + 1; j < 36; j++) {
                    // A negative value marks a removed tile; only pairs of tiles still present
                    // with equal values are tried.
                    if (b[i / 6][i % 6] < 0 || b[i / 6][i % 6] != b[j / 6][j % 6]) continue;
                    tapCell(view, 6, i / 6, i % 6);
                    tapCell(view, 6, j / 6, j % 6);
                    // The board is read again after the taps; if the first tile is now negative,
                    // the pair joined, and another pass is made.
                    cleared |= b[i / 6][i % 6] < 0;
                }
        }
        return (int) get(view, "pairsLeft") == 0;
    }

    @Test
    public void match3SwapScoresAndResetStartsOver() {
        Match3GameActivity game = Play.start(Match3GameActivity.class);
        View view = get(game, "matchView");
        int[] swap = Play.findSwap(get(view, "board"));
        tapCell(view, 8, swap[0], swap[1]);
        tapCell(view, 8, swap[2], swap[3]);
        run(3000);
        // substring(4) skips the four characters of the "得分: " prefix and leaves the number.
        assertTrue(score(game), Integer.parseInt(score(game).substring(4)) >= 30);
        game.btnReset.performClick();
        assertEquals("得分: 0", score(game));
    }

    @Test
    public void memoryPairsAllCards() {
        MemoryActivity game = Play.start(MemoryActivity.class);
        View view = get(game, "memoryView");
        int[][] board = get(view, "board");
        int[][] cells = new int[8][2];
        // cells[v] collects the two positions holding value v, with seen[v] counting how many have
        // been found so far.
        for (int i = 0, seen[] = new int[8]; i < 16; i++) cells[board[i / 4][i % 4]][seen[board[i / 4][i % 4]]++] = i;
        // A wrong pair turns back face down.
        tapCell(view, 4, cells[0][0] / 4, cells[0][0] % 4);
        // cells[0] and cells[1] hold different values, so this pair is wrong.
        tapCell(view, 4, cells[1][0] / 4, cells[1][0] % 4);
        // 600 ms gives the wrong pair time to turn back over before the next taps.
        run(600);
        assertEquals("翻牌: 2 配对: 0/8", score(game));
        for (int[] pair : cells) {
            tapCell(view, 4, pair[0] / 4, pair[0] % 4);
            tapCell(view, 4, pair[1] / 4, pair[1] % 4);
            run(600);
        }
        // 18 steps are the 2 wrong flips plus 16 right ones.
        assertEquals("🎉 全部配对！18步", score(game));
        game.btnReset.performClick();
        assertEquals("翻牌: 0 配对: 0/8", score(game));
    }

    @Test
    public void merge2048EndsWhenNoMoveIsLeft() {
        Merge2048Activity game = Play.start(Merge2048Activity.class);
        View view = get(game, "gameView");
        int[][] moves = {{0, -100}, {100, 0}, {0, 100}, {-100, 0}};
        for (int i = 0; i < 5000 && !(boolean) get(view, "gameOver"); i++) swipe(view, moves[i % 4][0], moves[i % 4][1]);
        assertTrue((boolean) get(view, "gameOver"));
        assertNotEquals("得分: 0", score(game));
        game.btnReset.performClick();
        assertEquals("得分: 0", score(game));
        assertFalse((boolean) get(view, "gameOver"));
    }

    @Test
    public void puzzleSlidesTilesIntoOrder() {
        PuzzleActivity game = Play.start(PuzzleActivity.class);
        View view = get(game, "puzzleView");
        int er = get(view, "emptyR"), ec = get(view, "emptyC");
        // The tap is on the blank's left neighbour, or on its right one when the blank is in
        // column 0, so a tile slides and the game shows it is in progress.
        tapCell(view, 4, er, ec == 0 ? 1 : ec - 1);
        assertEquals("拼图中...", score(game));
        // A shuffle that only ever slides the blank up leaves the last column one step down.
        Play.set(view, "rand", new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        game.btnReset.performClick();
        // Each tap at rows 1 to 3 of column 3 slides that tile up into the blank above it.
        for (int r = 1; r < 4; r++) tapCell(view, 4, r, 3);
        assertEquals("🎉 拼好了！", score(game));
        game.btnReset.performClick();
        assertEquals("拼图中...", score(game));
    }

    @Test
    public void sheepClearsEveryBoardItDeals() {
        SheepGameActivity game = Play.start(SheepGameActivity.class);
        View view = get(game, "sheepView");
        TextView status = get(game, "tvStatus");
        // A seeded Random deals the same 20 boards on every run.
        Play.set(view, "rand", new Random(1));
        for (int boards = 0; boards < 20; boards++) {
            game.btnReset.performClick();
            assertTrue("board " + boards, clearSheep(view));
        }
        // After the last board has been cleared, 15 pairs are counted.
        assertEquals("消除: 15 对", score(game));
        assertEquals("🎉 全部消除！", status.getText().toString());
        game.btnReset.performClick();
        assertEquals("消除: 0 对", score(game));
        assertEquals("点击两个相同图标消除", status.getText().toString());
    }

    /** Clears one pair at a time, the highest layers first, until none goes; true once all are gone. */
    private static boolean clearSheep(View view) {
        List<Object> tiles = new ArrayList<>((List<?>) get(view, "tiles"));
        // The tiles are sorted from the highest layer down, so uncovered tiles are tried first.
        tiles.sort(Comparator.comparingInt(t -> -(int) get(t, "layer")));
        for (boolean cleared = true; cleared; ) {
            cleared = false;
            for (Object a : tiles)
                for (Object b : tiles)
                    if (!cleared && a != b && !(boolean) get(a, "removed") && !(boolean) get(b, "removed")
                            && (int) get(a, "iconIdx") == (int) get(b, "iconIdx")) {
                        tapTile(view, a);
                        // b is tapped only if tapping a actually selected it.
                        if (get(view, "selected") == a) tapTile(view, b);
                        cleared = get(a, "removed");
                        // A tap that missed leaves a tile picked; tapping it again puts it down.
                        if (get(view, "selected") != null) tapTile(view, get(view, "selected"));
                    }
        }
        return (boolean) get(view, "won");
    }

    private static void tapTile(View view, Object tile) {
        float x = get(tile, "x"), y = get(tile, "y"), w = get(tile, "w"), h = get(tile, "h");
        tap(view, x + w / 2, y + h / 2);
    }

    @Test
    public void staminaGameRefusedWhenStaminaIsOut() {
        MemoryActivity game = Play.start(MemoryActivity.class);
        View view = get(game, "memoryView");
        SharedPreferences prefs = game.getSharedPreferences("qqhk_data", 0);
        game.btnReset.performClick();
        // After starting the game and one reset, stamina reads 4.
        assertEquals(4, prefs.getInt("merge_stamina", -1));

        prefs.edit().putInt("merge_stamina", 0).commit();
        Object board = get(view, "board");
        game.btnReset.performClick();
        assertEquals("体力不足，请先看广告补充体力", ShadowToast.getTextOfLatestToast());
        // A refused reset keeps the same board object.
        assertSame(board, get(view, "board"));

        // A new Beijing day fills stamina up again.
        prefs.edit().putString("game_stamina_date", "2000-01-01").commit();
        game.btnReset.performClick();
        assertNotEquals(board, get(view, "board"));
        assertEquals(4, prefs.getInt("merge_stamina", -1));

        // A game that costs no stamina restarts with none left.
        prefs.edit().putInt("merge_stamina", 0).commit();
        SheepGameActivity sheep = Play.start(SheepGameActivity.class);
        Object tiles = get(get(sheep, "sheepView"), "tiles");
        List<?> before = new java.util.ArrayList<>((List<?>) tiles);
        sheep.btnReset.performClick();
        // before is a copy made before the reset, so a changed tiles list shows the game dealt new
        // tiles without any stamina.
        assertNotEquals(before, tiles);
    }
}
