/*
 * Runs a 6×6 tile-matching puzzle where two tiles with the same emoji are cleared if a path of at
 * most three straight segments through empty cells joins them. The activity places one LinkView in
 * the game container and resets it whenever a game starts. The view stores the board as indices
 * into EMOJIS, with -1 for a cleared cell. initBoard, canConnect, onDraw and onTouchEvent all read
 * that shared board. A first tap selects a tile and a second tap tries to link it; each successful
 * link clears both cells and lowers the pair count, and the game ends when the count reaches zero.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Supplies the base activity with its view, its start hook and its title.
 */
public class LinkGameActivity extends BaseGameActivity {

    private LinkView linkView;

    @Override
    protected void createGameView(LinearLayout gameContainer) {
        linkView = new LinkView(this);
        // A height of 0 with weight 1 makes the view take whatever space the container leaves
        // along its weighted axis.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        linkView.setLayoutParams(lp);
        gameContainer.addView(linkView);
    }

    @Override
    protected void onGameStart() {
        linkView.resetGame();
    }

    @Override
    protected String getGameTitle() { return "连连看"; }

    /**
     * Owns the whole game state; gameOver blocks further taps once every pair is gone.
     */
    private class LinkView extends View {
        private static final int ROWS = 6, COLS = 6;
        /**
         * Holds 18 tile types, and each board value is an index into this array.
         */
        private static final String[] EMOJIS = {
            "🍎","🍊","🍋","🍇","🍒","🍓","🍉","🍑","🍌",
            "🍍","🥝","🥑","🍐","🍈","🥭","🍏","🍅","🥕"
        };
        private int[][] board;
        /**
         * Both are -1 while no tile is selected.
         */
        private int selR, selC;
        private boolean gameOver;
        private boolean processing;
        /**
         * Counts the pairs still on the board; reaching 0 ends the game.
         */
        private int pairsLeft;
        private int score;
        private Random rand;
        private float cellSize, density;
        private Paint bgPaint, selectPaint, cellPaint;
        private int[] pairCounts;

        public LinkView(Context ctx) {
            super(ctx);
            board = new int[ROWS][COLS];
            selR = selC = -1;
            gameOver = false;
            processing = false;
            pairsLeft = 0;
            score = 0;
            rand = new Random();
            density = ctx.getResources().getDisplayMetrics().density;
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#1a1a2e"));
            selectPaint = new Paint();
            selectPaint.setStyle(Paint.Style.STROKE);
            selectPaint.setStrokeWidth(dp(3));
            selectPaint.setColor(Color.parseColor("#FFD700"));
            cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cellPaint.setColor(Color.parseColor("#16213e"));
            resetGame();
        }

        /**
         * Clears the selection and flags, builds a new board, then updates the remaining-pairs
         * text and requests a redraw.
         */
        public void resetGame() {
            gameOver = false;
            processing = false;
            selR = selC = -1;
            score = 0;
            initBoard();
            updateScoreText("剩余: " + pairsLeft + " 对");
            invalidate();
        }

        private void initBoard() {
            board = new int[ROWS][COLS];
            pairCounts = new int[EMOJIS.length];
            List<Integer> list = new ArrayList<>();
            // 36 cells give 18 pairs. Each pair's type is drawn independently, so a type can
            // repeat across pairs, but every type always appears an even number of times.
            int totalPairs = (ROWS * COLS) / 2;
            for (int i = 0; i < totalPairs; i++) {
                int t = rand.nextInt(EMOJIS.length);
                list.add(t); list.add(t);
                pairCounts[t]++;
            }
            // Shuffling scatters the two halves of each pair across the grid in row-major order.
            Collections.shuffle(list);
            int idx = 0;
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    board[r][c] = list.get(idx++);
            pairsLeft = totalPairs;
        }

        /** 连连看核心：两点之间是否存在不超过2个转折点的路径 */
        private boolean canConnect(int r1, int c1, int r2, int c2) {
            // Rejects a tile paired with itself, two different types, and cleared cells (two -1
            // cells would otherwise compare equal).
            if (r1 == r2 && c1 == c2) return false;
            if (board[r1][c1] != board[r2][c2]) return false;
            if (board[r1][c1] < 0) return false;

            // 同一行
            if (r1 == r2) {
                int minC = Math.min(c1, c2), maxC = Math.max(c1, c2);
                boolean ok = true;
                for (int c = minC + 1; c < maxC; c++) {
                    if (board[r1][c] >= 0) { ok = false; break; }
                }
                if (ok) return true;
            }
            // 同一列
            if (c1 == c2) {
                int minR = Math.min(r1, r2), maxR = Math.max(r1, r2);
                boolean ok = true;
                for (int r = minR + 1; r < maxR; r++) {
                    if (board[r][c1] >= 0) { ok = false; break; }
                }
                if (ok) return true;
            }
            // 一个转折点
            // 拐角1: (r1,c1) -> (r1,c2) -> (r2,c2)
            if (board[r1][c2] < 0) {
                boolean p1 = true;
                for (int c = Math.min(c1,c2)+1; c < Math.max(c1,c2); c++)
                    if (board[r1][c] >= 0) { p1 = false; break; }
                boolean p2 = true;
                for (int r = Math.min(r1,r2)+1; r < Math.max(r1,r2); r++)
                    if (board[r][c2] >= 0) { p2 = false; break; }
                if (p1 && p2) return true;
            }
            // 拐角2: (r1,c1) -> (r2,c1) -> (r2,c2)
            if (board[r2][c1] < 0) {
                boolean p1 = true;
                for (int c = Math.min(c1,c2)+1; c < Math.max(c1,c2); c++)
                    if (board[r2][c] >= 0) { p1 = false; break; }
                boolean p2 = true;
                for (int r = Math.min(r1,r2)+1; r < Math.max(r1,r2); r++)
                    if (board[r][c1] >= 0) { p2 = false; break; }
                if (p1 && p2) return true;
            }
            // 两个转折点（简化：尝试所有中间行/列）
            for (int c = 0; c < COLS; c++) {
                if (c == c1 || c == c2) continue;
                if (board[r1][c] >= 0 || board[r2][c] >= 0) continue;
                boolean p1 = true;
                for (int cc = Math.min(c1,c)+1; cc < Math.max(c1,c); cc++)
                    if (board[r1][cc] >= 0) { p1 = false; break; }
                boolean p2 = true;
                for (int cc = Math.min(c2,c)+1; cc < Math.max(c2,c); cc++)
                    if (board[r2][cc] >= 0) { p2 = false; break; }
                // 中间列上的竖向线段也必须畅通
                boolean p3 = true;
                for (int rr = Math.min(r1,r2)+1; rr < Math.max(r1,r2); rr++)
                    if (board[rr][c] >= 0) { p3 = false; break; }
                if (p1 && p2 && p3) return true;
            }
            // Same idea through row r: (r1,c1)→(r,c1)→(r,c2)→(r2,c2).
            for (int r = 0; r < ROWS; r++) {
                if (r == r1 || r == r2) continue;
                if (board[r][c1] >= 0 || board[r][c2] >= 0) continue;
                boolean p1 = true;
                for (int rr = Math.min(r1,r)+1; rr < Math.max(r1,r); rr++)
                    if (board[rr][c1] >= 0) { p1 = false; break; }
                boolean p2 = true;
                for (int rr = Math.min(r2,r)+1; rr < Math.max(r2,r); rr++)
                    if (board[rr][c2] >= 0) { p2 = false; break; }
                // 中间行上的横向线段也必须畅通
                boolean p3 = true;
                for (int cc = Math.min(c1,c2)+1; cc < Math.max(c1,c2); cc++)
                    if (board[r][cc] >= 0) { p3 = false; break; }
                if (p1 && p2 && p3) return true;
            }
            return false;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Square cells sized so the longer side of the grid fits the shorter side of the view.
            cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            // Recomputed on every draw so the layout always matches the current view size.
            cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
            // Centers the grid. For a 1080×1500 view, cells are 180 px, ox is 0 and oy is 210.
            float ox = (w - cellSize * ROWS) / 2f, oy = (h - cellSize * COLS) / 2f;

            Paint txtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            txtPaint.setTextAlign(Paint.Align.CENTER);
            txtPaint.setTextSize(cellSize * 0.5f);

            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    // Insets each tile by 2 px on every side, so s is 4 px smaller than the cell.
                    float cx = ox + c * cellSize + 2, cy = oy + r * cellSize + 2;
                    float s = cellSize - 4;
                    // Cleared cells are drawn in a darker shade as empty slots.
                    if (board[r][c] < 0) {
                        cellPaint.setColor(Color.parseColor("#0d1a2e"));
                        canvas.drawRoundRect(new RectF(cx, cy, cx + s, cy + s), 6, 6, cellPaint);
                    } else {
                        cellPaint.setColor(Color.parseColor("#16213e"));
                        canvas.drawRoundRect(new RectF(cx, cy, cx + s, cy + s), 6, 6, cellPaint);
                        if (board[r][c] >= 0 && board[r][c] < EMOJIS.length)
                            canvas.drawText(EMOJIS[board[r][c]], cx + s / 2, cy + s * 0.6f, txtPaint);
                    }
                    // The outline is drawn last so it sits on top of the tile.
                    if (selR == r && selC == c)
                        canvas.drawRoundRect(new RectF(cx, cy, cx + s, cy + s), 6, 6, selectPaint);
                }
            }

            if (gameOver) {
                txtPaint.setColor(Color.parseColor("#00b894"));
                txtPaint.setTextSize(dp(36));
                canvas.drawText("🎉 全部消除!", w / 2f, h / 2f, txtPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // Every touch is consumed while input is blocked.
            if (processing || gameOver) return true;
            // Only the finger lift acts; returning true keeps this view receiving the rest of the
            // gesture.
            if (e.getAction() == MotionEvent.ACTION_UP) {
                int w = getWidth(), h = getHeight();
                // Uses the same geometry as onDraw. With the 1080×1500 example, a lift at (400,
                // 600) maps to column 2 and row (600−210)/180 → 2.
                cellSize = Math.min(w, h) / (float) Math.max(ROWS, COLS);
                float ox = (w - cellSize * ROWS) / 2f, oy = (h - cellSize * COLS) / 2f;
                int c = (int)((e.getX() - ox) / cellSize);
                int r = (int)((e.getY() - oy) / cellSize);
                if (r < 0 || r >= ROWS || c < 0 || c >= COLS) return true;
                // Cleared cells cannot be selected.
                if (board[r][c] < 0) return true;

                if (selR == -1) {
                    selR = r; selC = c; invalidate();
                } else {
                    int r1 = selR, c1 = selC;
                    int r2 = r, c2 = c;
                    // The selection is cleared before the link test, so a failed second tap leaves
                    // nothing selected.
                    selR = selC = -1;
                    // Tapping the selected tile again just deselects it.
                    if (r1 == r2 && c1 == c2) { invalidate(); return true; }
                    if (canConnect(r1, c1, r2, c2)) {
                        // Marking both cells -1 also makes them passable for later canConnect
                        // routes.
                        board[r1][c1] = -1;
                        board[r2][c2] = -1;
                        pairsLeft--;
                        // Each cleared pair is worth 10 points.
                        score += 10;
                        updateScoreText("剩余: " + pairsLeft + " 对");
                        if (pairsLeft == 0) {
                            gameOver = true;
                            updateScoreText("🎉 通关！");
                        }
                    }
                    invalidate();
                }
            }
            return true;
        }
    }
}
