/*
 * Runs a one-button jumping game inside the host activity's content area. Pressing down charges a
 * power value, and releasing launches the character rightward or upward by a distance proportional
 * to that power. Landing on the single target block scores a point and places a new block further
 * along a randomly chosen axis. The activity only builds the custom view and resets it when a game
 * starts, while all game state lives in the inner view. Charging and the jump arc are driven by
 * self-reposting main-thread Handler callbacks every 16 ms that mutate shared fields and
 * invalidate, and onDraw renders purely from those fields.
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

/**
 * Supplies the title and the game view to the base activity, and restarts the view's state
 * whenever the base signals a game start.
 */
public class JumpJumpActivity extends BaseGameActivity {

    private JumpView jumpView;

    @Override
    protected String getGameTitle() { return "跳一跳"; }

    @Override
    protected boolean consumesStamina() { return false; }

    @Override
    protected void createGameView(LinearLayout contentLayout) {
        jumpView = new JumpView(this);
        // A size of 0 with weight 1 lets the view take all space left along the parent layout's
        // orientation, after any sibling views.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        jumpView.setLayoutParams(lp);
        contentLayout.addView(jumpView);
    }

    @Override
    protected void onGameStart() {
        // resetGame already sets the score text, so the update below only repeats it.
        jumpView.resetGame();
        updateScoreText("得分: 0");
    }

    /**
     * Holds every piece of game state and mutates it both from touch events and from Handler
     * callbacks, all of which run on the main looper, so fields are never touched from two
     * threads.
     */
    private class JumpView extends View implements Runnable {
        // Game state
        private float playerX, playerY, blockX, blockY, blockW = 80, blockH = 30;
        /**
         * 0 means the next jump and block go right, 1 means up; it is re-rolled for every new
         * block and also steers the pupils and the instruction text.
         */
        private int direction = 1;
        private float bodyRadius;
        private boolean charging = false;
        /**
         * Kept in the range 0 to 1 while charging; it scales both jump distance and arc height.
         */
        private float chargePower = 0;
        private float jumpingX = -1, jumpingY = -1;
        private boolean jumping = false;
        private int jumpFrames = 0;
        private int score = 0;
        private boolean gameOver = false;
        /**
         * Camera shift added to the block and player only when drawing; the landing test works in
         * unshifted world coordinates.
         */
        private float viewOffX = 0, viewOffY = 0;
        private Random rand = new Random();
        private Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Counts draws, not time, and feeds the idle arm sway.
         */
        private int animFrame = 0;
        private float density;

        // Paints
        private Paint bodyPaint, headPaint, blockPaint, chargePaint, textPaint, eyePaint, mouthPaint, limbPaint;

        public JumpView(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
            bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bodyPaint.setColor(Color.parseColor("#3498db"));
            headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headPaint.setColor(Color.parseColor("#f5cba7"));
            blockPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            blockPaint.setColor(Color.parseColor("#2d3561")); // 深蓝色方块，区别于背景
            chargePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            chargePaint.setColor(Color.parseColor("#f9e154"));
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mouthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mouthPaint.setColor(Color.parseColor("#e74c3c"));
            mouthPaint.setStrokeWidth(2);
            mouthPaint.setStyle(Paint.Style.STROKE);
            limbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            limbPaint.setColor(Color.parseColor("#2980b9"));
            limbPaint.setStrokeCap(Paint.Cap.ROUND);
            limbPaint.setStyle(Paint.Style.STROKE);

            // Called here so the fields hold valid positions before the first draw.
            resetGame();
        }

        public void resetGame() {
            playerX = dp(60);
            playerY = dp(200);
            blockW = dp(70);
            blockH = dp(28);
            bodyRadius = dp(12);
            score = 0;
            gameOver = false;
            charging = false;
            jumping = false;
            chargePower = 0;
            viewOffX = viewOffY = 0;
            blockX = dp(200);
            blockY = dp(180);
            // The first block sits to the right of the player, so the first jump goes right.
            direction = 0;
            updateScoreText("得分: 0");
            invalidate();
        }

        private void spawnBlock() {
            // Gap is at least dp(40) and below dp(80).
            float jumpDist = dp(40) + rand.nextFloat() * dp(40);
            direction = !rand.nextBoolean() ? 1 : 0; // 0=向右, 1=向上
            // The new block is placed relative to the old block's corner, not to where the player
            // actually landed.
            if (direction == 0) {
                // 向右：X增加，Y不变
                blockX += jumpDist;
            } else {
                // 向上：Y减少，X不变
                blockY -= jumpDist;
            }
            // Width varies from dp(80) up to just under dp(100), wider than the first block's
            // dp(70).
            blockW = dp(80) + rand.nextFloat() * dp(20);
            blockH = dp(30);
        }

        private void startCharging() {
            // A press while the character is in the air starts no second jump.
            if (gameOver || jumping) return;
            charging = true;
            // Start charging animation
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (charging) {
                        chargePower += 0.12f;
                        if (chargePower > 1.0f) chargePower = 1.0f;
                        invalidate();
                        handler.postDelayed(this, 16);
                    }
                }
            }, 16);
        }

        private void releaseJump() {
            // A release without a matching press, or after the game ended, does nothing.
            if (!charging || gameOver) return;
            charging = false;

            // Example: chargePower 0.5 gives a jump of dp(65); a full charge gives dp(130).
            float jumpDist = chargePower * dp(130);
            float endX, endY;
            if (direction == 0) {
                // 向右跳
                endX = playerX + jumpDist;
                endY = playerY;
            } else {
                // 向上跳
                endX = playerX;
                endY = playerY - jumpDist;
            }

            jumping = true;
            jumpFrames = 0;
            float startX = playerX, startY = playerY;
            // Arc peak height ranges from dp(60) at zero charge to dp(100) at full charge.
            float arcH = dp(60) + chargePower * dp(40);

            handler.postDelayed(new Runnable() {
                // Each jump gets its own counter, so a new runnable always starts from frame 0.
                int frame = 0;
                @Override
                public void run() {
                    // Frames 0 to 20 animate the arc; on the next tick the player snaps to the
                    // exact endpoint, about 21 × 16 ms ≈ 336 ms after release.
                    if (frame > 20) {
                        jumping = false;
                        playerX = endX;
                        playerY = endY;
                        // Landing check
                        float centerPX = playerX;
                        float centerPY = playerY;
                        float hitR = dp(10);
                        // Rectangle overlap with the block grown by hitR on every side. Example:
                        // block spanning x 200 to 270 px, landing at 265 passes (255 ≤ 270),
                        // landing at 285 fails (275 > 270); the same test applies on y.
                        boolean onBlock = centerPX + hitR >= blockX && centerPX - hitR <= blockX + blockW &&
                                          centerPY + hitR >= blockY && centerPY - hitR <= blockY + blockH;
                        if (onBlock) {
                            score++;
                            updateScoreText("得分: " + score);
                            spawnBlock();
                            float screenCX = getWidth() / 2f;
                            float screenCY = getHeight() / 2f;
                            // The offset centres the newly spawned block on screen, so the view
                            // follows the blocks however far they drift.
                            viewOffX = screenCX - blockX - blockW / 2f;
                            viewOffY = screenCY - blockY - blockH / 2f;
                        } else {
                            gameOver = true;
                            updateScoreText("💀 得分: " + score);
                        }
                        // Cleared so the next press starts charging from zero.
                        chargePower = 0;
                        invalidate();
                        return;
                    }
                    float t = frame / 20f;
                    playerX = startX + (endX - startX) * t;
                    // Parabolic arc (upward peak)
                    float parabola = 4 * arcH * t * (1 - t);
                    playerY = startY + (endY - startY) * t - parabola;
                    frame++;
                    invalidate();
                    if (!gameOver) handler.postDelayed(this, 16);
                }
            }, 16);
        }

        // Draw the character
        private void drawCharacter(Canvas canvas, float cx, float cy, float scale, boolean hasJumped) {
            // Vertical layout relative to cy: the body's bottom sits 8 dp above cy, legs hang 10
            // dp, so the shoes land at cy + 2 dp (all times scale).
            float bodyW = dp(18) * scale;
            float bodyH = dp(22) * scale;
            float bodyTop = cy - dp(8) * scale - bodyH;
            
            // Body (torso)
            RectF bodyRect = new RectF(cx - bodyW/2, bodyTop, cx + bodyW/2, bodyTop + bodyH);
            canvas.drawRoundRect(bodyRect, dp(4) * scale, dp(4) * scale, bodyPaint);
            
            // Head
            float headY = bodyTop - dp(12) * scale + dp(3) * scale;
            float headR = dp(12) * scale;
            canvas.drawCircle(cx, headY, headR, headPaint);
            
            // Eyes
            float eyeGap = dp(4) * scale;
            float eyeY = headY - dpF(1.5f) * scale;
            float eyeR = dpF(2.5f) * scale;
            // eyePaint is shared by eyes and pupils, so its color is set before each use.
            eyePaint.setColor(Color.WHITE);
            // Left eye
            canvas.drawCircle(cx - eyeGap, eyeY, eyeR, eyePaint);
            // Right eye
            canvas.drawCircle(cx + eyeGap, eyeY, eyeR, eyePaint);
            // Pupils (looking toward the jump direction)
            float pupilOff = (direction == 0 ? 1 : 0) * dpF(1.2f) * scale;
            float pupilVert = (direction == 1 ? -1 : 0) * dpF(1.2f) * scale;
            eyePaint.setColor(Color.parseColor("#2c3e50"));
            canvas.drawCircle(cx - eyeGap + pupilOff, eyeY + pupilVert, dpF(1.5f) * scale, eyePaint);
            canvas.drawCircle(cx + eyeGap + pupilOff, eyeY + pupilVert, dpF(1.5f) * scale, eyePaint);
            
            // Smile
            float smileY = eyeY + dp(4) * scale;
            // Angles run clockwise from the 3 o'clock position, so 0 to 180 draws the lower half
            // of the oval as a smile.
            canvas.drawArc(new RectF(cx - dp(3) * scale, smileY, cx + dp(3) * scale, smileY + dp(4) * scale),
                0, 180, false, mouthPaint);
            
            // Scarf
            Paint scarfPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            scarfPaint.setColor(Color.parseColor("#e74c3c"));
            float scarfW = dp(14) * scale;
            float headTop = headY - headR;
            float scarfTop = headTop - dp(6) * scale;
            // Scarf band
            RectF scarfArc = new RectF(cx - scarfW / 2, scarfTop + dp(2) * scale, cx + scarfW / 2, headTop + dp(3) * scale);
            canvas.drawRoundRect(scarfArc, dp(3) * scale, dp(3) * scale, scarfPaint);
            // Scarf knot
            canvas.drawCircle(cx, scarfTop + dp(1) * scale, dp(3) * scale, scarfPaint);
            
            // Arms
            float armY = bodyTop + dp(4) * scale;
            float armLen = dp(10) * scale;
            // Stroke width is set on every call because the legs below change it.
            limbPaint.setStrokeWidth(dp(3) * scale);
            // Left arm
            float leftArmSwing = hasJumped ? dp(4) * scale : dp(2) * scale * (float)Math.sin(animFrame * 0.08);
            canvas.drawLine(cx - bodyW/2, armY, cx - bodyW/2 - dp(6) * scale + leftArmSwing, armY + armLen, limbPaint);
            // Right arm
            float rightArmSwing = hasJumped ? -dp(4) * scale : -dp(2) * scale * (float)Math.sin(animFrame * 0.08);
            canvas.drawLine(cx + bodyW/2, armY, cx + bodyW/2 + dp(6) * scale + rightArmSwing, armY + armLen, limbPaint);
            
            // Legs
            float legY = bodyTop + bodyH;
            float legLen = dp(10) * scale;
            // limbPaint is recolored for the legs and switched back before the shoes so the next
            // call's arms keep their own color.
            limbPaint.setColor(Color.parseColor("#1a5276"));
            limbPaint.setStrokeWidth(dpF(3.5f) * scale);
            if (hasJumped) {
                // Jumping pose - legs spread
                canvas.drawLine(cx - dp(4) * scale, legY, cx - dp(8) * scale, legY + legLen, limbPaint);
                canvas.drawLine(cx + dp(4) * scale, legY, cx + dp(8) * scale, legY + legLen, limbPaint);
            } else {
                // Standing - legs straight
                canvas.drawLine(cx - dp(3) * scale, legY, cx - dp(5) * scale, legY + legLen, limbPaint);
                canvas.drawLine(cx + dp(3) * scale, legY, cx + dp(5) * scale, legY + legLen, limbPaint);
            }
            
            // Shoes
            limbPaint.setColor(Color.parseColor("#2980b9"));
            Paint shoePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shoePaint.setColor(Color.parseColor("#34495e"));
            float shoeY = legY + legLen;
            canvas.drawCircle(cx - dp(5) * scale, shoeY, dpF(3.5f) * scale, shoePaint);
            canvas.drawCircle(cx + dp(5) * scale, shoeY, dpF(3.5f) * scale, shoePaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();

            // Background
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor("#16213e"));
            canvas.drawRect(0, 0, w, h, bgPaint);

            // Ground line
            Paint groundPaint = new Paint();
            groundPaint.setColor(Color.parseColor("#0f3460"));
            // Ground band covers the bottom 15% of the view.
            canvas.drawRect(0, h * 0.85f, w, h, groundPaint);

            // Block (offset by viewOffX/Y)
            float bx = blockX + viewOffX, by = blockY + viewOffY;
            
            // Block with 3D effect
            // Shadow
            Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadowPaint.setColor(Color.argb(60, 0, 0, 0));
            // Shadow is the block rectangle shifted 3 dp right and down, drawn first so the block
            // covers most of it.
            canvas.drawRoundRect(new RectF(bx + dp(3), by + dp(3), bx + blockW + dp(3), by + blockH + dp(3)), 6, 6, shadowPaint);
            
            // Block body
            RectF blockRect = new RectF(bx, by, bx + blockW, by + blockH);
            canvas.drawRoundRect(blockRect, dp(6), dp(6), blockPaint);
            
            // Top highlight
            Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            highlightPaint.setColor(Color.parseColor("#4a69bd"));
            RectF topHighlight = new RectF(bx + dp(4), by + dp(3), bx + blockW - dp(4), by + blockH - dp(3));
            canvas.drawRoundRect(topHighlight, dp(4), dp(4), highlightPaint);
            
            // Decorative lines
            Paint linePaint = new Paint();
            linePaint.setColor(Color.argb(30, 255, 255, 255));
            linePaint.setStrokeWidth(1);
            for (int i = 0; i < 3; i++) {
                float lx = bx + dp(10) + (dp(18)) * i;
                canvas.drawLine(lx, by + dp(5), lx, by + blockH - dp(5), linePaint);
            }

            // Player (character sprite)
            float px = playerX + viewOffX, py = playerY + viewOffY;
            drawCharacter(canvas, px, py, 1f, jumping);

            // Charge bar
            if (charging) {
                int barW = dp(120);
                int barH = dp(8);
                // Bar is centered horizontally and sits 60 dp above the bottom edge.
                float barX = (w - barW) / 2f;
                float barY = h - dp(60);
                
                // Bar background
                Paint barBg = new Paint();
                barBg.setColor(Color.parseColor("#2d3561"));
                canvas.drawRoundRect(new RectF(barX, barY, barX + barW, barY + barH), dp(4), dp(4), barBg);
                
                // Charge fill (color steps from green to red)
                Paint fillPaint = new Paint();
                float progress = chargePower;
                if (progress < 0.4f) fillPaint.setColor(Color.parseColor("#2ecc71"));
                else if (progress < 0.7f) fillPaint.setColor(Color.parseColor("#f1c40f"));
                else fillPaint.setColor(Color.parseColor("#e74c3c"));
                // Fill is inset 2 dp and its width scales with power. Example: progress 0.5 with a
                // 120 dp bar gives (120 − 4) × 0.5 = 58 dp.
                canvas.drawRoundRect(new RectF(barX + dp(2), barY + dp(2), barX + dp(2) + (barW - dp(4)) * progress, barY + barH - dp(2)), dp(3), dp(3), fillPaint);
                
                // Charge text
                textPaint.setTextSize(dp(11));
                textPaint.setColor(Color.parseColor("#a0a0c0"));
                // Power shown as a rounded percentage, e.g. 0.84 becomes "84%".
                canvas.drawText(Math.round(chargePower * 100) + "%", w / 2f, barY - dp(6), textPaint);
            }

            // Instruction text
            textPaint.setTextSize(dp(13));
            textPaint.setColor(Color.parseColor("#a0a0c0"));
            // Text follows the current direction, which already points at the block the player
            // must reach next.
            String dirText = direction == 0 ? "→ 按着蓄力跳向右边的方块" : "↑ 按着蓄力跳向上边的方块";
            canvas.drawText(dirText, w / 2f, dp(26), textPaint);

            // Game over overlay
            if (gameOver) {
                Paint overPaint = new Paint();
                // Translucent black dims the whole scene under the game-over text.
                overPaint.setColor(Color.argb(180, 0, 0, 0));
                canvas.drawRect(0, 0, w, h, overPaint);
                
                textPaint.setColor(Color.parseColor("#e74c3c"));
                textPaint.setTextSize(dp(40));
                canvas.drawText("💀 掉下去了!", w / 2f, h / 2f - dp(40), textPaint);
                
                textPaint.setTextSize(dp(26));
                textPaint.setColor(Color.WHITE);
                canvas.drawText("得分: " + score + "   🔄按重置重来", w / 2f, h / 2f + dp(20), textPaint);
            }

            // Advances only when something triggers a redraw, so the idle arm sway freezes when
            // nothing invalidates.
            animFrame++;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After a game over every touch is swallowed; only resetGame clears the flag.
            if (gameOver) return true;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startCharging();
                    return true;
                case MotionEvent.ACTION_UP:
                    // Release acts only when a press started charging, and releaseJump checks the
                    // flag again.
                    if (charging) releaseJump();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled press drops its charge without jumping, which also ends the
                    // charge loop.
                    charging = false;
                    chargePower = 0;
                    invalidate();
                    return true;
            }
            // Other actions such as moves fall through to the default handling.
            return super.onTouchEvent(event);
        }

        @Override
        public void run() {
            // Game loop handled by individual animations
        }
    }
}
