/*
 * Runs a top-down survival shooter inside a custom view whose game loop is a main-thread Handler
 * reposting itself about every 16 ms. Each tick in run() moves the player along the touch
 * direction, auto-fires at the nearest enemy, advances bullets, resolves hits and level-ups,
 * spawns enemies at the screen edges and steers them at the player, then invalidates so onDraw
 * paints the frame. Touch input only sets the shared dirX/dirY vector, which both the tick and the
 * drawing code read. onGameStart calls resetGame, which clears state and restarts the loop; the
 * loop stops by itself once gameOver is set.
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

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class SurvivorActivity extends BaseGameActivity {

    private SurvivorView survivorView;

    @Override protected String getGameTitle() { return "弹壳特工队"; }

    @Override
    protected void createGameView(LinearLayout container) {
        survivorView = new SurvivorView(this);
        // Height 0 with weight 1 lets the view take whatever vertical space the container's other
        // children leave.
        survivorView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        container.addView(survivorView);
    }

    @Override
    protected void onGameStart() {
        survivorView.resetGame();
        updateScoreText("击杀: 0");
    }

    private class SurvivorView extends View implements Runnable {
        /**
         * px/py is the player centre in pixels, pr its collision radius and speed its step per
         * tick; resetGame replaces these initial values with dp-scaled ones.
         */
        private float px, py, pr = 18, speed = 4;
        private List<Enemy> enemies = new ArrayList<>();
        private List<Bullet> bullets = new ArrayList<>();
        /**
         * wave counts ticks since the last reset rather than waves, and the spawn interval is
         * derived from it; exp counts kills toward the next level and returns to 0 on each
         * level-up.
         */
        private int kills = 0, level = 1, exp = 0, wave = 0;
        private boolean gameOver = false, running = false;
        /**
         * Either zero or a unit vector, set by onTouchEvent.
         */
        private float dirX = 0, dirY = 0; // current move direction
        /**
         * Ticks left before the next shot; it keeps decreasing below zero while there is no enemy
         * to aim at.
         */
        private int fireCooldown = 0;
        private int spawnTimer = 0;
        private Random rand = new Random();
        /**
         * Posting to the main looper keeps run, onDraw and onTouchEvent on the UI thread, so the
         * enemy and bullet lists are never touched from two threads at once.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        private int animFrame = 0;

        private Paint bodyPaint, headPaint, eyePaint, mouthPaint, limbPaint, helmetPaint;
        private Paint bgPaint, gridPaint, enemyPaint, bulletPaint;
        private float density;

        /**
         * resetGame here starts the loop before layout, so run must cope with a zero-sized view.
         */
        public SurvivorView(Context ctx) {
            super(ctx);
            density = ctx.getResources().getDisplayMetrics().density;
            initPaints();
            resetGame();
        }

        private void initPaints() {
            bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bodyPaint.setColor(Color.parseColor("#f5e6ca"));
            headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headPaint.setColor(Color.parseColor("#f5cba7"));
            eyePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mouthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mouthPaint.setColor(Color.parseColor("#e74c3c"));
            mouthPaint.setStrokeWidth(2);
            mouthPaint.setStyle(Paint.Style.STROKE);
            limbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            limbPaint.setColor(Color.parseColor("#5dade2"));
            limbPaint.setStrokeCap(Paint.Cap.ROUND);
            limbPaint.setStyle(Paint.Style.STROKE);
            helmetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            helmetPaint.setColor(Color.parseColor("#2e86c1"));
            enemyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bulletPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            bulletPaint.setColor(Color.parseColor("#f9e154"));
            bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor("#1a1a2e"));
            gridPaint = new Paint();
            gridPaint.setColor(Color.parseColor("#16213e"));
            gridPaint.setStrokeWidth(1);
        }

        public void resetGame() {
            px = dp(100); py = dp(200);
            pr = dp(18);
            enemies.clear(); bullets.clear();
            kills = 0; gameOver = false; running = true;
            level = 1; exp = 0; wave = 0; speed = dp(4);
            dirX = 0; dirY = 0;
            updateScoreText("击杀: 0");
            // Removing any pending tick before posting keeps exactly one loop alive, so repeated
            // resets do not make the game run twice as fast.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 16);
            invalidate();
        }

        @Override
        public void run() {
            // The loop stops once the game is over; resetGame() restarts it
            if (!running || gameOver) return;
            int w = getWidth(), h = getHeight();
            // Before layout the size is 0; the tick retries after 32 ms without advancing any
            // state.
            if (w <= 0 || h <= 0) { handler.postDelayed(this, 32); return; }
            animFrame++;

            // Move
            if (dirX != 0 || dirY != 0) {
                // Dividing by the length makes each step exactly speed long in any direction, e.g.
                // direction (0.6, 0.8) with speed 8 moves (4.8, 6.4).
                float len = (float)Math.sqrt(dirX*dirX + dirY*dirY);
                px += dirX/len*speed;
                py += dirY/len*speed;
                // Clamping keeps the centre at least pr from every edge, so the collision circle
                // stays on screen.
                px = Math.max(pr, Math.min(w-pr, px));
                py = Math.max(pr, Math.min(h-pr, py));
            }

            // Auto-fire at nearest enemy
            fireCooldown--;
            if (fireCooldown <= 0) {
                // The scan compares squared distances, so only the chosen target costs a square
                // root; with no enemies, nearest stays null and nothing fires.
                Enemy nearest = null; float nd = Float.MAX_VALUE;
                for (Enemy e : enemies) {
                    float dx = e.x-px, dy = e.y-py;
                    float d = dx*dx+dy*dy;
                    if (d < nd) { nd = d; nearest = e; }
                }
                if (nearest != null) {
                    float ddx = nearest.x-px, ddy = nearest.y-py;
                    float dd = (float)Math.sqrt(ddx*ddx+ddy*ddy);
                    // The bullet travels 8 pixels per tick straight at the target's position at
                    // firing time.
                    bullets.add(new Bullet(px, py, ddx/dd*8, ddy/dd*8));
                    // The interval shrinks by one tick per level, from 14 at level 1 to the floor
                    // of 5 from level 10 on. It is reset only when a shot fires, so the first
                    // enemy to appear is shot at once.
                    fireCooldown = Math.max(5, 15 - level);
                }
            }

            // Update bullets
            Iterator<Bullet> bi = bullets.iterator();
            while (bi.hasNext()) {
                Bullet b = bi.next();
                b.x += b.vx; b.y += b.vy;
                // Drops bullets that leave the view, including spent ones that the hit check moved
                // to x = -100 on the previous tick.
                if (b.x<0||b.x>w||b.y<0||b.y>h) bi.remove();
            }

            // Bullet-enemy collision
            for (Bullet b : bullets) {
                Iterator<Enemy> ei = enemies.iterator();
                while (ei.hasNext()) {
                    Enemy e = ei.next();
                    float dx = b.x-e.x, dy = b.y-e.y;
                    // Two circles overlap when the squared centre distance is below the squared
                    // sum of radii.
                    if (dx*dx+dy*dy < (b.r+e.r)*(b.r+e.r)) {
                        // The spent bullet is moved off-screen so the bounds check removes it next
                        // tick, and the break below stops it from damaging a second enemy this
                        // tick.
                        e.hp--; b.x = -100;
                        if (e.hp <= 0) { ei.remove(); kills++; exp++;
                            // Level n needs 5n kills: 5 to leave level 1, then 10 more to leave
                            // level 2. Player speed becomes dp(4) plus 0.3 per level.
                            if (exp >= level*5) { level++; exp = 0; speed = dp(4) + level*0.3f; }
                            updateScoreText("击杀: " + kills + " Lv." + level); }
                        break;
                    }
                }
            }

            // Spawn enemies
            wave++;
            spawnTimer++;
            // Integer division lowers the interval by one tick every 10 ticks, from 80 at the
            // start to the floor of 20 at tick 600.
            int spawnInterval = Math.max(20, 80 - wave/10);
            if (spawnTimer >= spawnInterval) {
                spawnTimer = 0;
                // Edges 0 to 3 are top, right, bottom and left; each enemy appears 30 pixels
                // outside that border at a random position along it.
                int edge = rand.nextInt(4);
                float ex, ey;
                if (edge==0) { ex=rand.nextFloat()*w; ey=-30; }
                else if (edge==1) { ex=w+30; ey=rand.nextFloat()*h; }
                else if (edge==2) { ex=rand.nextFloat()*w; ey=h+30; }
                else { ex=-30; ey=rand.nextFloat()*h; }
                Enemy e = new Enemy(ex, ey);
                e.r = dp(12) + rand.nextFloat() * dp(6);
                // Integer division gives 1 hp through level 4, 2 hp from level 5 and 3 hp from
                // level 10.
                e.hp = 1 + level/5;
                enemies.add(e);
            }

            // Move enemies toward player
            for (Enemy e : enemies) {
                float dx = px-e.x, dy = py-e.y;
                float d = (float)Math.sqrt(dx*dx+dy*dy);
                // Enemies close in at 1.5 pixels per tick plus 0.1 per level; the d > 0 check
                // avoids dividing by zero when an enemy sits exactly on the player.
                if (d > 0) { e.x += dx/d*(1.5f+level*0.1f); e.y += dy/d*(1.5f+level*0.1f); }
                // Collision with player
                if (d < pr+e.r) { gameOver = true; updateScoreText("💀 击杀: " + kills); }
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

        /**
         * groundY is the bottom of the egg body: the head is drawn above it and the legs below it,
         * down to groundY plus the leg length, while hits still use the circle at the player
         * centre. scale multiplies every dp size.
         */
        private void drawEggCharacter(Canvas c, float cx, float groundY, float scale) {
            // Egg body
            float bw = dp(18)*scale;
            float bh = dp(24)*scale;
            float bodyTop = groundY - bh;
            c.drawOval(new RectF(cx-bw/2, bodyTop, cx+bw/2, groundY), bodyPaint);
            // Egg crack lines
            Paint cr = new Paint(); cr.setColor(Color.argb(40,180,160,140)); cr.setStrokeWidth(1);
            c.drawLine(cx-bw*0.2f, bodyTop+bh*0.3f, cx+bw*0.15f, bodyTop+bh*0.35f, cr);
            c.drawLine(cx+bw*0.1f, bodyTop+bh*0.5f, cx-bw*0.1f, bodyTop+bh*0.55f, cr);
            // Highlight
            Paint hl = new Paint(Paint.ANTI_ALIAS_FLAG);
            hl.setColor(Color.argb(60,255,255,255));
            c.drawOval(new RectF(cx-bw*0.3f, bodyTop+bh*0.1f, cx+bw*0.1f, bodyTop+bh*0.4f), hl);

            // Military vest (darker stripe)
            Paint vest = new Paint(Paint.ANTI_ALIAS_FLAG);
            vest.setColor(Color.parseColor("#2e86c1"));
            c.drawRoundRect(new RectF(cx-bw*0.6f, bodyTop+bh*0.4f, cx+bw*0.6f, bodyTop+bh*0.7f),
                    dp(3)*scale, dp(3)*scale, vest);
            // Badge on vest
            Paint star = new Paint(Paint.ANTI_ALIAS_FLAG);
            star.setColor(Color.parseColor("#f9e154"));
            c.drawCircle(cx, bodyTop+bh*0.55f, dp(3)*scale, star);

            // Head (above body)
            float headR = dp(9)*scale;
            // Raising the head centre by its radius, less dp(2), makes the head overlap the top of
            // the body slightly.
            float headY = bodyTop - headR + dp(2)*scale;
            c.drawCircle(cx, headY, headR, headPaint);
            // Helmet
            c.drawArc(new RectF(cx-headR, headY-headR, cx+headR, headY+headR*0.6f),
                    -10, 200, false, helmetPaint);
            // Goggles on helmet
            Paint goggle = new Paint(); goggle.setColor(Color.parseColor("#1a5276"));
            goggle.setStrokeWidth(dp(2)*scale);
            c.drawLine(cx-headR*0.7f, headY-dp(1)*scale, cx+headR*0.7f, headY-dp(1)*scale, goggle);
            // Eyes
            float eyeY = headY - dpF(0.5f)*scale;
            float eyeSp = dpF(3.5f)*scale;
            float eyeS = dpF(2.5f)*scale;
            eyePaint.setColor(Color.WHITE);
            c.drawCircle(cx-eyeSp, eyeY, eyeS, eyePaint);
            c.drawCircle(cx+eyeSp, eyeY, eyeS, eyePaint);
            // Pupils — shift toward movement direction
            float pOffX = dirX * dp(2) * scale;
            float pOffY = dirY * dp(2) * scale;
            eyePaint.setColor(Color.parseColor("#2c3e50"));
            float ps = dpF(1.5f)*scale;
            c.drawCircle(cx-eyeSp+pOffX, eyeY+pOffY, ps, eyePaint);
            c.drawCircle(cx+eyeSp+pOffX, eyeY+pOffY, ps, eyePaint);
            // Eye glint
            Paint gl = new Paint(Paint.ANTI_ALIAS_FLAG); gl.setColor(Color.argb(200,255,255,255));
            c.drawCircle(cx-eyeSp+pOffX-dp(1)*scale, eyeY+pOffY-dp(1)*scale, ps*0.35f, gl);
            c.drawCircle(cx+eyeSp+pOffX-dp(1)*scale, eyeY+pOffY-dp(1)*scale, ps*0.35f, gl);
            // Mouth
            c.drawLine(cx-dp(3)*scale, eyeY+dp(4)*scale, cx+dp(3)*scale, eyeY+dp(4)*scale, mouthPaint);

            // Arms
            float armY = bodyTop + bh*0.2f;
            float armLen = dp(10)*scale;
            limbPaint.setStrokeWidth(dp(3)*scale);
            limbPaint.setColor(Color.parseColor("#5dade2"));
            // Left arm swings only while moving
            float armSwing = (dirY==0 && dirX==0) ? dp(1)*scale
                    : dp(3)*scale*(float)Math.sin(animFrame*0.15);
            // sin(animFrame * 0.15) completes one swing about every 42 ticks; when idle the arm
            // rests dp(1) out.
            float lax = cx-bw/2-dp(7)*scale - armSwing;
            float lay = armY + armLen;
            c.drawLine(cx-bw/2, armY, lax, lay, limbPaint);
            // Right arm (with fire hand extended toward direction)
            float rax = cx+bw/2+dp(5)*scale + dirX*dp(4)*scale;
            float ray = armY + armLen - dp(2)*scale + dirY*dp(3)*scale;
            c.drawLine(cx+bw/2, armY, rax, ray, limbPaint);
            // Fire highlight when shooting
            // Shown for the first four ticks after a shot, whatever the level's shot interval.
            if (fireCooldown > Math.max(5, 15 - level) - 4) {
                Paint flash = new Paint(Paint.ANTI_ALIAS_FLAG);
                flash.setColor(Color.parseColor("#f9e154"));
                c.drawCircle(rax+dp(4)*scale, ray-dp(2)*scale, dp(3)*scale, flash);
                flash.setColor(Color.argb(100,255,200,50));
                c.drawCircle(rax+dp(4)*scale, ray-dp(2)*scale, dp(5)*scale, flash);
            }

            // Legs
            float legLen = dp(9)*scale;
            float legY = groundY + legLen;
            limbPaint.setColor(Color.parseColor("#2e86c1"));
            limbPaint.setStrokeWidth(dpF(3.5f)*scale);
            // Standing still draws both legs straight; moving swings them in opposite phase at
            // sin(animFrame * 0.2), about a 31-tick cycle.
            if (dirX==0 && dirY==0) {
                c.drawLine(cx-dp(4)*scale, groundY, cx-dp(4)*scale, legY, limbPaint);
                c.drawLine(cx+dp(4)*scale, groundY, cx+dp(4)*scale, legY, limbPaint);
            } else {
                float legSwing = dp(3)*scale*(float)Math.sin(animFrame*0.2);
                c.drawLine(cx-dp(4)*scale, groundY, cx-dp(5)*scale+legSwing, legY, limbPaint);
                c.drawLine(cx+dp(4)*scale, groundY, cx+dp(5)*scale-legSwing, legY, limbPaint);
            }
            // Boots
            Paint boot = new Paint(Paint.ANTI_ALIAS_FLAG);
            boot.setColor(Color.parseColor("#34495e"));
            c.drawCircle(cx-dp(4)*scale, legY, dpF(3.5f)*scale, boot);
            c.drawCircle(cx+dp(4)*scale, legY, dpF(3.5f)*scale, boot);
        }

        /**
         * An enemy with more than 1 hp gets a lighter body, antennae and a health bar; a one-hit
         * enemy shows none of these.
         */
        private void drawEnemy(Canvas c, Enemy e) {
            // Alien/monster
            enemyPaint.setColor(Color.parseColor(e.hp > 1 ? "#8e44ad" : "#6c3483"));
            c.drawCircle(e.x, e.y, e.r, enemyPaint);
            // Eyes
            eyePaint.setColor(Color.WHITE);
            float es = e.r*0.25f;
            c.drawCircle(e.x-e.r*0.35f, e.y-e.r*0.15f, es, eyePaint);
            c.drawCircle(e.x+e.r*0.35f, e.y-e.r*0.15f, es, eyePaint);
            eyePaint.setColor(Color.parseColor("#e74c3c"));
            c.drawCircle(e.x-e.r*0.35f, e.y-e.r*0.15f, es*0.5f, eyePaint);
            c.drawCircle(e.x+e.r*0.35f, e.y-e.r*0.15f, es*0.5f, eyePaint);
            // Antennae
            if (e.hp > 1) {
                Paint ant = new Paint(Paint.ANTI_ALIAS_FLAG);
                ant.setColor(Color.parseColor("#5b2c6f"));
                Path ap = new Path();
                ap.moveTo(e.x-e.r*0.5f, e.y-e.r*0.3f);
                ap.quadTo(e.x-e.r*1.5f, e.y-e.r*1.0f, e.x-e.r*1.0f, e.y+e.r*0.3f);
                c.drawPath(ap, ant);
                Path ap2 = new Path();
                ap2.moveTo(e.x+e.r*0.5f, e.y-e.r*0.3f);
                ap2.quadTo(e.x+e.r*1.5f, e.y-e.r*1.0f, e.x+e.r*1.0f, e.y+e.r*0.3f);
                c.drawPath(ap2, ant);
            }
            // HP bar if multi-hit
            if (e.hp > 1) {
                Paint hpBg = new Paint(); hpBg.setColor(Color.argb(100,0,0,0));
                c.drawRect(e.x-e.r, e.y-e.r-dp(5), e.x+e.r, e.y-e.r-dp(5)+dp(3), hpBg);
                Paint hp = new Paint(); hp.setColor(Color.parseColor("#e74c3c"));
                // The red fill is hp/3 of the enemy's diameter, e.g. two thirds for 2 hp; the bar
                // sits dp(5) above the top edge and is dp(3) tall.
                c.drawRect(e.x-e.r, e.y-e.r-dp(5), e.x-e.r+e.r*2*(e.hp/3.0f), e.y-e.r-dp(5)+dp(3), hp);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            canvas.drawRect(0,0,w,h,bgPaint);
            // Grid lines every dp(30) in both directions give a fixed backdrop against which
            // movement is visible.
            for (int x=0;x<w;x+=dp(30)) canvas.drawLine(x,0,x,h,gridPaint);
            for (int y=0;y<h;y+=dp(30)) canvas.drawLine(0,y,w,y,gridPaint);

            // Paint order sets layering: enemies, then bullets, then the player, the HUD and the
            // game-over overlay on top.
            for (Enemy e : enemies) drawEnemy(canvas, e);
            for (Bullet b : bullets) {
                canvas.drawCircle(b.x,b.y,b.r,bulletPaint);
                Paint trail = new Paint(Paint.ANTI_ALIAS_FLAG);
                trail.setColor(Color.argb(80,249,225,84));
                // The faint trail circle sits half a velocity step behind the bullet, 4 pixels
                // back at the firing speed of 8.
                canvas.drawCircle(b.x-b.vx*0.5f,b.y-b.vy*0.5f,b.r*0.7f,trail);
            }

            drawEggCharacter(canvas, px, py, 1.0f);

            // HUD
            Paint hud = new Paint(Paint.ANTI_ALIAS_FLAG);
            hud.setColor(Color.parseColor("#a0a0c0"));
            hud.setTextSize(dp(12)); hud.setTextAlign(Paint.Align.RIGHT);
            // Right alignment makes the text end dp(12) from the right edge whatever its length.
            canvas.drawText("Lv."+level+"  击杀:"+kills,w-dp(12),dp(24),hud);

            if (gameOver) {
                Paint go = new Paint(Paint.ANTI_ALIAS_FLAG);
                go.setColor(Color.parseColor("#e94560"));
                // These text sizes are raw pixels, unlike the dp-scaled HUD text.
                go.setTextSize(48); go.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("💀",w/2f,h/2f-dp(10),go);
                go.setColor(Color.WHITE); go.setTextSize(28);
                canvas.drawText("击杀: "+kills,w/2f,h/2f+dp(30),go);
                go.setTextSize(14); go.setColor(Color.parseColor("#a0a0c0"));
                canvas.drawText("按重置重来",w/2f,h/2f+dp(60),go);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // After game over, touches are consumed but ignored, so the direction stays as it was.
            if (gameOver) return true;
            if (event.getAction()==MotionEvent.ACTION_MOVE || event.getAction()==MotionEvent.ACTION_DOWN) {
                // Direction is measured from the view centre, not from the player, so the whole
                // view acts as a joystick centred on the screen. Touches within dp(10) of the
                // centre stop the player.
                float cx = getWidth()/2f, cy = getHeight()/2f;
                float dx = event.getX()-cx, dy = event.getY()-cy;
                float d = (float)Math.sqrt(dx*dx+dy*dy);
                if (d>dp(10)) { dirX=dx/d; dirY=dy/d; } else { dirX=0; dirY=0; }
                return true;
            } else if (event.getAction()==MotionEvent.ACTION_UP) {
                dirX=0; dirY=0; return true;
            }
            // Any other action goes to the default handling and leaves the current direction
            // unchanged.
            return super.onTouchEvent(event);
        }

        /**
         * The default radius and hp are overwritten when an enemy is spawned.
         */
        private class Enemy { float x,y,r=16; int hp=1; Enemy(float x,float y){this.x=x;this.y=y;} }
        /**
         * vx/vy are pixels per tick; the radius of 6 is in raw pixels.
         */
        private class Bullet { float x,y,vx,vy,r=6; Bullet(float x,float y,float vx,float vy){this.x=x;this.y=y;this.vx=vx;this.vy=vy;} }
    }
}
