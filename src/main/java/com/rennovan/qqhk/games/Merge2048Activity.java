/*
 * Runs a 4×4 sliding-tile merge game in a 320dp square view that onGameStart resets. The distance
 * between touch down and up gives a direction for move. move slides and merges tiles into a copy
 * of the board and adds each merge sum to the score. Only if something changed does it swap the
 * copy in and call addRandomTile. That adds a 2 or 4 and sets gameOver when a full board has no
 * equal neighbours. onDraw paints the grid, colours tiles by their power of two and shows an end
 * or win banner.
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

import java.util.Random;

public class Merge2048Activity extends BaseGameActivity {
    private Game2048View gameView;

    @Override
    protected void createGameView(LinearLayout layout) {
        gameView = new Game2048View(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(320), dp(320));
        lp.gravity = android.view.Gravity.CENTER;
        lp.setMargins(dp(16), dp(8), dp(16), dp(8));
        gameView.setLayoutParams(lp);
        layout.addView(gameView);
    }

    @Override protected void onGameStart() { gameView.resetGame(); }
    @Override protected String getGameTitle() { return "合成2048"; }

    private class Game2048View extends View {
        private static final int SIZE = 4;
        /**
         * 0 marks an empty cell; every other value is a power of two starting at 2.
         */
        private int[][] board = new int[SIZE][SIZE];
        /**
         * won only changes the banner and play goes on; gameOver makes touches do nothing.
         */
        private boolean gameOver = false, won = false;
        private int score = 0;
        private float cellSize;
        /**
         * Where the current touch went down, read again when it lifts to measure the swipe.
         */
        private float startX, startY;
        private Random rand = new Random();
        private Paint[] tilePaints;
        /**
         * Indexed by log2(value) − 1, so 2 uses entry 0 and 4096 uses entry 11; larger values
         * reuse the last entry.
         */
        private int[] TILE_COLORS = {
            0xFFEEE4DA, 0xFFEDE0C8, 0xFFF2B179, 0xFFF59563, 0xFFF67C5F,
            0xFFF65E3B, 0xFFEDCF72, 0xFFEDCC61, 0xFFEDC850, 0xFFEDC53F,
            0xFFEDC22E, 0xFF3C3A32
        };
        private int[] TILE_TEXT_COLORS = {
            0xFF776E65, 0xFF776E65, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2,
            0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2, 0xFFF9F6F2,
            0xFFF9F6F2, 0xFFF9F6F2
        };
        private Paint bgPaint, textPaint;

        public Game2048View(Context ctx) {
            super(ctx);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG); bgPaint.setColor(Color.parseColor("#BBADA0"));
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); textPaint.setTextAlign(Paint.Align.CENTER);
            tilePaints = new Paint[12];
            for (int i = 0; i < tilePaints.length; i++) {
                tilePaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
                tilePaints[i].setColor(TILE_COLORS[i]);
            }
            resetGame();
        }

        public void resetGame() {
            board = new int[SIZE][SIZE]; gameOver = false; won = false; score = 0;
            updateScoreText("得分: 0");
            // A new game starts with two random tiles.
            addRandomTile(); addRandomTile(); invalidate();
        }

        /**
         * This places a 2 or a 4 in an empty cell chosen uniformly. With no empty cell it places
         * nothing and ends the game only if no adjacent pair is equal. A tile that fills the last
         * empty cell runs that check at once, since a move always leaves an empty cell.
         */
        private void addRandomTile() {
            int emptyCount = 0;
            for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) if (board[r][c] == 0) emptyCount++;
            if (emptyCount == 0) {
                boolean canMerge = false;
                // Checking only the neighbours above and to the left of each cell still covers
                // every adjacent pair once.
                for (int r = 0; r < SIZE && !canMerge; r++) for (int c = 0; c < SIZE && !canMerge; c++) {
                    if (r > 0 && board[r-1][c] == board[r][c]) canMerge = true;
                    if (c > 0 && board[r][c-1] == board[r][c]) canMerge = true;
                }
                if (!canMerge) { gameOver = true; invalidate(); } return;
            }
            // target counts empty cells in row-major order. With 3 empty cells and target 1, the
            // second empty cell found gets the tile.
            int target = rand.nextInt(emptyCount);
            // About nine new tiles in ten are 2, the rest are 4.
            int newVal = rand.nextFloat() < 0.9f ? 2 : 4;
            int count = 0;
            for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
                if (board[r][c] == 0) { if (count == target) { board[r][c] = newVal; invalidate(); if (emptyCount == 1) addRandomTile(); return; } count++; }
            }
        }

        /**
         * dr and dc give a unit direction, for example (0,1) for right or (1,0) for down. The
         * method returns whether any tile slid or merged.
         */
        private boolean move(int dr, int dc) {
            boolean moved = false;
            // Walk tiles starting from the edge they move towards
            int startR = dr == 1 ? SIZE-1 : 0, endR = dr == 1 ? -1 : SIZE, stepR = dr == 1 ? -1 : 1;
            int startC = dc == 1 ? SIZE-1 : 0, endC = dc == 1 ? -1 : SIZE, stepC = dc == 1 ? -1 : 1;
            // Marks cells made by a merge during this move so they cannot merge again. Swiping
            // right on [4,2,2,0] gives [0,0,4,4], not a single 8.
            boolean[][] merged = new boolean[SIZE][SIZE];
            // The moving tile's value is read from board while slides and merges are written to
            // the copy. Cells already processed are then seen in their new places.
            int[][] newBoard = new int[SIZE][SIZE];
            for (int r = 0; r < SIZE; r++) System.arraycopy(board[r], 0, newBoard[r], 0, SIZE);
            // The loops start at the edge the tiles move towards, so tiles nearer that edge settle
            // first and the others stack behind them.
            for (int r = startR; r != endR; r += stepR) {
                for (int c = startC; c != endC; c += stepC) {
                    if (board[r][c] == 0) continue;
                    int lastR = r, lastC = c;
                    while (true) {
                        int nr = lastR + dr, nc = lastC + dc;
                        if (nr < 0 || nr >= SIZE || nc < 0 || nc >= SIZE) break;
                        // An empty cell ahead lets the tile keep sliding; anything else stops it,
                        // unless it merges.
                        if (newBoard[nr][nc] == 0) { lastR = nr; lastC = nc; continue; }
                        if (newBoard[nr][nc] == board[r][c] && !merged[nr][nc]) {
                            newBoard[nr][nc] *= 2; score += newBoard[nr][nc]; updateScoreText("得分: " + score);
                            if (newBoard[nr][nc] == 2048) won = true; merged[nr][nc] = true;
                            newBoard[r][c] = 0; moved = true;
                            // After a merge the tile's own value is gone, so lastR/lastC are set
                            // back to the start to keep the placement below from running.
                            lastR = r; lastC = c;
                        }
                        break;
                    }
                    if (lastR != r || lastC != c) { newBoard[lastR][lastC] = board[r][c]; newBoard[r][c] = 0; moved = true; }
                }
            }
            // When nothing moved, no tile is added, so a swipe towards a blocked side leaves the
            // board unchanged.
            if (moved) { board = newBoard; addRandomTile(); }
            invalidate(); return moved;
        }

        @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) { super.onSizeChanged(w, h, oldW, oldH); cellSize = (float)Math.min(w, h) / SIZE; }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight(); cellSize = (float)Math.min(w, h) / SIZE;
            float ox = (w - cellSize * SIZE) / 2, oy = (h - cellSize * SIZE) / 2;
            canvas.drawRoundRect(new RectF(ox, oy, ox + cellSize * SIZE, oy + cellSize * SIZE), 8, 8, bgPaint);
            Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG); emptyPaint.setColor(Color.parseColor("#CDC1B4"));
            for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
                float x = ox + c * cellSize + 4, y = oy + r * cellSize + 4;
                canvas.drawRoundRect(new RectF(x, y, x + cellSize - 8, y + cellSize - 8), 6, 6, emptyPaint);
            }
            for (int r = 0; r < SIZE; r++) for (int c = 0; c < SIZE; c++) {
                if (board[r][c] == 0) continue;
                // 2 maps to index 0, 8 maps to index 2 and 2048 maps to index 10.
                int idx = (int)(Math.log(board[r][c]) / Math.log(2)) - 1;
                if (idx >= TILE_COLORS.length) idx = TILE_COLORS.length - 1;
                float x = ox + c * cellSize + 4, y = oy + r * cellSize + 4;
                canvas.drawRoundRect(new RectF(x, y, x + cellSize - 8, y + cellSize - 8), 6, 6, tilePaints[idx]);
                textPaint.setColor(TILE_TEXT_COLORS[idx]);
                // Values with four or more digits get smaller text so they fit in the cell.
                float ts = board[r][c] >= 1000 ? cellSize * 0.28f : cellSize * 0.4f;
                textPaint.setTextSize(ts); textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                // Moving the baseline down by 0.35 of the text size centres the digits in the
                // cell.
                canvas.drawText(String.valueOf(board[r][c]), ox + c * cellSize + cellSize / 2, oy + r * cellSize + cellSize / 2 + ts * 0.35f, textPaint);
            }
            // If both flags are set, the game-over banner is shown instead of the win banner.
            if (gameOver) {
                Paint op = new Paint(Paint.ANTI_ALIAS_FLAG); op.setColor(Color.parseColor("#e94560")); op.setTextSize(40); op.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("游戏结束", w/2f, h/2f, op);
            } else if (won) {
                Paint wp = new Paint(Paint.ANTI_ALIAS_FLAG); wp.setColor(Color.parseColor("#FFD700")); wp.setTextSize(36); wp.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("🎉 2048!", w/2f, h/2f, wp);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            if (gameOver) return true;
            switch (event.getAction()) {
                // Returning true on the press is what lets the lift event reach this view.
                case MotionEvent.ACTION_DOWN: startX = event.getX(); startY = event.getY(); return true;
                case MotionEvent.ACTION_UP:
                    float dx = event.getX() - startX, dy = event.getY() - startY;
                    float adx = Math.abs(dx), ady = Math.abs(dy);
                    // A swipe under 30 px on both axes counts as a tap and is ignored.
                    if (Math.max(adx, ady) < 30) return true;
                    // The longer axis wins, and a tie counts as vertical. Screen y grows downward,
                    // so a positive dy calls move(1,0) towards the bottom row.
                    if (adx > ady) { if (dx > 0) move(0, 1); else move(0, -1); }
                    else { if (dy > 0) move(1, 0); else move(-1, 0); }
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
