/*
 * A 4×4 sliding number puzzle drawn in a custom view and placed in the container the base game
 * activity supplies; each game start reshuffles it. The board array, the blank's position (emptyR,
 * emptyC) and the solved flag are shared by shuffling, moving, drawing and touch handling. A
 * finished touch is mapped to a cell and passed to move, which swaps that tile with the blank only
 * when they are orthogonal neighbours. After each move it rescans the board for the solved order,
 * then updates the score text and redraws.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 数字拼图游戏
 */
public class PuzzleActivity extends BaseGameActivity {

    private PuzzleView puzzleView;

    @Override
    protected String getGameTitle() {
        return "数字拼图";
    }

    @Override
    protected void createGameView(LinearLayout container) {
        puzzleView = new PuzzleView(this);
        // A square 320dp view, so the grid fills it with no leftover border on either axis.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(320), dp(320));
        lp.gravity = android.view.Gravity.CENTER;
        lp.setMargins(dp(16), dp(8), dp(16), dp(8));
        puzzleView.setLayoutParams(lp);
        container.addView(puzzleView);
    }

    @Override
    protected void onGameStart() {
        puzzleView.resetGame();
    }

    private class PuzzleView extends View {
        private int[][] board;
        private static final int SIZE = 4;
        private float cellSize;
        private Paint cellPaint, textPaint, solvedPaint, bgPaint, emptyPaint;
        private RectF rect;
        private int emptyR, emptyC;
        private boolean solved = false;
        private java.util.Random rand;

        public PuzzleView(Context context) {
            super(context);
            board = new int[SIZE][SIZE];
            rand = new java.util.Random();
            rect = new RectF();

            cellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cellPaint.setColor(Color.parseColor("#0f3460"));

            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);

            solvedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            solvedPaint.setColor(Color.parseColor("#00b894"));

            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#16213e"));

            emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            emptyPaint.setColor(Color.parseColor("#1a2a4a"));

            resetGame();
        }

        /**
         * Builds the solved layout (1 to 15 in row-major order, blank at the bottom-right), then
         * scrambles it by sliding the blank, so the result can always be reached back by legal
         * moves.
         */
        public void resetGame() {
            solved = false;
            // 创建有序数组
            int val = 1;
            for (int r = 0; r < SIZE; r++)
                for (int c = 0; c < SIZE; c++)
                    board[r][c] = val++;
            // Zero marks the blank throughout the view; move, the win check and onDraw all test
            // for it.
            board[SIZE-1][SIZE-1] = 0; // 空格
            emptyR = SIZE-1;
            emptyC = SIZE-1;

            // 随机打乱（保证有解）
            int lastR = -1, lastC = -1;
            // Each of the 200 rounds picks one direction; rounds that would leave the grid or undo
            // the previous step change nothing, so fewer than 200 slides actually happen.
            for (int i = 0; i < 200; i++) {
                int[] dr = {-1, 1, 0, 0};
                int[] dc = {0, 0, -1, 1};
                int dir;
                int nr, nc;
                do {
                    dir = rand.nextInt(4);
                    nr = emptyR + dr[dir];
                    nc = emptyC + dc[dir];
                } while ((dr[dir]==0 && dc[dir]==0));
                // lastR/lastC hold the blank's previous cell, so the blank is never moved straight
                // back to where it just was.
                if (nr >= 0 && nr < SIZE && nc >= 0 && nc < SIZE && (nr != lastR || nc != lastC)) {
                    board[emptyR][emptyC] = board[nr][nc];
                    board[nr][nc] = 0;
                    lastR = emptyR;
                    lastC = emptyC;
                    emptyR = nr;
                    emptyC = nc;
                }
            }
            updateScoreText("拼图中...");
            invalidate();
        }

        private void move(int r, int c) {
            if (solved) return;
            // The tapped cell must be at Manhattan distance exactly 1 from the blank; tapping the
            // blank itself (0) or a diagonal (2) is ignored.
            if (Math.abs(r - emptyR) + Math.abs(c - emptyC) != 1) return;
            board[emptyR][emptyC] = board[r][c];
            board[r][c] = 0;
            emptyR = r;
            emptyC = c;
            invalidate();
            // 检查
            boolean win = true;
            int val = 1;
            // Cells must read 1..15 in row-major order with 0 in the last cell; val only advances
            // on non-last cells, and the `&& win` guards end both loops at the first mismatch.
            for (int rr = 0; rr < SIZE && win; rr++)
                for (int cc = 0; cc < SIZE && win; cc++) {
                    if (rr == SIZE-1 && cc == SIZE-1) {
                        if (board[rr][cc] != 0) win = false;
                    } else {
                        if (board[rr][cc] != val++) win = false;
                    }
                }
            if (win) {
                solved = true;
                updateScoreText("🎉 拼好了！");
                invalidate();
            } else {
                updateScoreText("拼图中...");
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            cellSize = Math.min(w, h) / (float)(SIZE);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            // Recomputed on every draw, and again in onTouchEvent, so layout and hit-testing agree
            // even if onSizeChanged has not yet run.
            cellSize = Math.min(w, h) / (float)(SIZE);
            float startX = (w - cellSize * SIZE) / 2f;
            float startY = (h - cellSize * SIZE) / 2f;

            rect.set(startX, startY, startX + cellSize*SIZE, startY + cellSize*SIZE);
            canvas.drawRoundRect(rect, 8, 8, bgPaint);

            for (int r = 0; r < SIZE; r++)
                for (int c = 0; c < SIZE; c++) {
                    // Each tile is inset 3 px on every side, which leaves a 6 px gap between
                    // neighbours; sz is the tile side after that inset.
                    float cx = startX + c * cellSize + 3;
                    float cy = startY + r * cellSize + 3;
                    float sz = cellSize - 6;
                    rect.set(cx, cy, cx+sz, cy+sz);
                    if (board[r][c] == 0) {
                        canvas.drawRoundRect(rect, 6, 6, emptyPaint);
                    } else {
                        canvas.drawRoundRect(rect, 6, 6, cellPaint);
                        textPaint.setTextSize(cellSize * 0.45f);
                        // With cellSize 200 the text size is 90 and the baseline sits 34 px below
                        // the tile centre, which lowers the digits so they look vertically
                        // centred.
                        canvas.drawText(String.valueOf(board[r][c]), cx + sz/2, cy + sz/2 + cellSize*0.17f, textPaint);
                    }
                }

            if (solved) {
                solvedPaint.setTextSize(40);
                solvedPaint.setColor(Color.parseColor("#00b894"));
                canvas.drawText("🎉 完成!", w / 2f, h / 2f, solvedPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Once solved, every touch is consumed and ignored, so the board stays frozen until
            // resetGame runs.
            if (solved) return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Returning true for the down event is what makes the view receive the
                    // matching up event, where the tap is actually handled.
                    return true;
                case MotionEvent.ACTION_UP:
                    int w = getWidth(), h = getHeight();
                    cellSize = Math.min(w, h) / (float)(SIZE);
                    float startX = (w - cellSize * SIZE) / 2f;
                    float startY = (h - cellSize * SIZE) / 2f;
                    // Truncating divides the grid into cells; for an 800×800 view, cellSize is
                    // 200, so x=450 gives column 2.
                    int c = (int)((event.getX() - startX) / cellSize);
                    int r = (int)((event.getY() - startY) / cellSize);
                    if (r >= 0 && r < SIZE && c >= 0 && c < SIZE) {
                        move(r, c);
                    }
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
