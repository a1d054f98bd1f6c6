/*
 * Runs a 16×16 snake game inside the container it is given. createGameView builds a status line
 * above a square SnakeView, and onGameStart resets that view. SnakeView is both the board and its
 * own game loop: it posts itself as a Runnable on a main-thread Handler, and each tick moves the
 * snake, checks walls, self-hits and food, then schedules the next tick until the game ends.
 * Swipes only record a pending direction, which the next tick applies. onDraw reads the shared
 * snake list, food, direction and animation counter to paint each frame.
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
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Random;

/**
 * 贪吃蛇 Activity
 * 滑动控制方向，吃到食物+10分，碰墙游戏结束，不能反向移动
 */
public class SnakeActivity extends BaseGameActivity {
    @Override protected String getGameTitle() { return "贪吃蛇"; }

    private SnakeView snakeView;
    /**
     * run writes crash messages here directly, which works because its ticks run on the main
     * Looper.
     */
    private TextView tvStatus;

    @Override
    protected void createGameView(LinearLayout container) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(android.view.Gravity.CENTER);
        layout.setPadding(dp(8), dp(8), dp(8), dp(8));

        tvStatus = new TextView(this);
        tvStatus.setText("滑动控制方向");
        tvStatus.setTextColor(Color.parseColor("#a0a0c0"));
        tvStatus.setTextSize(13);
        tvStatus.setGravity(android.view.Gravity.CENTER);
        tvStatus.setPadding(0, 0, 0, dp(6));
        layout.addView(tvStatus);

        snakeView = new SnakeView(this);
        // The view is a fixed 360dp square, but onDraw still fits the grid to whatever size the
        // view gets, giving 22.5dp cells at this size.
        LinearLayout.LayoutParams svParams = new LinearLayout.LayoutParams(dp(360), dp(360));
        svParams.gravity = android.view.Gravity.CENTER;
        snakeView.setLayoutParams(svParams);
        layout.addView(snakeView);

        container.addView(layout);
    }

    @Override
    protected void onGameStart() {
        // resetGame removes any pending tick before posting a new one, so the loop the constructor
        // already started is not doubled.
        snakeView.resetGame();
        tvStatus.setText("游戏开始！");
    }

    private class SnakeView extends View implements Runnable {
        private static final int COLS = 16;
        private static final int ROWS = 16;
        /**
         * Side of one square cell in px, kept in step with the view size.
         */
        private float cellSize;

        /**
         * The head is first and the tail last; run adds each new head with addFirst and drops the
         * tail with removeLast.
         */
        private LinkedList<Point> snake = new LinkedList<>();
        private Point food;
        /**
         * This is the heading applied on the current tick; onDraw aims the eyes and tongue with it
         * and onTouchEvent checks reversals against it.
         */
        private int direction = 1; // 0=上, 1=右, 2=下, 3=左
        /**
         * Swipes write this value and run copies it into direction at the start of each tick, so a
         * swipe takes effect on the next move.
         */
        private int nextDirection = 1; // 下一帧方向(防瞬时反向)
        private boolean running = false;
        private boolean gameOver = false;
        private int score = 0;
        private Random rand = new Random();
        /**
         * Bound to the main Looper, so run executes on the same thread as the touch and draw
         * callbacks that read the same fields.
         */
        private Handler handler = new Handler(Looper.getMainLooper());

        // 滑动起点
        private float lastTouchX, lastTouchY;

        // 动画
        private int foodAnimOffset = 0;

        private Paint bgPaint, bodyPaint, headPaint, foodPaint, gridPaint, textPaint;
        private Paint eyePaint, tonguePaint;

        public SnakeView(Context context) {
            super(context);
            setFocusable(true);
            bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG); bgPaint.setColor(Color.parseColor("#0f1923"));
            bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG); bodyPaint.setColor(Color.parseColor("#2ecc71")); bodyPaint.setStyle(Paint.Style.FILL);
            headPaint = new Paint(Paint.ANTI_ALIAS_FLAG); headPaint.setColor(Color.parseColor("#27ae60"));
            foodPaint = new Paint(Paint.ANTI_ALIAS_FLAG); foodPaint.setColor(Color.parseColor("#e74c3c"));
            gridPaint = new Paint(); gridPaint.setColor(Color.parseColor("#15202b")); gridPaint.setStrokeWidth(1);
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG); textPaint.setColor(Color.WHITE); textPaint.setTextSize(40);
            eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG); eyePaint.setColor(Color.WHITE);
            tonguePaint = new Paint(Paint.ANTI_ALIAS_FLAG); tonguePaint.setColor(Color.parseColor("#e74c3c")); tonguePaint.setStrokeWidth(3); tonguePaint.setStyle(Paint.Style.STROKE);
            // A game and its tick loop start as soon as the view is built.
            resetGame();
        }

        public void resetGame() {
            snake.clear();
            // Four cells in row 8, with the head at column 8 facing right, so the first tick moves
            // the head to (9,8).
            snake.add(new Point(8, 8));
            snake.add(new Point(7, 8));
            snake.add(new Point(6, 8));
            snake.add(new Point(5, 8));
            direction = 1;
            nextDirection = 1;
            score = 0;
            gameOver = false;
            running = true;

            spawnFood();
            updateScoreText("蛇长: " + snake.size());

            // 启动游戏循环
            handler.removeCallbacks(this);
            // The first move comes 200 ms after a reset, a little longer than the 180 ms base
            // tick.
            handler.postDelayed(this, 200);
            invalidate();
        }

        private void spawnFood() {
            // Draws random cells until one is off the snake; each try scans the whole body, so
            // finding a cell costs more as the snake fills the 256 cells.
            while (true) {
                int fx = rand.nextInt(COLS);
                int fy = rand.nextInt(ROWS);
                boolean onSnake = false;
                for (Point p : snake) {
                    if (p.x == fx && p.y == fy) { onSnake = true; break; }
                }
                if (!onSnake) {
                    food = new Point(fx, fy);
                    break;
                }
            }
        }

        @Override
        public void run() {
            // A finished game returns here without rescheduling, which is what stops the loop.
            if (!running || gameOver) return;

            // 更新方向
            direction = nextDirection;

            Point head = snake.getFirst();
            int nx = head.x, ny = head.y;
            // Rows grow downward, so moving up decrements y.
            switch (direction) {
                case 0: ny--; break; // 上
                case 1: nx++; break; // 右
                case 2: ny++; break; // 下
                case 3: nx--; break; // 左
            }

            // 碰墙检测
            if (nx < 0 || nx >= COLS || ny < 0 || ny >= ROWS) {
                // Valid cells are 0..15 on each axis; from column 15 facing right nx becomes 16,
                // and the game ends with the head left where it was.
                gameOver = true;
                tvStatus.setText("💀 撞墙了！得分: " + score + "  🔄重来");
                invalidate();
                return;
            }

            // 碰自身检测
            // The tail leaves its cell on this move (food never lies on the snake): no bite.
            for (Point p : snake) {
                // Compares by reference to skip the tail node and by coordinates for every other
                // cell, since Point defines no equals.
                if (p != snake.getLast() && p.x == nx && p.y == ny) {
                    gameOver = true;
                    tvStatus.setText("💀 咬到自己了！得分: " + score + "  🔄重来");
                    invalidate();
                    return;
                }
            }

            // 移动蛇
            Point newHead = new Point(nx, ny);
            snake.addFirst(newHead);

            // 吃食物检测
            if (food != null && nx == food.x && ny == food.y) {
                score += 10;
                updateScoreText("蛇长: " + snake.size());
                spawnFood();
            } else {
                snake.removeLast();
            }

            // The counter runs 0..19 and drives the food pulse and tongue wobble in onDraw.
            foodAnimOffset = (foodAnimOffset + 1) % 20;

            invalidate();
            // Ticks shorten by 1 ms per point up to 100: score 0 gives 180 ms, 50 gives 130 ms,
            // and 100 or more stays at 80 ms.
            handler.postDelayed(this, 180 - Math.min(score, 100));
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
            // One cell is the shorter side divided by 16, which keeps the cells square.
            cellSize = (float) Math.min(w, h) / Math.max(COLS, ROWS);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            float cols = COLS, rows = ROWS;
            // Recomputed on every frame from the current size, and the offsets centre the square
            // board: a 400×360 px view gives 22.5 px cells and an offsetX of 20.
            cellSize = (float) Math.min(w, h) / Math.max(cols, rows);
            float offsetX = (w - cellSize * cols) / 2f;
            float offsetY = (h - cellSize * rows) / 2f;

            // 绘制背景格子
            canvas.drawRect(offsetX, offsetY, offsetX + cellSize * cols, offsetY + cellSize * rows, bgPaint);

            // 绘制网格点
            for (int i = 1; i < cols; i++) {
                // Dots go only at the 15×15 interior intersections; j steps along x and i along y.
                for (int j = 1; j < rows; j++) {
                    canvas.drawCircle(offsetX + j * cellSize, offsetY + i * cellSize, 1.5f, gridPaint);
                }
            }

            // 绘制食物
            if (food != null) {
                float fx = offsetX + food.x * cellSize + cellSize / 2;
                float fy = offsetY + food.y * cellSize + cellSize / 2;
                // The sine over the 20-step counter gives one pulse every 20 ticks: offset 5 makes
                // pulse 1.08 and offset 15 makes it 0.92, so the apple radius swings ±8% around
                // 0.3 of a cell.
                float pulse = 1f + (float) Math.sin(foodAnimOffset * Math.PI / 10) * 0.08f;
                float fr = cellSize * 0.3f * pulse;

                // 食物发光效果
                Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glowPaint.setColor(Color.argb(60, 231, 76, 60));
                canvas.drawCircle(fx, fy, fr * 1.8f, glowPaint);

                // 食物本体 - 苹果
                foodPaint.setColor(Color.parseColor("#e74c3c"));
                canvas.drawCircle(fx, fy, fr, foodPaint);
                // 食物高光
                Paint glossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                glossPaint.setColor(Color.argb(100, 255, 255, 255));
                canvas.drawCircle(fx - fr * 0.3f, fy - fr * 0.3f, fr * 0.3f, glossPaint);
                // 食物茎
                Paint stemPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                stemPaint.setColor(Color.parseColor("#6d4c41"));
                stemPaint.setStrokeWidth(2);
                canvas.drawLine(fx, fy - fr, fx, fy - fr * 1.4f, stemPaint);
                // 苹果叶子
                Paint leafPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                leafPaint.setColor(Color.parseColor("#4caf50"));
                canvas.drawOval(new RectF(fx + 1, fy - fr * 1.5f, fx + fr * 0.8f, fy - fr * 1.1f), leafPaint);
            }

            // 绘制蛇身
            if (snake.size() < 2) return;

            // 绘制身体段
            for (int i = 0; i < snake.size() - 1; i++) {
                // Each segment joins the centres of cells i and i+1 as a thick line with round
                // caps.
                Point from = snake.get(i);
                Point to = snake.get(i + 1);
                float x1 = offsetX + from.x * cellSize + cellSize / 2;
                float y1 = offsetY + from.y * cellSize + cellSize / 2;
                float x2 = offsetX + to.x * cellSize + cellSize / 2;
                float y2 = offsetY + to.y * cellSize + cellSize / 2;

                // 粗线条模拟蛇身
                float snakeWidth = cellSize * 0.25f * (1f - 0.5f * i / snake.size());
                Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                segPaint.setStrokeWidth(snakeWidth);
                segPaint.setStrokeCap(Paint.Cap.ROUND);
                // Width tapers from 0.25 of a cell at the head toward half that at the tail, and t
                // shifts the colour. With 4 cells, segment 2 has t 0.5, width 0.1875 of a cell and
                // colour (56,174,98).
                float t = (float)i / snake.size();
                int r = (int)(46 + t * 20);
                int g = (int)(204 - t * 60);
                int b = (int)(113 - t * 30);
                segPaint.setColor(Color.rgb(r, g, b));
                canvas.drawLine(x1, y1, x2, y2, segPaint);
            }

            // 绘制身体圆点(关节)
            for (int i = 1; i < snake.size(); i++) {
                Point p = snake.get(i);
                float cx = offsetX + p.x * cellSize + cellSize / 2;
                float cy = offsetY + p.y * cellSize + cellSize / 2;
                // Joint radius shrinks from 0.4 of a cell by up to 35% toward the tail, floored at
                // 0.15 of a cell; index 0 is skipped because the head circle covers it.
                float jointR = cellSize * 0.4f * (1f - 0.35f * i / snake.size());
                if (jointR < cellSize * 0.15f) jointR = cellSize * 0.15f;

                float t = (float)i / snake.size();
                int r = (int)(46 + t * 20);
                int g = (int)(204 - t * 60);
                int b = (int)(113 - t * 30);
                Paint jointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                jointPaint.setColor(Color.rgb(r, g, b));
                canvas.drawCircle(cx, cy, jointR, jointPaint);

                // 身体高光
                Paint hlPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hlPaint.setColor(Color.argb(40, 255, 255, 255));
                canvas.drawCircle(cx - jointR * 0.2f, cy - jointR * 0.2f, jointR * 0.3f, hlPaint);
            }

            // 绘制蛇头
            Point head = snake.get(0);
            // The head is drawn after the body and joints so it sits on top of them.
            if (head != null) {
                float headX = offsetX + head.x * cellSize + cellSize / 2;
                float headY = offsetY + head.y * cellSize + cellSize / 2;
                float headR = cellSize * 0.4f * 1.15f; // 头比身体大一点

                // 蛇头颜色
                headPaint.setColor(Color.parseColor("#27ae60"));
                canvas.drawCircle(headX, headY, headR, headPaint);

                // 蛇头高光
                Paint headHl = new Paint(Paint.ANTI_ALIAS_FLAG);
                headHl.setColor(Color.argb(80, 255, 255, 255));
                canvas.drawCircle(headX - headR * 0.25f, headY - headR * 0.3f, headR * 0.3f, headHl);

                // 蛇眼睛 + 方向指示
                float eyeOffsetX = 0, eyeOffsetY = 0;
                // The eyes sit 0.45 head radii ahead along the applied direction.
                switch (direction) {
                    case 0: eyeOffsetY = -headR * 0.45f; break;
                    case 1: eyeOffsetX = headR * 0.45f; break;
                    case 2: eyeOffsetY = headR * 0.45f; break;
                    case 3: eyeOffsetX = -headR * 0.45f; break;
                }

                // 两眼沿垂直于方向的轴分开
                float eyeSepX = -eyeOffsetY * 0.5f;
                float eyeSepY = eyeOffsetX * 0.5f;
                // Facing right, the offset is (0.45r, 0) and the separation is (0, 0.225r), so the
                // eyes sit at headX+0.45r, headY±0.225r; the pupils then move a further 0.3 of the
                // offset forward.
                float ey1x = headX + eyeOffsetX + eyeSepX;
                float ey1y = headY + eyeOffsetY + eyeSepY;
                float ey2x = headX + eyeOffsetX - eyeSepX;
                float ey2y = headY + eyeOffsetY - eyeSepY;

                float eyeR = headR * 0.28f;
                // 白色眼球
                canvas.drawCircle(ey1x, ey1y, eyeR, eyePaint);
                canvas.drawCircle(ey2x, ey2y, eyeR, eyePaint);
                // 黑色瞳孔
                Paint pupilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                pupilPaint.setColor(Color.parseColor("#1a1a2e"));
                canvas.drawCircle(ey1x + eyeOffsetX * 0.3f, ey1y + eyeOffsetY * 0.3f, eyeR * 0.6f, pupilPaint);
                canvas.drawCircle(ey2x + eyeOffsetX * 0.3f, ey2y + eyeOffsetY * 0.3f, eyeR * 0.6f, pupilPaint);
                // 眼睛高光
                Paint eyeHl = new Paint(Paint.ANTI_ALIAS_FLAG);
                eyeHl.setColor(Color.argb(200, 255, 255, 255));
                canvas.drawCircle(ey1x + eyeOffsetX * 0.4f - 2, ey1y + eyeOffsetY * 0.4f - 2, eyeR * 0.6f * 0.35f, eyeHl);
                canvas.drawCircle(ey2x + eyeOffsetX * 0.4f - 2, ey2y + eyeOffsetY * 0.4f - 2, eyeR * 0.6f * 0.35f, eyeHl);

                // 蛇舌 (飘荡动画)
                float tongueLen = headR * 0.6f + (float) Math.sin(foodAnimOffset * Math.PI / 6 + 1) * 3f;
                float tongueBaseX = headX + eyeOffsetX * 1.8f;
                float tongueBaseY = headY + eyeOffsetY * 1.8f;
                // 舌头V型
                float tongueTipX = tongueBaseX + Math.signum(eyeOffsetX) * tongueLen;
                float tongueTipY = tongueBaseY + Math.signum(eyeOffsetY) * tongueLen;
                float tipLen = 8;
                // The tongue line starts 1.2 offsets out, and its tip lies tongueLen beyond the
                // 1.8-offset point along the one moving axis, with signum giving the sign. Its
                // length wobbles ±3 px around 0.6 head radii.
                canvas.drawLine(headX + eyeOffsetX * 1.2f, headY + eyeOffsetY * 1.2f, tongueTipX, tongueTipY, tonguePaint);
                // V型分叉
                double tongueAngle = Math.atan2(eyeOffsetY, eyeOffsetX);
                float forkAngle = (float) (Math.PI / 6);
                canvas.drawLine(tongueTipX, tongueTipY,
                        tongueTipX - (float)Math.cos(tongueAngle - forkAngle) * tipLen,
                        tongueTipY - (float)Math.sin(tongueAngle - forkAngle) * tipLen, tonguePaint);
                canvas.drawLine(tongueTipX, tongueTipY,
                        tongueTipX - (float)Math.cos(tongueAngle + forkAngle) * tipLen,
                        tongueTipY - (float)Math.sin(tongueAngle + forkAngle) * tipLen, tonguePaint);
            }

            // 游戏结束遮罩
            if (gameOver) {
                // The overlay covers only the board, while the text is centred on the whole view;
                // textPaint's colour, size and alignment are reset here on every draw.
                Paint overlay = new Paint();
                overlay.setColor(Color.argb(180, 0, 0, 0));
                canvas.drawRect(offsetX, offsetY, offsetX + cellSize * cols, offsetY + cellSize * rows, overlay);
                textPaint.setColor(Color.parseColor("#e74c3c"));
                textPaint.setTextSize(56);
                textPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("💀 GAME OVER", w / 2f, h / 2f - 30, textPaint);
                textPaint.setTextSize(36);
                textPaint.setColor(Color.WHITE);
                canvas.drawText("得分: " + score, w / 2f, h / 2f + 40, textPaint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After a crash, touches are consumed and ignored; only resetGame clears gameOver.
            if (gameOver) return true;
            float tx = event.getX(), ty = event.getY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = tx; lastTouchY = ty;
                    // Returning true on DOWN is what lets the view receive the matching UP.
                    return true;
                case MotionEvent.ACTION_UP:
                    float dx = tx - lastTouchX;
                    float dy = ty - lastTouchY;
                    float adx = Math.abs(dx), ady = Math.abs(dy);
                    // The dominant axis must move more than 30 px; equal-magnitude or shorter
                    // swipes change nothing.
                    if (adx > ady && adx > 30) {
                        // 左右滑
                        int newDir = dx > 0 ? 1 : 3;
                        // 防反向
                        if (Math.abs(newDir - direction) != 2) {
                            // Opposite headings differ by exactly 2 in the 0–3 encoding, so only a
                            // reversal of the applied direction is rejected; a perpendicular swipe
                            // replaces any pending one.
                            nextDirection = newDir;
                        }
                    } else if (ady > adx && ady > 30) {
                        // 上下滑
                        int newDir = dy > 0 ? 2 : 0;
                        if (Math.abs(newDir - direction) != 2) {
                            nextDirection = newDir;
                        }
                    }
                    return true;
            }
            // Other actions, such as MOVE, fall through to the default View handling.
            return super.onTouchEvent(event);
        }
        
        private class Point {
            /**
             * Grid coordinates, with column x and row y each in 0..15.
             */
            int x, y;
            Point(int x, int y) { this.x = x; this.y = y; }
        }
    }
}
