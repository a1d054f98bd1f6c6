/*
 * Runs an 8x8 match-three board drawn as rounded colored tiles, where each cell holds an index
 * into COLORS, or -1 while cleared. A first tap selects a cell and a tap on an orthogonal
 * neighbour swaps the pair; swapAndCheck keeps the swap only if findMatches then marks a run of
 * three, otherwise it swaps back. processMatches scores and blanks the marked cells, then on the
 * main-thread handler drops and refills the columns after 200 ms and rescans after another 200 ms,
 * repeating for cascades. isAnimating stays true across that chain so touches are ignored, and
 * scoreListener hears each new total.
 */
package com.rennovan.qqhk.game;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

/**
 * 3消游戏View
 */
public class Match3Game extends View {
    
    public static final int GRID_SIZE = 8;
    
    /**
     * Grid values are indices into this array, and every random pick uses COLORS.length, so its
     * length sets how many tile kinds appear.
     */
    private static final int[] COLORS = {
        0xFFE74C3C,  // 红
        0xFF3498DB,  // 蓝
        0xFF2ECC71,  // 绿
        0xFFF1C40F,  // 黄
        0xFF9B59B6,  // 紫
        0xFFE67E22,  // 橙
    };
    
    /**
     * Indexed grid[row][col]; -1 exists only between processMatches blanking a cell and
     * fillEmptySpaces refilling it.
     */
    private int[][] grid;
    private int score = 0;
    /**
     * Stays 0 until the view is first sized, so nothing is drawn at a real size before then.
     */
    private int cellSize = 0;
    /**
     * Both coordinates are -1 when nothing is selected; onTouchEvent tests only selectedRow to
     * decide.
     */
    private int selectedRow = -1;
    private int selectedCol = -1;
    private boolean isAnimating = false;
    
    private Random random = new Random();
    /**
     * Bound to the main looper so the delayed cascade steps run on the UI thread, the same thread
     * as touch handling and drawing.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private OnScoreChangeListener scoreListener;
    private boolean paused = false;
    
    public interface OnScoreChangeListener {
        void onScoreChange(int score);
    }
    
    public Match3Game(Context context) {
        super(context);
        init();
    }
    
    public Match3Game(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        grid = new int[GRID_SIZE][GRID_SIZE];
        fillGrid();
    }
    
    public void setOnScoreChangeListener(OnScoreChangeListener listener) {
        this.scoreListener = listener;
    }
    
    private void fillGrid() {
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                grid[r][c] = random.nextInt(COLORS.length);
            }
        }
        // Random filling can produce ready-made runs, which are rerolled before play starts.
        removeInitialMatches();
    }
    
    /**
     * Rerolling a marked cell can form a new run, so the scan repeats until a pass marks nothing;
     * the loop ends only by chance, though each pass shrinks the odds of another.
     */
    private void removeInitialMatches() {
        boolean hasMatch = true;
        while (hasMatch) {
            // A fresh array each pass is needed because findMatches only ever sets cells to true.
            boolean[][] match = new boolean[GRID_SIZE][GRID_SIZE];
            findMatches(match);
            hasMatch = false;
            for (int r = 0; r < GRID_SIZE; r++) {
                for (int c = 0; c < GRID_SIZE; c++) {
                    if (match[r][c]) {
                        grid[r][c] = random.nextInt(COLORS.length);
                        hasMatch = true;
                    }
                }
            }
        }
    }
    
    public void setPaused(boolean paused) {
        this.paused = paused;
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Cells are square and sized from the shorter side: a 1080x1920 view gives 135 px cells
        // and a 1080x1080 board at the top left.
        cellSize = Math.min(w, h) / GRID_SIZE;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawGrid(canvas);
        // Drawn after the grid so the outline sits on top of the tiles.
        if (selectedRow >= 0 && selectedCol >= 0) {
            drawSelection(canvas);
        }
    }
    
    private void drawGrid(Canvas canvas) {
        Paint bg = new Paint();
        bg.setColor(0xFF2C3E50);
        canvas.drawRect(0, 0, getWidth(), getHeight(), bg);
        
        // A 135 px cell gets a 10.8 px inset on each side and a 16.2 px corner radius.
        float padding = cellSize * 0.08f;
        float radius = cellSize * 0.12f;
        
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                // cleared cells (-1) stay empty until they are refilled
                if (grid[r][c] < 0) continue;
                float left = c * cellSize + padding;
                float top = r * cellSize + padding;
                float right = (c + 1) * cellSize - padding;
                float bottom = (r + 1) * cellSize - padding;
                
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(COLORS[grid[r][c]]);
                canvas.drawRoundRect(new RectF(left, top, right, bottom), radius, radius, paint);
                
                // A translucent white band over the top 40% of the tile gives it a glossy look.
                Paint highlight = new Paint();
                highlight.setColor(0x33FFFFFF);
                canvas.drawRoundRect(new RectF(left, top, right, top + (bottom - top) * 0.4f), radius, radius, highlight);
            }
        }
    }
    
    private void drawSelection(Canvas canvas) {
        Paint p = new Paint();
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(4);
        p.setColor(0xFFFFFFFF);
        float padding = cellSize * 0.08f;
        // The outline extends 2 px beyond the tile's padded bounds so it frames the tile rather
        // than covering its edge.
        float left = selectedCol * cellSize + padding - 2;
        float top = selectedRow * cellSize + padding - 2;
        float right = (selectedCol + 1) * cellSize - padding + 2;
        float bottom = (selectedRow + 1) * cellSize - padding + 2;
        canvas.drawRoundRect(new RectF(left, top, right, bottom), cellSize * 0.12f, cellSize * 0.12f, p);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Input is still consumed while busy or paused, so touches are dropped rather than passed
        // on.
        if (isAnimating || paused) return true;
        
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Truncation maps pixels to cells: x = 300 with 135 px cells gives column 2. Touches
            // below the square board give rows of 8 or more and are rejected.
            int col = (int) (event.getX() / cellSize);
            int row = (int) (event.getY() / cellSize);
            
            if (row < 0 || row >= GRID_SIZE || col < 0 || col >= GRID_SIZE) {
                return true;
            }
            
            // A second tap on the same cell, or on any non-neighbour, fails isAdjacent and just
            // clears the selection.
            if (selectedRow == -1) {
                selectedRow = row;
                selectedCol = col;
                invalidate();
            } else {
                if (isAdjacent(selectedRow, selectedCol, row, col)) {
                    swapAndCheck(selectedRow, selectedCol, row, col);
                }
                selectedRow = -1;
                selectedCol = -1;
                invalidate();
            }
        }
        return true;
    }
    
    private boolean isAdjacent(int r1, int c1, int r2, int c2) {
        // Manhattan distance of exactly 1: (3,4)-(3,5) gives 1 and is accepted; the diagonal
        // (3,4)-(4,5) gives 2 and the same cell gives 0.
        return (Math.abs(r1 - r2) + Math.abs(c1 - c2)) == 1;
    }
    
    private void swapAndCheck(int r1, int c1, int r2, int c2) {
        int temp = grid[r1][c1];
        grid[r1][c1] = grid[r2][c2];
        grid[r2][c2] = temp;
        
        invalidate();
        
        boolean[][] match = new boolean[GRID_SIZE][GRID_SIZE];
        findMatches(match);
        int count = countMatches(match);
        
        // No run formed, so the same swap is applied again to restore the board.
        if (count == 0) {
            temp = grid[r1][c1];
            grid[r1][c1] = grid[r2][c2];
            grid[r2][c2] = temp;
            invalidate();
        } else {
            processMatches(match);
        }
    }
    
    /**
     * Slides a three-cell window along every row and column, so longer runs are covered by
     * overlapping windows. A run in columns 2 to 5 is marked by the windows at 2 and 3. The color
     * >= 0 test keeps cleared -1 cells from counting as a run.
     */
    private void findMatches(boolean[][] match) {
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE - 2; c++) {
                int color = grid[r][c];
                if (color >= 0 && color == grid[r][c+1] && color == grid[r][c+2]) {
                    match[r][c] = match[r][c+1] = match[r][c+2] = true;
                }
            }
        }
        for (int c = 0; c < GRID_SIZE; c++) {
            for (int r = 0; r < GRID_SIZE - 2; r++) {
                int color = grid[r][c];
                if (color >= 0 && color == grid[r+1][c] && color == grid[r+2][c]) {
                    match[r][c] = match[r+1][c] = match[r+2][c] = true;
                }
            }
        }
    }
    
    private int countMatches(boolean[][] match) {
        int count = 0;
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                if (match[r][c]) count++;
            }
        }
        return count;
    }
    
    private void processMatches(boolean[][] match) {
        isAnimating = true;
        // Points are 10 per distinct marked cell: a horizontal and a vertical run of three sharing
        // a corner mark 5 cells, for 50 points.
        int pts = countMatches(match) * 10;
        score += pts;
        if (scoreListener != null) scoreListener.onScoreChange(score);
        
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                if (match[r][c]) grid[r][c] = -1;
            }
        }
        
        // The first delay leaves the blanked cells visible for 200 ms before tiles fall.
        handler.postDelayed(() -> {
            dropTiles();
            fillEmptySpaces();
            invalidate();
            
            // After refilled tiles settle for 200 ms, a rescan either recurses into another
            // scoring round or ends the chain and re-enables input.
            handler.postDelayed(() -> {
                boolean[][] m = new boolean[GRID_SIZE][GRID_SIZE];
                findMatches(m);
                if (countMatches(m) > 0) {
                    processMatches(m);
                } else {
                    isAnimating = false;
                }
            }, 200);
        }, 200);
    }
    
    /**
     * Compacts each column toward the bottom while keeping tile order, with empty as the write
     * index. A column reading A, -1, B, -1 from the top becomes -1, -1, A, B. Writes never
     * overtake reads because empty is never above r.
     */
    private void dropTiles() {
        for (int c = 0; c < GRID_SIZE; c++) {
            int empty = GRID_SIZE - 1;
            for (int r = GRID_SIZE - 1; r >= 0; r--) {
                if (grid[r][c] != -1) {
                    grid[empty][c] = grid[r][c];
                    empty--;
                }
            }
            while (empty >= 0) {
                grid[empty][c] = -1;
                empty--;
            }
        }
    }
    
    /**
     * New random tiles can form runs, which the delayed rescan in processMatches catches.
     */
    private void fillEmptySpaces() {
        for (int r = 0; r < GRID_SIZE; r++) {
            for (int c = 0; c < GRID_SIZE; c++) {
                if (grid[r][c] == -1) {
                    grid[r][c] = random.nextInt(COLORS.length);
                }
            }
        }
    }
    
    public int getScore() { return score; }
    
    public void resetGame() {
        score = 0;
        selectedRow = -1;
        selectedCol = -1;
        isAnimating = false;
        // fillGrid rerolls until no run remains, so a reset board starts stable.
        fillGrid();
        if (scoreListener != null) scoreListener.onScoreChange(0);
        invalidate();
    }
}
