/*
 * Drives the match-3 and merge game views directly under Robolectric: touch events go through
 * dispatchTouchEvent, and listener callbacks record values into one-element arrays that the
 * assertions read. The match-3 test finds a scoring swap in the view's private grid and taps both
 * cells. The merge test repeats a four-way fling cycle until the game-over listener fires.
 */
package com.rennovan.qqhk.game;

import static com.rennovan.qqhk.games.Play.get;
import static com.rennovan.qqhk.games.Play.run;
import static com.rennovan.qqhk.games.Play.tapCell;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.rennovan.qqhk.games.Play;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two game views a screen can hold, played through their touch input and listeners. */
@RunWith(RobolectricTestRunner.class)
public class GameViewsTest {

    @Test
    public void match3GameSwapScoresThroughItsListener() {
        Match3Game view = new Match3Game(RuntimeEnvironment.getApplication());
        // Giving the view a 400 px square lets tapCell size each cell as 400 / GRID_SIZE and hit
        // real cells.
        view.layout(0, 0, 400, 400);
        int[] score = {-1};
        view.setOnScoreChangeListener(s -> score[0] = s);
        int[] swap = Play.findSwap(get(view, "grid"));
        tapCell(view, Match3Game.GRID_SIZE, swap[0], swap[1]);
        tapCell(view, Match3Game.GRID_SIZE, swap[2], swap[3]);
        // The score is checked before any looper time passes, so the listener must already have
        // fired while the second tap was handled.
        assertTrue(score[0] >= 30);
        // Five seconds of looper time let the animation finish, so isAnimating is false and
        // getScore matches the last listener value.
        run(5000);
        assertFalse((boolean) get(view, "isAnimating"));
        assertEquals(score[0], view.getScore());
        view.resetGame();
        assertEquals(0, score[0]);
    }

    @Test
    public void mergeGameFlingsUntilItReportsGameOver() {
        MergeGame view = new MergeGame(RuntimeEnvironment.getApplication());
        // Flung through a parent, as on a screen: the parent sends the rest of a gesture only to
        // a view that took its down event.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.addView(view);
        parent.layout(0, 0, 400, 400);
        view.layout(0, 0, 400, 400);
        // over starts at -1 so the fling loop runs until the game-over listener sets it to a
        // score, which is zero or more.
        int[] score = {0}, over = {-1};
        view.setOnScoreChangeListener(s -> score[0] = s);
        view.setOnGameOverListener(s -> over[0] = s);
        // Up, right, down, left in screen coordinates, with y growing downwards; the loop stops
        // after 5000 flings if the game never ends.
        int[][] moves = {{0, -150}, {150, 0}, {0, 150}, {-150, 0}};
        for (int i = 0; i < 5000 && over[0] < 0; i++) fling(parent, moves[i % 4][0], moves[i % 4][1]);
        assertTrue(score[0] > 0);
        assertEquals(score[0], over[0]);
    }

    private static void fling(View view, int dx, int dy) {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            // Each event starts at the centre (200, 200) and moves half the distance on MOVE and
            // all of it on UP; for dx = 150, x goes 200, 275, 350, with events 10 ms apart.
            MotionEvent e = MotionEvent.obtain(t, t + i * 10, actions[i], 200 + dx * i / 2f, 200 + dy * i / 2f, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
    }
}
