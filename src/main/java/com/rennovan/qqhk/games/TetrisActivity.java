/*
 * Runs a falling-block puzzle game inside a screen supplied by BaseGameActivity. TetrisView keeps
 * a 10-by-20 board of colors plus the current piece, and a Handler on the main looper moves the
 * piece down one row per tick. When the piece can't drop, it merges into the board, full rows are
 * cleared and scored, and a new piece spawns; a spawn that doesn't fit ends the game. Side buttons
 * and taps on the view both call doAction with codes 0 down, 1 left, 2 rotate and 3 right. Ticks,
 * clicks and touches all run on the main thread, so they share the board state without locking.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Random;

/**
 * Fills the three hooks the base activity calls: the view tree, the start action and the screen
 * title.
 */
public class TetrisActivity extends BaseGameActivity {

    private TetrisView tetrisView;
    /**
     * Shows the control hint until spawnPiece replaces it with the game-over message and final
     * score.
     */
    private TextView tvStatus;

    @Override
    protected void createGameView(LinearLayout container) {
        // 横向布局：左边方块+右边控制面板
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setOrientation(LinearLayout.HORIZONTAL);
        mainLayout.setGravity(android.view.Gravity.CENTER);
        mainLayout.setPadding(dp(8), dp(8), dp(8), dp(8));
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        // 游戏区域
        tetrisView = new TetrisView(this);
        // Width 0 with weight 3 lets the game area take its share of the row by weight instead of
        // by its own measured width.
        LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 3);
        tetrisView.setLayoutParams(tvParams);
        mainLayout.addView(tetrisView);

        // 右侧控制面板
        LinearLayout controlPanel = new LinearLayout(this);
        controlPanel.setOrientation(LinearLayout.VERTICAL);
        controlPanel.setGravity(android.view.Gravity.CENTER);
        controlPanel.setPadding(dp(12), 0, 0, 0);

        // 操作提示
        tvStatus = new TextView(this);
        tvStatus.setText("← ↓ → 滑动\n点击旋转");
        tvStatus.setTextColor(Color.parseColor("#a0a0c0"));
        tvStatus.setTextSize(12);
        tvStatus.setGravity(android.view.Gravity.CENTER);
        tvStatus.setPadding(0, 0, 0, dp(8));
        controlPanel.addView(tvStatus);

        // 控制按钮
        String[] labels = {"⬆", "⬅", "⬇", "➡"};
        // Each button's action code sits in the same slot as its label, so ⬆ rotates (2), ⬅ moves
        // left (1), ⬇ drops one row (0) and ➡ moves right (3).
        int[][] actions = {{2}, {1}, {0}, {3}};
        for (int i = 0; i < 4; i++) {
            Button btn = new Button(tetrisView.getContext());
            btn.setText(labels[i]);
            btn.setTextSize(18);
            btn.setTextColor(Color.WHITE);
            btn.setBackgroundColor(Color.parseColor("#0f3460"));
            btn.setAllCaps(false);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(50), dp(50));
            bp.setMargins(0, dp(4), 0, 0);
            btn.setLayoutParams(bp);
            // The lambda needs an effectively final value, so the code for this pass of the loop
            // is copied into a local first.
            final int action = actions[i][0];
            btn.setOnClickListener(v -> tetrisView.doAction(action));
            controlPanel.addView(btn);
        }
        mainLayout.addView(controlPanel);

        container.addView(mainLayout);
    }

    @Override
    protected void onGameStart() {
        tetrisView.resetGame();
        tvStatus.setText("← ↓ → 滑动\n点击旋转");
    }

    @Override
    protected String getGameTitle() {
        return "俄罗斯方块";
    }

    private class TetrisView extends View implements Runnable {
        private static final int COLS = 10;
        private static final int ROWS = 20;
        /**
         * Each cell holds 0 for empty or the ARGB color of the piece that locked there; every
         * color in PIECE_COLORS has alpha FF, so a filled cell is never 0.
         */
        private int[][] board = new int[ROWS][COLS];
        private int[][] piece;
        /**
         * px and py are the board column and row of the piece matrix's top-left corner; pieceType
         * indexes PIECES and PIECE_COLORS.
         */
        private int px, py, pieceType, pieceColor;
        private boolean running, gameOver;
        private int score, level;
        private Random rand = new Random();
        /**
         * Posting to the main looper keeps run() on the same thread as the touch and click
         * handlers that also change the board.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        /**
         * Shape templates, row-major, where 1 marks a filled cell; they are copied on spawn, so
         * rotating the live piece never changes them.
         */
        private final int[][][] PIECES = {
            {{1,1,1,1}},
            {{1,1},{1,1}},
            {{0,1,0},{1,1,1}},
            {{1,0,0},{1,1,1}},
            {{0,0,1},{1,1,1}},
            {{0,1,1},{1,1,0}},
            {{1,1,0},{0,1,1}}
        };
        /**
         * The color at index i belongs to the shape at PIECES[i].
         */
        private final int[] PIECE_COLORS = {
            0xFF00B894, 0xFFFDCB6E, 0xFF6C5CE7, 0xFFE17055,
            0xFF0984E3, 0xFFE84393, 0xFFD63031
        };

        private Paint bgPaint, gridPaint, textPaint;
        private float cellSize;

        public TetrisView(Context ctx) {
            super(ctx);
            level = 1;
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bgPaint.setColor(Color.parseColor("#16213e"));
            gridPaint = new Paint();
            gridPaint.setColor(Color.parseColor("#1a2a4a"));
            gridPaint.setStrokeWidth(1);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            resetGame();
        }

        /**
         * Removing pending callbacks before posting keeps exactly one tick chain alive, so calling
         * this again while a game runs does not double the drop speed.
         */
        public void resetGame() {
            board = new int[ROWS][COLS];
            score = 0; level = 1; gameOver = false; running = true;
            updateScoreText("得分: " + score + " Lv." + level);
            spawnPiece();
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500);
            invalidate();
        }

        private void spawnPiece() {
            pieceType = rand.nextInt(PIECES.length);
            // A fresh copy of the template becomes the live piece, so rotations replace this copy
            // and leave the shared template alone.
            piece = new int[PIECES[pieceType].length][PIECES[pieceType][0].length];
            for (int i = 0; i < PIECES[pieceType].length; i++)
                System.arraycopy(PIECES[pieceType][i], 0, piece[i], 0, PIECES[pieceType][i].length);
            pieceColor = PIECE_COLORS[pieceType];
            // Centers the piece: the 4-wide bar gives 10/2 - 4/2 = 3 and covers columns 3 to 6,
            // while the 2-wide square starts at column 4.
            px = COLS / 2 - piece[0].length / 2;
            py = 0;
            // A new piece that overlaps locked cells at row 0 ends the game, so the tick loop is
            // cancelled and doAction ignores later input.
            if (!canPlace(piece, px, py)) {
                gameOver = true; running = false;
                tvStatus.setText("💀 游戏结束！得分: " + score);
                handler.removeCallbacks(this);
            }
            invalidate();
        }

        /**
         * Only filled cells of p are checked, so empty corners of the matrix may hang off the
         * board without failing.
         */
        private boolean canPlace(int[][] p, int x, int y) {
            for (int r = 0; r < p.length; r++)
                for (int c = 0; c < p[0].length; c++)
                    if (p[r][c] != 0) {
                        int nx = x + c, ny = y + r;
                        if (nx < 0 || nx >= COLS || ny >= ROWS) return false;
                        // A cell above the board (negative row) passes as long as its column is in
                        // range; only rows inside the board are tested against locked cells.
                        if (ny >= 0 && board[ny][nx] != 0) return false;
                    }
            return true;
        }

        private void placePiece() {
            // Copies the piece's color into every filled cell that lies inside the board, then
            // clears full rows and spawns the next piece.
            for (int r = 0; r < piece.length; r++)
                for (int c = 0; c < piece[0].length; c++)
                    if (piece[r][c] != 0 && py + r >= 0)
                        board[py + r][px + c] = pieceColor;
            int lines = 0;
            for (int r = ROWS - 1; r >= 0; r--) {
                boolean full = true;
                for (int c = 0; c < COLS; c++)
                    if (board[r][c] == 0) { full = false; break; }
                if (full) {
                    lines++;
                    // Shifts every row above r down by one, copying each row so no two board rows
                    // share the same array.
                    for (int rr = r; rr > 0; rr--) board[rr] = board[rr - 1].clone();
                    board[0] = new int[COLS];
                    // Cancels the loop's r-- so the same index is tested again, because a full row
                    // may have just been shifted into it.
                    r++;
                }
            }
            if (lines > 0) {
                // Score grows with the square of rows cleared at once: two rows give 2*100*2 =
                // 400, four give 1600; at 900 points the level becomes 900/500 + 1 = 2.
                score += lines * 100 * lines;
                level = score / 500 + 1;
                updateScoreText("得分: " + score + " Lv." + level);
            }
            spawnPiece();
        }

        /**
         * Each move is applied only if canPlace accepts the new position; otherwise the piece
         * stays put, except for a blocked down move.
         */
        public void doAction(int action) {
            if (gameOver || !running) return;
            switch (action) {
                // A down move that is blocked locks the piece at once, the same way the timer tick
                // does.
                case 0:
                    if (canPlace(piece, px, py + 1)) { py++; invalidate(); }
                    else placePiece();
                    break;
                case 1:
                    if (canPlace(piece, px - 1, py)) { px--; invalidate(); }
                    break;
                case 2:
                    int[][] rotated = rotatePiece(piece);
                    // The piece turns about its top-left corner with no shift to fit, so a turn
                    // that would leave the board or overlap locked cells is dropped.
                    if (canPlace(rotated, px, py)) { piece = rotated; invalidate(); }
                    break;
                case 3:
                    if (canPlace(piece, px + 1, py)) { px++; invalidate(); }
                    break;
            }
        }

        /**
         * Turns clockwise: cell (i, j) moves to (j, rows-1-i), so the 2-by-3 T shape
         * {{0,1,0},{1,1,1}} becomes 3-by-2 {{1,0},{1,1},{1,0}}.
         */
        private int[][] rotatePiece(int[][] p) {
            int rows = p.length, cols = p[0].length;
            int[][] r = new int[cols][rows];
            for (int i = 0; i < rows; i++)
                for (int j = 0; j < cols; j++)
                    r[j][rows - 1 - i] = p[i][j];
            return r;
        }

        @Override
        public void run() {
            if (!running || gameOver) return;
            // Drop delay is 500 ms minus 30 per level, floored at 100 ms: level 4 gives 380 ms,
            // and level 14 or higher gives 100 ms. Both branches repost the tick, so the loop only
            // ends through the check above or when the view is detached.
            if (canPlace(piece, px, py + 1)) { py++; invalidate(); handler.postDelayed(this, Math.max(100, 500 - level * 30)); }
            else { placePiece(); handler.postDelayed(this, Math.max(100, 500 - level * 30)); }
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The view leaves its window only when the screen is destroyed; the loop ends with it.
            handler.removeCallbacks(this);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Cells are square, so the smaller of width/10 and height/20 sets their size and the
            // board fits both ways.
            cellSize = Math.min((float) w / COLS, (float) h / ROWS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float w = getWidth(), h = getHeight();
            cellSize = Math.min(w / COLS, h / ROWS);
            // Centers the board, leaving equal margins on the axis where the view is larger than
            // the board.
            float bx = (w - cellSize * COLS) / 2;
            float by = (h - cellSize * ROWS) / 2;
            canvas.drawRect(bx, by, bx + cellSize * COLS, by + cellSize * ROWS, bgPaint);
            for (int r = 0; r <= ROWS; r++) canvas.drawLine(bx, by + r * cellSize, bx + cellSize * COLS, by + r * cellSize, gridPaint);
            for (int c = 0; c <= COLS; c++) canvas.drawLine(bx + c * cellSize, by, bx + c * cellSize, by + cellSize * ROWS, gridPaint);
            for (int r = 0; r < ROWS; r++)
                for (int c = 0; c < COLS; c++)
                    if (board[r][c] != 0) {
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setColor(board[r][c]);
                        canvas.drawRoundRect(new RectF(bx + c * cellSize + 1, by + r * cellSize + 1, bx + (c+1) * cellSize - 1, by + (r+1) * cellSize - 1), 3, 3, p);
                    }
            for (int r = 0; r < piece.length; r++)
                for (int c = 0; c < piece[0].length; c++)
                    if (piece[r][c] != 0) {
                        float x = bx + (px + c) * cellSize;
                        float y = by + (py + r) * cellSize;
                        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                        p.setColor(pieceColor);
                        canvas.drawRoundRect(new RectF(x + 1, y + 1, x + cellSize - 1, y + cellSize - 1), 3, 3, p);
                    }
            // Draws the overlay last, so it sits on top of the board and the piece that could not
            // spawn.
            if (gameOver) {
                textPaint.setColor(Color.parseColor("#e94560"));
                textPaint.setTextSize(36);
                canvas.drawText("GAME OVER", w/2, h/2 - 10, textPaint);
                textPaint.setTextSize(28);
                textPaint.setColor(Color.WHITE);
                canvas.drawText("得分: " + score, w/2, h/2 + 40, textPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (gameOver) return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: return true;
                case MotionEvent.ACTION_UP:
                    // A tap is read from its lift point relative to the view's center: a mostly
                    // sideways offset moves left or right, a tap below center drops one row and
                    // one above center rotates.
                    float dx = event.getX() - getWidth() / 2f;
                    float dy = event.getY() - getHeight() / 2f;
                    if (Math.abs(dx) > Math.abs(dy)) doAction(dx > 0 ? 3 : 1);
                    else doAction(dy > 0 ? 0 : 2);
                    return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
