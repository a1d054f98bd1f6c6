/*
 * Runs an 8×8 match-three game. A swap of two adjacent tiles is kept only if it creates a row or
 * column run of three or more of one type. Matched tiles are then cleared, columns fall, and
 * random tiles fill in from the top, repeating until no run remains. Board values index the
 * parallel COLORS and EMOJIS arrays, with -1 marking a cleared cell during a cascade. findMatches,
 * removeMatches and dropTiles change the board, while swapCells and processBoard schedule those
 * changes on the main looper with short delays. The processing flag blocks taps until the cascade
 * settles, and each cleared cell scores 10 points.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Random;

public class Match3GameActivity extends BaseGameActivity {

    private Match3View matchView;

    @Override
    protected void createGameView(LinearLayout gameContainer) {
        matchView = new Match3View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        matchView.setLayoutParams(lp);
        gameContainer.addView(matchView);
    }

    @Override
    protected void onGameStart() {
        matchView.resetGame();
        updateScoreText("得分: 0");
    }

    @Override
    protected String getGameTitle() { return "消消乐"; }

    private class Match3View extends View implements Runnable {
        private static final int ROWS = 8, COLS = 8;
        /**
         * Parallel to EMOJIS: both arrays have 7 entries, and a tile type indexes both.
         */
        private static final int[] COLORS = {
            0xFFE94560, 0xFF00b894, 0xFF0984e3, 0xFFfdcb6e,
            0xFF6c5ce7, 0xFFE84393, 0xFF00cec9
        };
        private static final String[] EMOJIS = {"🍎","🍊","🍋","🍇","🍒","🍓","🍉"};
        private int[][] board;
        private int selR, selC;
        /**
         * Set true from a successful swap until a cascade pass finds no run.
         */
        private boolean processing;
        private boolean gameOver;
        private int score;
        private Random rand;
        private float cellSize, density;
        /**
         * Bound to the main looper, so delayed board changes run on the same thread as drawing and
         * touch handling.
         */
        private Handler handler;
        private Paint bgPaint, selectPaint;

        public Match3View(Context ctx) {
            super(ctx);
            board = new int[ROWS][COLS];
            selR = selC = -1;
            processing = false;
            gameOver = false;
            score = 0;
            rand = new Random();
            handler = new Handler(Looper.getMainLooper());
            density = ctx.getResources().getDisplayMetrics().density;
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#1a1a2e"));
            selectPaint = new Paint();
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setStrokeWidth(dp(3));
            selectPaint.setColor(0xFFFFFFFF);
            resetGame();
        }

        /**
         * initBoard runs before score is zeroed because its clearing passes add points; resetting
         * afterwards discards them.
         */
        public void resetGame() {
            initBoard();
            score = 0;
            gameOver = false;
            selR = selC = -1;
            processing = false;
            updateScoreText("得分: 0");
            invalidate();
        }

        private void initBoard() {
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    board[r][c] = rand.nextInt(COLORS.length);
            // Each pass clears runs and refills randomly, which can form new runs, so this loops
            // until the starting board has none.
            while (findMatches().length > 0) {
                removeMatches();
                dropTiles();
            }
        }

        /** 找出所有三连及以上的匹配，返回 int[n][2] */
        private int[][] findMatches() {
            // Marking cells in a grid means a cell shared by overlapping or crossing runs is
            // counted once. A row of four is marked by two windows but yields 4 cells; two runs of
            // three that share a corner yield 5.
            boolean[][] matched = new boolean[ROWS][COLS];
            // 横向
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS - 2; c++) {
                    // The >= 0 test keeps adjacent cleared cells from counting as a run.
                    if (board[r][c] >= 0 && board[r][c+1] == board[r][c] && board[r][c+2] == board[r][c]) {
                        matched[r][c] = matched[r][c+1] = matched[r][c+2] = true;
                    }
                }
            // 纵向
            for (int c = 0; c < COLS; c++)
                for (int r = 0; r < ROWS - 2; r++) {
                    if (board[r][c] >= 0 && board[r+1][c] == board[r][c] && board[r+2][c] == board[r][c]) {
                        matched[r][c] = matched[r+1][c] = matched[r+2][c] = true;
                    }
                }
            // 收集结果
            int count = 0;
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    if (matched[r][c]) count++;
            // The first pass counts and the second fills, giving positions in row-major order.
            int[][] result = new int[count][2];
            int idx = 0;
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    if (matched[r][c]) { result[idx][0] = r; result[idx][1] = c; idx++; }
            return result;
        }

        private void removeMatches() {
            int[][] matches = findMatches();
            for (int[] m : matches) board[m[0]][m[1]] = -1;
            // A five-tile run adds 50.
            score += matches.length * 10;
            updateScoreText("得分: " + score);
        }

        private void dropTiles() {
            for (int c = 0; c < COLS; c++) {
                // Scans each column from the bottom; emptyRow tracks the lowest hole that still
                // needs a tile.
                int emptyRow = -1;
                for (int r = ROWS - 1; r >= 0; r--) {
                    if (board[r][c] < 0) {
                        if (emptyRow < 0) emptyRow = r;
                    } else if (emptyRow >= 0) {
                        // Moves the tile into the lowest hole; the hole then moves up one row.
                        board[emptyRow][c] = board[r][c];
                        board[r][c] = -1;
                        emptyRow--;
                    }
                }
                // Rows from emptyRow up to the top get new tiles. For column rows 0–3 of
                // [A,-1,B,-1], the scan gives [new,new,A,B]; a column with no holes leaves
                // emptyRow at -1, so nothing is filled.
                for (int r = emptyRow; r >= 0; r--)
                    board[r][c] = rand.nextInt(COLORS.length);
            }
        }

        /**
         * Runs the chain reaction: the first check comes 100 ms after the call and each later one
         * 200 ms after the previous. The runnable reposts itself through this while runs remain,
         * then clears processing.
         */
        private void processBoard() {
            processing = true;
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int[][] matches = findMatches();
                    if (matches.length > 0) {
                        for (int[] m : matches) board[m[0]][m[1]] = -1;
                        score += matches.length * 10;
                        updateScoreText("得分: " + score);
                        dropTiles();
                        Match3View.this.invalidate();
                        h.postDelayed(this, 200);
                    } else {
                        processing = false;
                    }
                }
            }, 100);
        }

        @Override
        public void run() { /* placeholder */ }

        /**
         * Swaps two cells and keeps the swap only if some run now exists; it returns whether the
         * swap was kept.
         */
        private boolean swapCells(int r1, int c1, int r2, int c2) {
            int tmp = board[r1][c1];
            board[r1][c1] = board[r2][c2];
            board[r2][c2] = tmp;
            // 检查是否有匹配
            if (findMatches().length > 0) {
                // Blocks taps right away. After 120 ms the first clear-and-drop happens, then
                // processBoard takes over the follow-up cascades.
                processing = true;
                handler.postDelayed(() -> {
                    removeMatches();
                    dropTiles();
                    invalidate();
                    processBoard();
                }, 120);
                return true;
            }
            // 无匹配, 交换回去
            tmp = board[r1][c1];
            // No run was formed, so the same three-step exchange restores the original tiles.
            board[r1][c1] = board[r2][c2];
            board[r2][c2] = tmp;
            return false;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
            // Centers the grid in the view, as in the touch mapping below.
            float ox = (w - cellSize * COLS) / 2f, oy = (h - cellSize * ROWS) / 2f;

            // 背景
            RectF bg = new RectF(ox - 4, oy - 4, ox + cellSize * COLS + 4, oy + cellSize * ROWS + 4);
            canvas.drawRoundRect(bg, 8, 8, bgPaint);

            Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            txtPaint.setTextAlign(Paint.Align.CENTER);
            txtPaint.setTextSize(cellSize * 0.55f);

            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    int type = board[r][c];
                    float cx = ox + c * cellSize;
                    float cy = oy + r * cellSize;
                    // Cleared cells are skipped, so only the background shows during a cascade.
                    if (type >= 0 && type < COLORS.length) {
                        Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
                        fp.setColor(COLORS[type]);
                        float pad = dp(2);
                        RectF cr = new RectF(cx + pad, cy + pad, cx + cellSize - pad, cy + cellSize - pad);
                        canvas.drawRoundRect(cr, cellSize * 0.15f, cellSize * 0.15f, fp);
                        // Places the text baseline at 65% of the cell height so the emoji sits
                        // near the vertical middle.
                        canvas.drawText(EMOJIS[type], cx + cellSize / 2, cy + cellSize * 0.65f, txtPaint);
                    }
                    // 选中效果
                    if (selR == r && selC == c) {
                        RectF sr = new RectF(cx + dp(1), cy + dp(1), cx + cellSize - dp(1), cy + cellSize - dp(1));
                        canvas.drawRoundRect(sr, cellSize * 0.15f, cellSize * 0.15f, selectPaint);
                    }
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Every tap is ignored until the cascade finishes.
            if (processing) return true;
            if (e.getAction() == MotionEvent.ACTION_UP) {
                int w = getWidth(), h = getHeight();
                cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
                float ox = (w - cellSize * COLS) / 2f, oy = (h - cellSize * ROWS) / 2f;
                int c = (int)((e.getX() - ox) / cellSize);
                int r = (int)((e.getY() - oy) / cellSize);
                // Taps outside the grid are ignored and leave the current selection in place.
                if (r < 0 || r >= ROWS || c < 0 || c >= COLS) return true;

                if (selR == -1) {
                    selR = r; selC = c;
                    invalidate();
                } else {
                    // 检查相邻
                    int dr = Math.abs(r - selR), dc = Math.abs(c - selC);
                    // Only orthogonal neighbours swap; diagonal taps, more distant taps and a
                    // repeat tap on the same cell just drop the selection.
                    if ((dr == 1 && dc == 0) || (dr == 0 && dc == 1)) {
                        swapCells(selR, selC, r, c);
                    }
                    // The selection is cleared whether or not a swap happened.
                    selR = selC = -1;
                    invalidate();
                }
            }
            return true;
        }
    }
}
