/*
 * A timed target-shooting game: the activity hosts one custom view that runs its own frame loop on
 * the main-thread handler, moving a bouncing target, counting down and redrawing, while each touch
 * counts as a shot scored by its distance from the target centre. The loop and the touch handler
 * share the view's fields (target position and velocity, score, hit and shot counts, flash and
 * recoil state), and onDraw only reads them. resetGame must run before play, because it zeroes the
 * counters, stamps the start time, places a target and schedules the first tick. When time runs
 * out, the loop stops and the next tap starts a new round.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Random;

/**
 * Fills in the base activity's hooks: it builds the shooting view, restarts that view's round in
 * onGameStart and supplies the title text.
 */
public class ShootingActivity extends BaseGameActivity {
    private ShootView shootView;

    @Override
    protected void createGameView(LinearLayout gameArea) {
        shootView = new ShootView(this);
        // Height 0 with weight 1 makes the layout size the view from leftover space by weight
        // instead of by measuring its content.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        shootView.setLayoutParams(lp);
        gameArea.addView(shootView);
    }

    @Override
    protected void onGameStart() {
        shootView.resetGame();
    }

    @Override
    protected String getGameTitle() { return "打靶射击"; }

    /**
     * Holds the game state and is also the Runnable for the 16 ms tick; since the handler uses the
     * main looper, run, onDraw and onTouchEvent all execute on the UI thread and share these
     * fields without locking.
     */
    private class ShootView extends View implements Runnable {
        private float targetX, targetY;
        private float targetVX, targetVY;
        /**
         * The initial 40 is replaced by dp(40) in resetGame, which the constructor already calls.
         */
        private float targetR = 40;
        private int score = 0;
        private int hits = 0;
        private int totalShots = 0;
        /**
         * Remaining seconds are gameTime minus whole elapsed seconds; at 29.9 s elapsed that is 30
         * - 29 = 1, and at 30.0 s it is 0, which ends the round.
         */
        private long startTime;
        private int gameTime = 30;
        /**
         * resetGame sets this true, and run returns immediately while it is false.
         */
        private boolean running = false;
        private boolean gameOver = false;
        private Random rand = new Random();
        private Handler handler = new Handler(Looper.getMainLooper());
        private boolean showFlash = false;
        /**
         * Ticks left for the muzzle flash; each shot sets it to 6, and run decrements it once per
         * tick.
         */
        private int flashTimer = 0;
        private float flashX, flashY;
        private boolean recoil = false;
        private float recoilOff = 0;
        /**
         * Touch points in shot order, capped at 20; later shots still count but leave no mark
         * until resetGame sets shotCount back to 0.
         */
        private float[][] shotMarks = new float[20][2];
        private int shotCount = 0;

        public ShootView(Context ctx) { super(ctx); resetGame(); }

        public void resetGame() {
            score = 0; hits = 0; totalShots = 0; shotCount = 0;
            gameOver = false; running = true;
            startTime = System.currentTimeMillis();
            targetR = dp(40);
            showFlash = false; flashTimer = 0;
            recoil = false; recoilOff = 0;
            // Must follow the targetR assignment, because spawnTarget derives its margin from
            // targetR.
            spawnTarget();
            // Removing before posting keeps a single tick chain when reset runs while a tick is
            // still queued, such as from the constructor and then again from onGameStart.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 16);
            invalidate();
        }

        private void spawnTarget() {
            // Before layout, the width and height are 0, so a 300 px floor still gives the first
            // target a box to be placed in.
            int w = Math.max(getWidth(), 300);
            int h = Math.max(getHeight(), 300);
            // For example, if targetR is 40 and dp(30) is 30, the margin is 70, and on a 300-wide
            // view targetX falls in 70..230.
            float margin = targetR + dp(30);
            targetX = margin + rand.nextFloat() * (w - 2 * margin);
            // The extra dp(80) keeps the target above the ground strip that onDraw paints at the
            // bottom.
            targetY = margin + rand.nextFloat() * (h - 2 * margin - dp(80));
            // Each velocity component lies in -2..2 pixels per tick.
            targetVX = (rand.nextFloat() - 0.5f) * 4;
            targetVY = (rand.nextFloat() - 0.5f) * 4;
        }

        @Override
        public void run() {
            if (!running) return;
            int w = getWidth(), h = getHeight();
            // Until the view has a size, keep rescheduling without moving anything, so the bounce
            // bounds below are never zero.
            if (w <= 0 || h <= 0) { handler.postDelayed(this, 16); return; }

            if (!gameOver) {
                int elapsed = (int)((System.currentTimeMillis() - startTime) / 1000);
                int remaining = gameTime - elapsed;
                if (remaining <= 0) {
                    gameOver = true;
                    // The hit rate uses integer division, so 7 hits in 9 shots shows 77; with no
                    // shots it shows 0 rather than dividing by zero.
                    updateScoreText("🎯 得分: " + score + " 命中率: " +
                            (totalShots > 0 ? hits * 100 / totalShots : 0) + "%");
                    // Returning without reposting ends the tick chain until resetGame starts it
                    // again.
                    handler.removeCallbacks(this);
                    invalidate();
                    return;
                }

                targetX += targetVX; targetY += targetVY;
                // Velocity flips once the circle's edge passes a side; the bottom bound h - dp(80)
                // matches the top of the ground strip.
                if (targetX - targetR < 0 || targetX + targetR > w) targetVX = -targetVX;
                if (targetY - targetR < 0 || targetY + targetR > h - dp(80)) targetVY = -targetVY;
                updateScoreText("🎯 " + score + "分  剩余" + remaining + "秒");
            }

            if (showFlash) { flashTimer--; if (flashTimer <= 0) showFlash = false; }
            // Recoil shrinks by 20% per tick (8, 6.4, 5.12, and so on) and snaps to 0 once under
            // 0.5, which from 8 takes 13 ticks.
            if (recoil) { recoilOff *= 0.8f; if (Math.abs(recoilOff) < 0.5f) { recoilOff = 0; recoil = false; } }

            invalidate();
            handler.postDelayed(this, 16);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The view leaves its window only when the screen is destroyed; the loop ends with it.
            handler.removeCallbacks(this);
        }

        /**
         * Draws the gun upward from its pivot (cx, bottom), rotated by angle degrees: the body and
         * barrel rise above bottom, and the trigger guard and grip hang below it. save and restore
         * stop the rotation from affecting anything drawn afterwards.
         */
        private void drawGun(Canvas canvas, float cx, float bottom, float angle) {
            canvas.save();
            canvas.rotate(angle, cx, bottom);

            // Gun barrel
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            bp.setColor(Color.parseColor("#2c3e50"));
            float barrelW = dp(6), barrelH = dp(28);
            canvas.drawRoundRect(new RectF(cx - barrelW/2, bottom - barrelH, cx + barrelW/2, bottom - barrelH + barrelH),
                    dp(2), dp(2), bp);

            // Gun body
            float bodyW = dp(12), bodyH = dp(16);
            bp.setColor(Color.parseColor("#2c3e50"));
            canvas.drawRoundRect(new RectF(cx - bodyW/2, bottom - bodyH, cx + bodyW/2, bottom),
                    dp(3), dp(3), bp);

            // Body detail
            Paint darkP = new Paint(); darkP.setColor(Color.parseColor("#1a252f")); darkP.setStrokeWidth(1);
            for (int i = 0; i < 3; i++) {
                float lx = cx - bodyW/2 + dp(3) + i * dp(2);
                canvas.drawLine(lx, bottom - bodyH + dp(3), lx, bottom - dp(3), darkP);
            }

            // Trigger guard
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(Color.parseColor("#5d6d7e")); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(2);
            canvas.drawArc(new RectF(cx - dp(4), bottom - dp(2), cx + dp(4), bottom + dp(8)), 0, 180, false, tp);
            tp.setStyle(Paint.Style.FILL);

            // Grip
            Paint gp = new Paint(Paint.ANTI_ALIAS_FLAG);
            gp.setColor(Color.parseColor("#1a252f"));
            Path grip = new Path();
            grip.moveTo(cx - dp(6), bottom + dp(2)); grip.lineTo(cx - dp(4), bottom + dp(16));
            grip.lineTo(cx + dp(4), bottom + dp(16)); grip.lineTo(cx + dp(6), bottom + dp(2)); grip.close();
            canvas.drawPath(grip, gp);
            Paint gl = new Paint(); gl.setColor(Color.parseColor("#34495e")); gl.setStrokeWidth(1);
            for (int i = 0; i < 3; i++) { float gy = bottom + dp(5) + i * dp(3); canvas.drawLine(cx - dp(4), gy, cx + dp(4), gy, gl); }

            // Muzzle
            Paint mp = new Paint(Paint.ANTI_ALIAS_FLAG);
            mp.setColor(Color.parseColor("#7f8c8d"));
            // The muzzle and flash are centred on the barrel's top end.
            float mt = bottom - barrelH;
            canvas.drawCircle(cx, mt, dp(4), mp);
            Paint mi = new Paint(Paint.ANTI_ALIAS_FLAG); mi.setColor(Color.parseColor("#1a1a2e"));
            canvas.drawCircle(cx, mt, dpF(1.5f), mi);

            // Muzzle flash
            if (showFlash) {
                Paint fp = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Flash size is re-randomised on every frame it shows, so it flickers over its six
                // ticks.
                float s = dp(12) + rand.nextFloat() * dp(8);
                float ws = dp(6) + rand.nextFloat() * dp(4);
                fp.setColor(Color.parseColor("#ffffff"));
                canvas.drawOval(new RectF(cx - ws*0.5f, mt - s, cx + ws*0.5f, mt), fp);
                fp.setColor(Color.parseColor("#f9e154"));
                canvas.drawOval(new RectF(cx - ws*0.4f, mt - s*0.8f, cx + ws*0.4f, mt), fp);
                fp.setColor(Color.parseColor("#e67e22"));
                canvas.drawOval(new RectF(cx - ws*0.3f, mt - s*0.6f, cx + ws*0.3f, mt), fp);
                Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG); sp.setColor(Color.parseColor("#f9e154"));
                for (int i = 0; i < 5; i++)
                    canvas.drawCircle(cx + (rand.nextFloat()-0.5f)*ws, mt - rand.nextFloat()*s*0.5f, dpF(1.5f), sp);
            }
            canvas.restore();
        }

        private void drawCrosshair(Canvas canvas, float cx, float cy) {
            Paint cp = new Paint();
            cp.setColor(Color.parseColor("#4a69bd")); cp.setStrokeWidth(2);
            // Each arm is s long and starts l away from the centre, leaving a gap around the
            // centre dot.
            float s = dp(12), l = dp(4);
            canvas.drawLine(cx, cy - s - l, cx, cy - l, cp);
            canvas.drawLine(cx, cy + l, cx, cy + s + l, cp);
            canvas.drawLine(cx - s - l, cy, cx - l, cy, cp);
            canvas.drawLine(cx + l, cy, cx + s + l, cy, cp);
            canvas.drawCircle(cx, cy, dp(2), cp);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Items are painted in order, each over the last: sky, mountains, ground, then either
            // the result screen or the target, shot marks, crosshair, gun and HUD.
            int w = getWidth(), h = getHeight();
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(Color.WHITE); p.setTextAlign(Paint.Align.CENTER);

            // Background
            Paint bg = new Paint(); bg.setColor(Color.parseColor("#1a1a2e")); canvas.drawRect(0, 0, w, h, bg);
            // Distant mountains
            Paint mtp = new Paint(Paint.ANTI_ALIAS_FLAG); mtp.setColor(Color.parseColor("#16213e"));
            Path mp = new Path(); mp.moveTo(0, h*0.6f);
            mp.quadTo(w*0.25f, h*0.5f, w*0.5f, h*0.6f);
            mp.quadTo(w*0.75f, h*0.5f, w, h*0.6f);
            mp.lineTo(w, h); mp.lineTo(0, h); mp.close();
            canvas.drawPath(mp, mtp);
            // Ground
            Paint gp = new Paint(); gp.setColor(Color.parseColor("#0f3460"));
            canvas.drawRect(0, h - dp(80), w, h, gp);
            // Ground lines
            Paint gl = new Paint(); gl.setColor(Color.argb(20,255,255,255)); gl.setStrokeWidth(1);
            for (int i = 0; i < 5; i++) canvas.drawLine(dp(20), h - dp(70) + i*dp(14), w - dp(20), h - dp(70) + i*dp(14), gl);

            // The result screen returns before the target, marks and gun are drawn, so only the
            // backdrop and the totals remain.
            if (gameOver) {
                p.setTextSize(dp(36)); p.setColor(Color.parseColor("#e94560"));
                canvas.drawText("🔫 射击结束!", w/2f, h/2f - dp(60), p);
                p.setTextSize(dp(26)); p.setColor(Color.WHITE);
                canvas.drawText("总分: " + score + "  命中: " + hits + "/" + totalShots, w/2f, h/2f, p);
                p.setTextSize(dp(16)); p.setColor(Color.parseColor("#a0a0c0"));
                canvas.drawText("点击重来", w/2f, h/2f + dp(40), p); return;
            }

            // Target
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG); tp.setStyle(Paint.Style.STROKE); tp.setStrokeWidth(dp(3));
            tp.setColor(Color.parseColor("#e74c3c")); canvas.drawCircle(targetX, targetY, targetR, tp);
            tp.setColor(Color.parseColor("#ecf0f1")); canvas.drawCircle(targetX, targetY, targetR*0.7f, tp);
            tp.setColor(Color.parseColor("#e74c3c")); canvas.drawCircle(targetX, targetY, targetR*0.4f, tp);
            tp.setStyle(Paint.Style.FILL); tp.setColor(Color.parseColor("#f1c40f"));
            canvas.drawCircle(targetX, targetY, targetR*0.2f, tp);

            // Target score rings
            p.setTextSize(dp(10)); p.setTextAlign(Paint.Align.CENTER); p.setColor(Color.WHITE);
            canvas.drawText("3", targetX - targetR*0.85f, targetY + dp(4), p);
            canvas.drawText("5", targetX - targetR*0.55f, targetY + dp(4), p);
            canvas.drawText("8", targetX - targetR*0.3f, targetY + dp(4), p);
            canvas.drawText("10", targetX, targetY + dp(4), p);

            // Shot marks
            Paint mkp = new Paint(Paint.ANTI_ALIAS_FLAG); mkp.setColor(Color.argb(150,255,255,255)); mkp.setStrokeWidth(1);
            // Marks stay at the screen points where the touches landed and do not follow the
            // moving target.
            for (int i = 0; i < shotCount; i++) {
                float mx = shotMarks[i][0], my = shotMarks[i][1];
                Paint holeP = new Paint(Paint.ANTI_ALIAS_FLAG); holeP.setColor(Color.parseColor("#1a1a2e"));
                canvas.drawCircle(mx, my, dp(3), holeP);
                Paint rimP = new Paint(); rimP.setColor(Color.argb(80,200,200,200));
                canvas.drawLine(mx - dp(2), my - dp(2), mx - dp(5), my - dp(5), rimP);
                canvas.drawLine(mx + dp(2), my - dp(2), mx + dp(5), my - dp(5), rimP);
            }

            // Crosshair at center
            drawCrosshair(canvas, w/2f, h/2f - dp(10));

            // Gun
            float ro = recoil ? recoilOff : 0;
            // The crosshair sits straight above the gun, so the gun stays pointing up.
            drawGun(canvas, w/2f, h - dp(20) + ro, 0);

            // HUD
            p.setTextSize(dp(18)); p.setTextAlign(Paint.Align.CENTER); p.setColor(Color.parseColor("#a0a0c0"));
            canvas.drawText("🎯 " + score + "分  命中: " + hits + "/" + totalShots, w/2f, dp(36), p);
            int el = (int)((System.currentTimeMillis() - startTime) / 1000);
            // Clamped at 0 because a frame can still be drawn after the time has run out; the text
            // turns red at 5 seconds or less.
            int rem = Math.max(0, gameTime - el);
            p.setTextSize(dp(14)); p.setColor(rem <= 5 ? Color.parseColor("#e74c3c") : Color.parseColor("#a0a0c0"));
            canvas.drawText("⏱ 剩余" + rem + "秒", w/2f, dp(36) + dp(22), p);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Returning true consumes the gesture, so a single tap-down after the round ends is
            // enough to restart.
            if (gameOver) { if (event.getAction() == MotionEvent.ACTION_DOWN) resetGame(); return true; }
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                totalShots++;
                float dx = event.getX() - targetX, dy = event.getY() - targetY;
                float dist = (float)Math.sqrt(dx*dx + dy*dy);

                showFlash = true; flashTimer = 6;
                recoil = true; recoilOff = dp(8);

                // When the mark array is full, the shot still adds to totalShots and may score,
                // but it is not drawn.
                if (shotCount < 20) {
                    shotMarks[shotCount][0] = event.getX(); shotMarks[shotCount][1] = event.getY(); shotCount++;
                }

                if (dist < targetR) {
                    hits++;
                    // With targetR 40, a distance of 7 scores 10, 15 scores 8, 27 scores 5 and 35
                    // scores 3, while 40 or more is a miss because the test is strict.
                    int pts = dist < targetR*0.2f ? 10 : dist < targetR*0.4f ? 8 : dist < targetR*0.7f ? 5 : 3;
                    score += pts;
                    // Only a hit moves the target to a new place with a new velocity; a miss
                    // leaves it where it is.
                    spawnTarget();
                }
                return true;
            }
            return super.onTouchEvent(event);
        }
    }
}
