/*
 * Plays a 4x4 sliding-merge game in which each cell holds 0 for empty or a tile value, in practice
 * a power of two. A GestureDetector turns each fling into a direction by its dominant axis. move
 * snapshots the grid, applies the slide, and only when the grid changed does it add the merge
 * gain, spawn a 2 or 4 in a random empty cell, redraw and check whether any move remains. Every
 * direction reuses the single left-slide routine by mirroring or transposing the grid in place
 * before and after it. The board is drawn centered at 90% of the shorter side, with colors picked
 * from the tile's power of two.
 */
package com.rennovan.qqhk.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MergeGame extends View {
    private static final int GRID_SIZE = 4;
    /**
     * Index i colors the tile with value 2^i (index 11 is 2048), and index 0 colors empty cells
     * and any value not found. TEXT_COLORS is parallel and the same length: dark text for the
     * first three indices, light text after that.
     */
    private static final int[] TILE_COLORS = {
        0xFFCDC1B4,
        0xFFEEE4DA,
        0xFFEDE0C8,
        0xFFF2B179,
        0xFFF59563,
        0xFFF67C5F,
        0xFFF65E3B,
        0xFFEDCF72,
        0xFFEDCC61,
        0xFFEDC850,
        0xFFEDC53F,
        0xFFEDC22E
    };
    private static final int[] TEXT_COLORS = {
        0xFF776E65, 0xFF776E65, 0xFF776E65,
        0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2,
        0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2
    };

    private int[][] grid;
    private int score = 0;
    private int cellSize;
    private int gridWidth;
    /**
     * Flings are ignored while this or paused is true; resetGame clears it.
     */
    private boolean isMerging = false;
    private Random random = new Random();
    private OnScoreChangeListener scoreListener;
    private OnGameOverListener gameOverListener;
    private boolean paused = false;
    private GestureDetector gestureDetector;

    private enum Direction { UP, DOWN, LEFT, RIGHT }

    public interface OnScoreChangeListener { void onScoreChange(int score); }
    public interface OnGameOverListener { void onGameOver(int score); }

    public MergeGame(Context context) {
        super(context);
        mergeInit();
    }

    public MergeGame(Context context, AttributeSet attrs) {
        super(context, attrs);
        mergeInit();
    }

    private void mergeInit() {
        grid = new int[GRID_SIZE][GRID_SIZE];
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            // Taking the down event keeps the rest of the gesture coming to this view.
            @Override
            public boolean onDown(MotionEvent e) { return true; }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
                if (isMerging || paused) return true;
                // Direction comes from the start-to-end displacement, not the velocity. dX = -120
                // with dY = 40 moves LEFT, and a tie in magnitude falls to the vertical branch.
                float dX = e2.getX() - e1.getX();
                float dY = e2.getY() - e1.getY();
                if (Math.abs(dX) > Math.abs(dY)) {
                    if (dX > 0) move(Direction.RIGHT);
                    else move(Direction.LEFT);
                } else {
                    if (dY > 0) move(Direction.DOWN);
                    else move(Direction.UP);
                }
                return true;
            }
        });
        // Starts the first game: the grid is cleared and two tiles are spawned.
        resetGame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes through the detector, and its result decides whether the view consumes
        // the event.
        return gestureDetector.onTouchEvent(event);
    }

    public void setOnScoreChangeListener(OnScoreChangeListener listener) { this.scoreListener = listener; }
    public void setOnGameOverListener(OnGameOverListener listener) { this.gameOverListener = listener; }
    public void setPaused(boolean paused) { this.paused = paused; }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A 1080x1920 view gives a 972 px board with 243 px cells.
        gridWidth = (int) (Math.min(w, h) * 0.9f);
        cellSize = gridWidth / GRID_SIZE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint boardBg = new Paint(); boardBg.setColor(0xFFBBADA0);
        // Centers the board: (1080 - 972) / 2 = 54 and (1920 - 972) / 2 = 474 for the example
        // size.
        int startX = (getWidth() - gridWidth) / 2;
        int startY = (getHeight() - gridWidth) / 2;
        canvas.drawRoundRect(new RectF(startX, startY, startX + gridWidth, startY + gridWidth), cellSize * 0.1f, cellSize * 0.1f, boardBg);
        float pad = cellSize * 0.06f;

        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                int val = grid[r][c];
                int colorIdx = 0;
                // Finds the exponent by matching val to 1 << i for i from 1 to 11. Value 8 gives
                // index 3, while 0 or 4096 stays at index 0.
                for (int i = 1; i < TILE_COLORS.length; i++) {
                    if (val == (1 << i)) { colorIdx = i; break; }
                }
                float left = startX + c * cellSize + pad;
                float top = startY + r * cellSize + pad;
                float right = startX + (c + 1) * cellSize - pad;
                float bottom = startY + (r + 1) * cellSize - pad;
                Paint tile = new Paint(Paint.ANTI_ALIAS_FLAG);
                tile.setColor(TILE_COLORS[colorIdx]);
                canvas.drawRoundRect(new RectF(left, top, right, bottom), cellSize * 0.08f, cellSize * 0.08f, tile);

                if (val > 0) {
                    Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
                    text.setColor(TEXT_COLORS[colorIdx]);
                    text.setTextAlign(Paint.Align.CENTER);
                    float ts = cellSize * 0.4f;
                    // The text shrinks to 80% for three digits and to 60% (0.8 × 0.75) for four or
                    // more, so long numbers fit the cell.
                    if (val >= 100) ts *= 0.8f;
                    if (val >= 1000) ts *= 0.75f;
                    text.setTextSize(ts);
                    Paint.FontMetrics fm = text.getFontMetrics();
                    // Ascent is negative, so subtracting the mean of ascent and descent puts the
                    // glyph box's middle at the tile's center.
                    float ty = (top + bottom) / 2f - (fm.ascent + fm.descent) / 2f;
                    canvas.drawText(String.valueOf(val), (left + right) / 2f, ty, text);
                }
            }
        }
    }

    private void move(Direction dir) {
        // The snapshot lets a blocked swipe, one that leaves the grid unchanged, skip scoring and
        // spawning entirely.
        int[][] oldGrid = cloneGrid(grid);
        int gained = 0;
        switch (dir) {
            case LEFT: gained = moveLeft(); break;
            case RIGHT: gained = moveRight(); break;
            case UP: gained = moveUp(); break;
            case DOWN: gained = moveDown(); break;
        }
        if (!gridsEqual(oldGrid, grid)) {
            score += gained;
            if (scoreListener != null) scoreListener.onScoreChange(score);
            spawnRandomTile();
            invalidate();
            // Checked after the spawn, since the new tile may have filled the last gap.
            if (!canMove() && gameOverListener != null) gameOverListener.onGameOver(score);
        }
    }

    /**
     * Packs each row leftward and merges equal neighbours at most once per tile per move, using
     * the merged flags. Row 2,2,4,0 becomes 4,4,0,0 rather than 8, and 2,2,2,2 becomes 4,4,0,0
     * with a gain of 8. The gain is the sum of the newly merged values.
     */
    private int moveLeft() {
        int gained = 0;
        for (int r = 0; r < GRID_SIZE; r++) {
            int[] row = new int[GRID_SIZE];
            boolean[] merged = new boolean[GRID_SIZE];
            int idx = 0;
            for (int c = 0; c < GRID_SIZE; c++) {
                if (grid[r][c] != 0) {
                    if (idx > 0 && row[idx-1] == grid[r][c] && !merged[idx-1]) {
                        row[idx-1] *= 2;
                        gained += row[idx-1];
                        merged[idx-1] = true;
                    } else {
                        row[idx++] = grid[r][c];
                    }
                }
            }
            for (int c = 0; c < GRID_SIZE; c++) grid[r][c] = row[c] > 0 ? row[c] : 0;
        }
        return gained;
    }

    /**
     * Right mirrors, slides left, then mirrors back. Up transposes around a left slide, and down
     * transposes around a right slide.
     */
    private int moveRight() { reverseRows(); int g = moveLeft(); reverseRows(); return g; }
    private int moveUp() { transpose(); int g = moveLeft(); transpose(); return g; }
    private int moveDown() { transpose(); int g = moveRight(); transpose(); return g; }

    private void reverseRows() {
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = 0; c < GRID_SIZE / 2; c++)
                { int t = grid[r][c]; grid[r][c] = grid[r][GRID_SIZE-1-c]; grid[r][GRID_SIZE-1-c] = t; }
    }

    /**
     * Starting c at r + 1 swaps each off-diagonal pair exactly once; this in-place transpose needs
     * the grid to be square.
     */
    private void transpose() {
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = r + 1; c < GRID_SIZE; c++)
                { int t = grid[r][c]; grid[r][c] = grid[c][r]; grid[c][r] = t; }
    }

    private int[][] cloneGrid(int[][] g) {
        int[][] c = new int[GRID_SIZE][GRID_SIZE];
        for (int r = 0; r < GRID_SIZE; r++) System.arraycopy(g[r], 0, c[r], 0, GRID_SIZE);
        return c;
    }

    private boolean gridsEqual(int[][] a, int[][] b) {
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = 0; c < GRID_SIZE; c++)
                if (a[r][c] != b[r][c]) return false;
        return true;
    }

    /**
     * Chooses uniformly among the empty cells, places a 2 with 90% odds or a 4 otherwise, and does
     * nothing when the board is full.
     */
    private void spawnRandomTile() {
        List<int[]> empty = new ArrayList<>();
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = 0; c < GRID_SIZE; c++)
                if (grid[r][c] == 0) empty.add(new int[] {r, c});
        if (!empty.isEmpty()) {
            int[] pos = empty.get(random.nextInt(empty.size()));
            grid[pos[0]][pos[1]] = random.nextFloat() < 0.9f ? 2 : 4;
        }
    }

    /**
     * Comparing each cell with only its right and lower neighbours covers every adjacent pair
     * once. A move is possible if any cell is empty or any pair is equal.
     */
    private boolean canMove() {
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = 0; c < GRID_SIZE; c++) {
                if (grid[r][c] == 0) return true;
                if (c < GRID_SIZE - 1 && grid[r][c] == grid[r][c+1]) return true;
                if (r < GRID_SIZE - 1 && grid[r][c] == grid[r+1][c]) return true;
            }
        return false;
    }

    public int getScore() { return score; }

    public void resetGame() {
        score = 0;
        isMerging = false;
        for (int r = 0; r < GRID_SIZE; r++)
            for (int c = 0; c < GRID_SIZE; c++) grid[r][c] = 0;
        spawnRandomTile();
        spawnRandomTile();
        // The listener hears 0 so any score display resets along with the board.
        if (scoreListener != null) scoreListener.onScoreChange(0);
        invalidate();
    }
}
