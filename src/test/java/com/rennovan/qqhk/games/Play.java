package com.rennovan.qqhk.games;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;

/** Drives a game as a player would: starts it, touches its views and lets its loops run. */
public final class Play {
    private Play() {}

    public static <T extends BaseGameActivity> T start(Class<T> game) {
        T activity = Robolectric.buildActivity(game).setup().get();
        run(0);
        return activity;
    }

    /** Runs the main looper for the given game time. */
    public static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    public static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    public static void swipe(View view, float dx, float dy) {
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Taps the centre of cell (r, c) of a square grid of n cells centred in the view. */
    public static void tapCell(View view, int n, int r, int c) {
        float cell = Math.min(view.getWidth(), view.getHeight()) / (float) n;
        float ox = (view.getWidth() - cell * n) / 2, oy = (view.getHeight() - cell * n) / 2;
        tap(view, ox + (c + 0.5f) * cell, oy + (r + 0.5f) * cell);
    }

    public static String score(BaseGameActivity game) {
        return ((TextView) get(game, "tvScore")).getText().toString();
    }

    public static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A swap of two neighbouring cells that makes a run of three, as {r1, c1, r2, c2}. */
    public static int[] findSwap(int[][] g) {
        int n = g.length;
        for (int r = 0; r < n; r++)
            for (int c = 0; c < n; c++)
                for (int[] d : new int[][] {{0, 1}, {1, 0}}) {
                    int r2 = r + d[0], c2 = c + d[1];
                    if (r2 >= n || c2 >= n) continue;
                    int[][] t = new int[n][];
                    for (int i = 0; i < n; i++) t[i] = g[i].clone();
                    t[r][c] = g[r2][c2];
                    t[r2][c2] = g[r][c];
                    for (int i = 0; i < n; i++)
                        for (int j = 0; j + 2 < n; j++)
                            if (t[i][j] == t[i][j + 1] && t[i][j] == t[i][j + 2]
                                    || t[j][i] == t[j + 1][i] && t[j][i] == t[j + 2][i])
                                return new int[] {r, c, r2, c2};
                }
        throw new AssertionError("no swap makes a run");
    }

    /** Reads a field the game keeps to itself (its board, say), to know where to tap. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Object o, String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return (T) f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }
}
