/*
 * Runs a side-scrolling tap-to-fly game inside the base game screen: createGameView adds a custom
 * view and onGameStart restarts it. The view drives itself with a loop that posts its own run
 * method to a main-looper handler every 16 ms. Each tick applies gravity, scrolls three recycled
 * pipe pairs, checks collisions and requests a redraw. onDraw paints from the same fields the tick
 * updates, and a touch either flaps or, after death, restarts.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Random;

public class FlappyBirdActivity extends BaseGameActivity {

    private BirdView birdView;

    @Override
    protected void createGameView(LinearLayout parent) {
        birdView = new BirdView(this);
        // Width -1 matches the parent, and height 0 with weight 1 lets the view take whatever
        // vertical space the layout has left.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, 0, 1f);
        birdView.setLayoutParams(p);
        parent.addView(birdView);
    }

    @Override
    protected void onGameStart() {
        // Restarting here also reschedules the tick loop; see resetGame.
        birdView.resetGame();
    }

    @Override
    protected String getGameTitle() { return "Flappy Bird"; }

    /**
     * Positions are in pixels, and physics advances a fixed step per tick rather than per elapsed
     * time, so game speed follows how often the handler actually runs.
     */
    private class BirdView extends View implements Runnable {
        private float birdY, birdVel;
        private float groundY;
        /**
         * Gravity adds 0.5 to the velocity each tick, and a flap sets it to -7, which is upward
         * because y grows downward.
         */
        private float gravity = 0.5f, jump = -7;
        /**
         * The three pipe arrays are indexed together. randomizePipe is the only writer of pipeTopH
         * and pipeGap, and it keeps pipeGap exactly gapH below pipeTopH.
         */
        private float[] pipeX = new float[3];
        private float[] pipeGap = new float[3]; // gap bottom y (top of the lower pipe)
        private float[] pipeTopH = new float[3];
        private float pipeW = 60, gapH = 180;
        private int score = 0;
        private boolean running = false, dead = false;
        private Random rand = new Random();
        private Handler handler = new Handler(Looper.getMainLooper());
        private float density;
        private Paint pipePaint, groundPaint, textPaint;
        private int animFrame = 0; // for bird wing animation

        public BirdView(Context ctx) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            pipePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pipePaint.setColor(Color.parseColor("#2ecc71"));
            groundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            groundPaint.setColor(Color.parseColor("#8B4513"));
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.CENTER);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            resetGame();
        }

        public void resetGame() {
            birdY = 200;
            birdVel = 0;
            score = 0;
            dead = false;
            running = true;
            pipeW = dp(50);
            gapH = dp(160);
            for (int i = 0; i < 3; i++) {
                // Pipes start off the right edge, spaced width/2.5 apart: at width 1000 they sit
                // at 1000, 1400 and 1800. Before layout the width is 0, so the first layout resets
                // the game again (onSizeChanged).
                pipeX[i] = getWidth() + i * (getWidth() / 2.5f);
                randomizePipe(i);
            }
            updateScoreText("得分: 0");
            // Removing any pending tick first keeps repeated resets from starting a second loop
            // beside the first, which would run physics twice per frame.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 16);
            invalidate();
        }

        private void randomizePipe(int i) {
            // The floor of 200 keeps the range usable before layout. Example: height 1000, with
            // dp(80) giving 160 and gapH 320, makes screenH 840. pipeTopH then falls between 160
            // and 520, and pipeGap between 480 and 840.
            int screenH = Math.max(getHeight() - dp(80), 200);
            pipeTopH[i] = dp(80) + rand.nextFloat() * (screenH - dp(80) - gapH);
            pipeGap[i] = pipeTopH[i] + gapH;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            if (oldw == 0) resetGame();
        }

        private void flap() {
            if (dead) return;
            // The velocity is set rather than added to, so each flap gives the same lift however
            // fast the bird was falling.
            birdVel = jump;
        }

        @Override
        public void run() {
            // A tick that returns here does not reschedule itself; resetGame sets running and
            // posts a new tick.
            if (!running) return;
            int h = getHeight();
            // Before layout the height is 0, so the tick waits another 16 ms instead of placing
            // the ground and pipes from it.
            if (h <= 0) { handler.postDelayed(this, 16); return; }
            animFrame++;

            groundY = h - dp(50);
            // After death the loop keeps ticking and redrawing, and animFrame still advances, but
            // nothing moves until a touch resets the game.
            if (!dead) {
                birdVel += gravity;
                birdY += birdVel;

                for (int i = 0; i < 3; i++) {
                    pipeX[i] -= 3;
                    // A pair that has fully passed the left edge jumps back to the right edge with
                    // a new gap, and only then does the score rise. The score therefore counts
                    // pipes that have scrolled off screen.
                    if (pipeX[i] + pipeW < 0) {
                        pipeX[i] = getWidth();
                        randomizePipe(i);
                        score++;
                        FlappyBirdActivity.this.updateScoreText("得分: " + score);
                    }
                    // collision - bird center x is getWidth()/2
                    float birdCx = getWidth() / 2f;
                    // The bird's box spans birdCx ± dp(15) across and birdY to birdY + dp(20)
                    // down. While the box overlaps a pipe's columns, the bird dies if its top is
                    // above the top pipe's edge or its bottom is below the bottom pipe's edge.
                    if (pipeX[i] < birdCx + dp(15) && pipeX[i] + pipeW > birdCx - dp(15)) {
                        if (birdY < pipeTopH[i] || birdY + dp(20) > pipeGap[i]) dead = true;
                    }
                }

                // ground / ceiling
                if (birdY + dp(20) > groundY || birdY < 0) dead = true;
            }
            invalidate();
            handler.postDelayed(this, 16);
        }

        @Override
        protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // The view leaves its window only when the screen is destroyed; the loop ends with it.
            handler.removeCallbacks(this);
        }

        private void drawBird(Canvas c, float cx, float cy, float scale) {
            // flapping wing offset
            float tilt = (float) Math.sin(animFrame * 0.3) * 0.3f;
            if (birdVel < -3) tilt = -0.5f;
            else if (birdVel > 3) tilt = 0.5f;

            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

            // body
            p.setColor(Color.parseColor("#fdd835"));
            // scale multiplies every size around (cx, cy); onDraw passes 1.
            float bw = dp(18) * scale, bh = dp(14) * scale;
            c.drawOval(new RectF(cx - bw/2, cy - bh/2, cx + bw/2, cy + bh/2), p);

            // belly
            p.setColor(Color.parseColor("#fce4a8"));
            c.drawOval(new RectF(cx - bw*0.35f, cy - bh*0.1f, cx + bw*0.3f, cy + bh*0.35f), p);

            // wing
            p.setColor(Color.parseColor("#f9a825"));
            Path wing = new Path();
            float wx = cx - bw/2 + dp(2)*scale, wy = cy - dp(2)*scale;
            float wr = dp(12)*scale, wh = dp(6)*scale;
            wing.moveTo(wx, wy);
            // The wing's first control point and end point shift vertically by wr*tilt, which is
            // what makes the wing flap.
            wing.quadTo(wx - wr*0.7f, wy - wr*0.6f - wr*tilt, wx - wr, wy - wr*tilt*0.5f);
            wing.quadTo(wx - wr*0.6f, wy - wh*0.5f, wx - wh, wy + 0);
            wing.close();
            c.drawPath(wing, p);

            // tail
            p.setColor(Color.parseColor("#f57f17"));
            Path tail = new Path();
            float tx = cx + bw/2, ty = cy - dp(1)*scale;
            tail.moveTo(tx, ty);
            tail.quadTo(tx + dp(8)*scale, ty - dp(6)*scale, tx + dp(12)*scale, ty - dp(2)*scale);
            tail.quadTo(tx + dp(8)*scale, ty + dp(3)*scale, tx, ty + dp(3)*scale);
            tail.close();
            c.drawPath(tail, p);

            // head
            p.setColor(Color.parseColor("#fdd835"));
            // The head, eye and beak are all placed from hx and hy, which sit left of and above
            // the body centre.
            float hx = cx - bw*0.25f, hy = cy - bh*0.4f;
            float hr = dp(7)*scale;
            c.drawCircle(hx, hy, hr, p);

            // eye white
            p.setColor(Color.WHITE);
            float er = dpF(3.5f)*scale;
            c.drawCircle(hx - dp(1)*scale, hy - dp(1)*scale, er, p);
            // pupil
            p.setColor(Color.parseColor("#1a1a2e"));
            float pr = dp(2)*scale;
            float pupilOff = dp(1)*scale;
            c.drawCircle(hx - dp(1)*scale + pupilOff, hy - dp(1)*scale, pr, p);
            // eye shine
            p.setColor(Color.argb(200, 255, 255, 255));
            c.drawCircle(hx - dp(1)*scale + dpF(1.5f)*scale, hy - dpF(1.5f)*scale, pr*0.4f, p);

            // beak
            p.setColor(Color.parseColor("#ff6d00"));
            Path beak = new Path();
            float bx = hx - hr - dp(1)*scale, by = hy;
            beak.moveTo(bx, by - dp(2)*scale);
            beak.lineTo(bx - dp(7)*scale, by + dp(2)*scale);
            beak.lineTo(bx - dp(1)*scale, by + dp(3)*scale);
            beak.close();
            c.drawPath(beak, p);
            // beak line
            p.setColor(Color.parseColor("#e65100"));
            p.setStrokeWidth(1);
            // The style goes back to fill right after this line, because the same Paint draws the
            // remaining filled shapes.
            p.setStyle(Paint.Style.STROKE);
            c.drawLine(bx - dp(6)*scale, by + dp(1)*scale, bx + dp(1)*scale, by + dp(2)*scale, p);
            p.setStyle(Paint.Style.FILL);

            // cheek blush
            p.setColor(Color.argb(60, 255, 100, 100));
            c.drawCircle(hx + dp(2)*scale, hy + dp(2)*scale, dp(3)*scale, p);
        }

        @Override
        protected void onDraw(Canvas c) {
            super.onDraw(c);
            int w = getWidth(), h = getHeight();
            // This is recomputed here as in run, so a frame drawn before any tick still places the
            // ground from the current height.
            groundY = h - dp(50);

            // sky
            Paint bg = new Paint();
            bg.setColor(Color.parseColor("#0d1b2a"));
            c.drawRect(0, 0, w, h * 0.3f, bg);
            bg.setColor(Color.parseColor("#1b2838"));
            c.drawRect(0, h * 0.3f, w, groundY, bg);

            // faint background ovals
            Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
            star.setColor(Color.argb(30, 255, 255, 255));
            c.drawOval(new RectF(dp(60), dp(80), dp(100), dp(100)), star);
            c.drawOval(new RectF(w - dp(100), dp(50), w - dp(50), dp(75)), star);
            c.drawOval(new RectF(dp(160), dp(120), dp(200), dp(140)), star);

            // pipes
            Paint pipeDark = new Paint(Paint.ANTI_ALIAS_FLAG);
            pipeDark.setColor(Color.parseColor("#1b5e20"));
            Paint pipeLight = new Paint(Paint.ANTI_ALIAS_FLAG);
            pipeLight.setColor(Color.parseColor("#2e7d32"));

            for (int i = 0; i < 3; i++) {
                // Pairs lying wholly past the left edge are not drawn.
                if (pipeX[i] + pipeW < 0) continue;

                // top pipe body
                RectF topPipe = new RectF(pipeX[i], 0, pipeX[i] + pipeW, pipeTopH[i]);
                c.drawRoundRect(topPipe, dp(4), dp(4), pipeDark);
                // top pipe cap
                float capH = dp(12);
                // The cap is dp(4) wider on each side and sits against the gap edge: above it for
                // the top pipe, below it for the bottom pipe.
                RectF topCap = new RectF(pipeX[i] - dp(4), pipeTopH[i] - capH, pipeX[i] + pipeW + dp(4), pipeTopH[i]);
                c.drawRoundRect(topCap, dp(4), dp(4), pipeLight);
                // highlight
                Paint hl = new Paint();
                hl.setColor(Color.argb(20, 255, 255, 255));
                hl.setStrokeWidth(1);
                c.drawLine(pipeX[i] + dp(4), 0, pipeX[i] + dp(4), pipeTopH[i] - capH, hl);

                // bottom pipe body
                RectF botPipe = new RectF(pipeX[i], pipeGap[i], pipeX[i] + pipeW, groundY);
                c.drawRoundRect(botPipe, dp(4), dp(4), pipeDark);
                // bottom pipe cap
                RectF botCap = new RectF(pipeX[i] - dp(4), pipeGap[i], pipeX[i] + pipeW + dp(4), pipeGap[i] + capH);
                c.drawRoundRect(botCap, dp(4), dp(4), pipeLight);
                c.drawLine(pipeX[i] + dp(4), pipeGap[i] + capH, pipeX[i] + dp(4), groundY, hl);
            }

            // ground
            c.drawRect(0, groundY, w, h, groundPaint);
            // grass
            Paint grassPaint = new Paint();
            grassPaint.setColor(Color.parseColor("#4caf50"));
            grassPaint.setStrokeWidth(3);
            c.drawLine(0, groundY, w, groundY, grassPaint);
            // grass tufts
            for (int gx = 0; gx < w; gx += dp(12)) {
                // A tuft's height follows from its place, so it holds from frame to frame.
                float tufH = dp(4) + (float) Math.abs(Math.sin(gx)) * dp(4);
                c.drawLine(gx, groundY, gx + dp(2), groundY - tufH, grassPaint);
            }

            // bird
            float birdCx = w / 2f;
            // The bird is drawn at the same x as the collision check, and its centre is dp(10)
            // below birdY, the middle of the dp(20) hit box.
            drawBird(c, birdCx, birdY + dp(10), 1f);

            // score with drop shadow
            textPaint.setTextSize(dp(52));
            textPaint.setColor(Color.WHITE);
            textPaint.setShadowLayer(dp(3), 2, 2, Color.parseColor("#000000"));
            c.drawText(String.valueOf(score), w / 2f, dp(70), textPaint);
            // Clearing the shadow keeps it off any later text drawn with textPaint.
            textPaint.setShadowLayer(0, 0, 0, 0);

            // dead overlay
            if (dead) {
                Paint overlay = new Paint(Paint.ANTI_ALIAS_FLAG);
                overlay.setColor(Color.parseColor("#e74c3c"));
                overlay.setTextSize(48);
                overlay.setTextAlign(Paint.Align.CENTER);
                c.drawText("💀", w / 2f, h / 2f - dp(40), overlay);
                overlay.setColor(Color.WHITE);
                overlay.setTextSize(28);
                c.drawText("得分: " + score, w / 2f, h / 2f + dp(10), overlay);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                if (dead) resetGame();
                else flap();
                // Returning true for the down event claims the gesture, so its later events come
                // here too. getAction equals ACTION_DOWN only for the first finger, so extra
                // fingers do not flap.
                return true;
            }
            return super.onTouchEvent(e);
        }
    }
}
