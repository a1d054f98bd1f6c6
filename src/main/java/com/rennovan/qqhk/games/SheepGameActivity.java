/*
 * Runs a tile-matching game inside the base game screen. A status label sits above a custom view
 * that deals thirty stacked tiles, draws them and handles taps. The activity builds both views,
 * and each game start redeals the board through resetGame and resets the label and score text. The
 * view holds all game state itself: the tile list, the one selected tile, the pair count, a win
 * flag and the sheep's current face. Two taps on uncovered tiles with the same icon remove both;
 * removing the last tile sets the win flag, after which taps are ignored and drawing switches to a
 * win screen.
 */
package com.rennovan.qqhk.games;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * 羊了个羊 — タイルマッチゲーム
 * 重ねタイルをタップして同じアイコンペアを除去、全消しで勝利
 * 羊キャラクター（顔＋表情）
 * 体力不要
 */
public class SheepGameActivity extends BaseGameActivity {

    private SheepView sheepView;
    /**
     * The inner view writes its match and mismatch messages into this label from onTouchEvent.
     */
    private TextView tvStatus;

    @Override
    protected void createGameView(LinearLayout gameArea) {
        tvStatus = new TextView(this);
        tvStatus.setText("点击两个相同图标消除");
        tvStatus.setTextColor(Color.parseColor("#a0a0c0"));
        tvStatus.setTextSize(13);
        tvStatus.setGravity(Gravity.CENTER);
        tvStatus.setPadding(0, dp(4), 0, dp(4));
        gameArea.addView(tvStatus);

        sheepView = new SheepView(this);
        // A height of 0 with weight 1 lets the game view take all the height left below the status
        // label.
        LinearLayout.LayoutParams viewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1);
        sheepView.setLayoutParams(viewParams);
        gameArea.addView(sheepView);
    }

    @Override
    protected void onGameStart() {
        // The view's constructor has already dealt one board, so this call deals a fresh random
        // layout on each start.
        sheepView.resetGame();
        tvStatus.setText("点击两个相同图标消除");
        updateScoreText("消除: 0 对");
    }

    @Override
    protected String getGameTitle() { return "羊了个羊"; }

    @Override
    protected boolean consumesStamina() { return false; }

    // ========== 内部View ==========

    private class SheepView extends View {

        // タイル（重ね除去可能）
        private List<Tile> tiles = new ArrayList<>();
        /**
         * Holds the first tile of a pending pair, or null. Only an uncovered, unremoved tile is
         * ever stored here, and it stays uncovered because tiles are only ever removed.
         */
        private Tile selected = null;
        private int pairsRemoved = 0;
        /**
         * Once true, taps are ignored and onDraw shows only the win screen until resetGame clears
         * the flag.
         */
        private boolean won = false;
        private Random rand = new Random();
        /**
         * Counts draws, and the win screen uses it as the sparkle rotation angle.
         */
        private int animFrame = 0;

        // 可愛い絵文字アイコン
        private static final String[] ICONS = {
                "🍎", "🍊", "🍋", "🍇", "🍒", "🍓", "🍉", "🍑",
                "🍌", "🍍", "🥝", "🥑", "🍐"
        };

        // 羊キャラクター
        private String sheepEmotion = "😊"; // 羊の表情
        /**
         * Counts draws since a touch last changed the face, and onDraw returns the face to 😊 once
         * the count passes 60.
         */
        private int emotionTimer = 0;

        /**
         * One board tile. Its x, y, w and h are pixels set by resetGame, so the 50 defaults are
         * replaced before any tile is drawn or hit-tested.
         */
        private class Tile {
            int iconIdx;
            float x, y, w = 50, h = 50;
            boolean removed = false;
            int layer; // 重ね順

            Tile(int icon, int layer) { this.iconIdx = icon; this.layer = layer; }

            /**
             * Edges count as inside, so a tap on a shared border hits both tiles, and the tap loop
             * then keeps the later one.
             */
            boolean contains(float px, float py) {
                return px >= x && px <= x + w && py >= y && py <= y + h;
            }
        }

        public SheepView(Context ctx) { super(ctx); resetGame(); }

        /**
         * Deals a new board by assigning fifteen icon pairs to thirty fixed places. The places are
         * laid out as six rows of five with a little random jitter.
         */
        public void resetGame() {
            tiles.clear();
            selected = null;
            pairsRemoved = 0;
            won = false;
            sheepEmotion = "😊";
            emotionTimer = 0;
            updateScoreText("消除: 0 对");

            // Tile pitch in pixels; the same value sets column spacing, row spacing and tile size.
            float tw = dp(54), th = dp(54);
            List<Integer> icons = new ArrayList<>();
            // 2枚ずつのペアを15組生成
            for (int i = 0; i < 15; i++) {
                // Each icon is drawn independently, so two pairs may share an icon; any two tiles
                // with that icon then match each other.
                int ic = rand.nextInt(ICONS.length);
                icons.add(ic); icons.add(ic);
            }

            // 重なりレイヤーを指定
            int[] layers = {0,0,0,1,1,2,2,2,1,1,  0,0,0,1,1,2,2,2,1,1,  0,0,0,1,1,2,2,2,1,1};
            // Pairs fill the places two at a time, top layer first and upper rows first within a
            // layer. A tile is covered only from a higher layer, which earlier pairs fill, so
            // clearing the pairs in that order always empties the board. The two pairs that span
            // two layers join row 5 to row 0, which never overlap.
            List<Integer> places = new ArrayList<>();
            for (int i = 0; i < icons.size(); i++) places.add(i);
            // Shuffling first randomises which place gets which pair. The sort is stable, so
            // places with the same layer and row keep this shuffled order.
            Collections.shuffle(places, rand);
            // The sort key is layer, highest first, then row (index / 5), lowest first. For
            // example, the nine layer-2 places in rows 1, 3 and 5 come first, then the twelve
            // layer-1 places from row 0 downward, then the nine layer-0 places.
            Collections.sort(places, (a, b) -> layers[a] != layers[b] ? layers[b] - layers[a] : a / 5 - b / 5);
            int[] dealt = new int[icons.size()];
            // Pair k, held in icons 2k and 2k+1, lands on sorted places 2k and 2k+1. dealt is
            // indexed by place, the same index as row * 5 + col in the loop below.
            for (int i = 0; i < dealt.length; i++) dealt[places.get(i)] = icons.get(i);

            int idx = 0;
            for (int row = 0; row < 6; row++) {
                // The check idx < icons.size() stops at thirty tiles, which is exactly six rows of
                // five.
                for (int col = 0; col < 5 && idx < icons.size(); col++, idx++) {
                    Tile t = new Tile(dealt[idx], layers[idx]);
                    // Centres five columns in a fixed 340 dp width, not the view's measured width.
                    // With tw = 54 dp, column 0 starts at 35 dp, each further column is 54 dp on,
                    // odd rows shift 27 dp right, and up to 8 px of jitter is added.
                    t.x = (dp(340) - 5 * tw) / 2 + col * tw + (row % 2 == 0 ? 0 : tw / 2)
                            + rand.nextFloat() * 8;
                    // Rows step by 0.65 of a tile height, so each row overlaps the row above. This
                    // overlap and the half-tile shift let higher layers cover lower ones.
                    t.y = dp(10) + row * th * 0.65f + rand.nextFloat() * 8;
                    // The drawn and hit box is 6 px narrower and shorter than the pitch.
                    t.w = tw - 6; t.h = th - 6;
                    tiles.add(t);
                }
            }
            invalidate();
        }

        /** 上にタイルがあるか判定 */
        private boolean isCovered(Tile t) {
            // A tile is covered when any unremoved tile of a strictly higher layer overlaps it
            // with positive area; touching edges do not count. The check runs again on every draw
            // and tap, so removing a pair uncovers the tiles under it at once.
            for (Tile o : tiles) {
                if (o == t || o.removed) continue;
                if (o.layer > t.layer && o.x < t.x + t.w && o.x + o.w > t.x
                        && o.y < t.y + t.h && o.y + o.h > t.y) {
                    return true;
                }
            }
            return false;
        }

        // ===== 羊キャラクター描画 =====
        private void drawSheep(Canvas canvas, float cx, float cy, float scale) {
            // 体（楕円・丸み）
            Paint bodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Draws the sheep with the bottom of its body at cy: the body sits just above cy, the
            // head sits above the body and the legs hang below cy. Every size is multiplied by
            // scale, and the mouth and party icon follow sheepEmotion.
            bodyPaint.setColor(Color.parseColor("#f5f5f0"));
            float bw = dp(28) * scale, bh = dp(22) * scale;
            canvas.drawOval(new RectF(cx - bw/2, cy - bh, cx + bw/2, cy), bodyPaint);

            // 体のもふもふパターン
            Paint woolPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            woolPaint.setColor(Color.argb(30, 200, 200, 200));
            for (int i = 0; i < 4; i++) {
                float wx = cx - bw*0.3f + i * bw*0.2f;
                float wy = cy - bh*0.3f + (i%2)*bh*0.2f;
                canvas.drawCircle(wx, wy, dp(4)*scale, woolPaint);
            }

            // 頭（丸い）
            Paint headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            headPaint.setColor(Color.parseColor("#ffffff"));
            float headR = dp(12) * scale;
            float headY = cy - bh - headR * 0.4f;
            canvas.drawCircle(cx, headY, headR, headPaint);

            // 耳
            Paint earPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            earPaint.setColor(Color.parseColor("#f0ebe0"));
            canvas.drawOval(new RectF(cx - headR - dp(4)*scale, headY - dp(2)*scale,
                    cx - headR*0.6f, headY + dp(6)*scale), earPaint);
            canvas.drawOval(new RectF(cx + headR*0.6f, headY - dp(2)*scale,
                    cx + headR + dp(4)*scale, headY + dp(6)*scale), earPaint);

            // 目（白→黒瞳→ハイライト）
            Paint eyeWhite = new Paint(Paint.ANTI_ALIAS_FLAG);
            eyeWhite.setColor(Color.WHITE);
            float eyeR = dpF(3.5f) * scale;
            float eyeY = headY - dp(1)*scale;
            canvas.drawCircle(cx - dp(4)*scale, eyeY, eyeR, eyeWhite);
            canvas.drawCircle(cx + dp(4)*scale, eyeY, eyeR, eyeWhite);

            // 瞳
            Paint pupilPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            pupilPaint.setColor(Color.parseColor("#2c3e50"));
            float pupilR = dp(2)*scale;
            canvas.drawCircle(cx - dp(4)*scale, eyeY, pupilR, pupilPaint);
            canvas.drawCircle(cx + dp(4)*scale, eyeY, pupilR, pupilPaint);

            // 瞳ハイライト
            Paint shinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shinePaint.setColor(Color.argb(200, 255, 255, 255));
            canvas.drawCircle(cx - dpF(3.5f)*scale, eyeY - dp(1)*scale, pupilR*0.4f, shinePaint);
            canvas.drawCircle(cx + dpF(4.5f)*scale, eyeY - dp(1)*scale, pupilR*0.4f, shinePaint);

            // 鼻（ピンクの楕円）
            Paint nosePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            nosePaint.setColor(Color.parseColor("#f8bbd0"));
            canvas.drawOval(new RectF(cx - dp(2)*scale, headY + dpF(1.5f)*scale,
                    cx + dp(2)*scale, headY + dp(4)*scale), nosePaint);

            // 口（表情に応じて変化）
            Paint mouthPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mouthPaint.setColor(Color.parseColor("#e74c3c"));
            mouthPaint.setStrokeWidth(1.5f);
            mouthPaint.setStyle(Paint.Style.STROKE);
            // 🎉 shares the smile, 😆 gets an open round mouth and 😣 a small frown; any other face
            // draws no mouth.
            if (sheepEmotion.equals("😊") || sheepEmotion.equals("🎉")) {
                // にっこり
                canvas.drawArc(new RectF(cx - dp(3)*scale, headY + dp(2)*scale,
                        cx + dp(3)*scale, headY + dp(5)*scale), 0, 180, false, mouthPaint);
            } else if (sheepEmotion.equals("😣")) {
                // しょんぼり
                canvas.drawArc(new RectF(cx - dp(3)*scale, headY + dp(2)*scale,
                        cx + dp(3)*scale, headY + dp(3)*scale), 180, 180, false, mouthPaint);
            } else if (sheepEmotion.equals("😆")) {
                // 喜び
                canvas.drawCircle(cx, headY + dp(3)*scale, dpF(2.5f)*scale, mouthPaint);
            } else if (sheepEmotion.equals("😢")) {
                // 悲しみ
                canvas.drawArc(new RectF(cx - dp(3)*scale, headY + dp(3)*scale,
                        cx + dp(3)*scale, headY + dp(5)*scale), 180, 180, false, mouthPaint);
            }
            mouthPaint.setStyle(Paint.Style.FILL);

            // ほっぺ（赤み）
            Paint cheekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cheekPaint.setColor(Color.argb(50, 255, 150, 150));
            canvas.drawCircle(cx - dpF(5.5f)*scale, headY + dp(2)*scale, dp(3)*scale, cheekPaint);
            canvas.drawCircle(cx + dpF(5.5f)*scale, headY + dp(2)*scale, dp(3)*scale, cheekPaint);

            // 足（2本）
            Paint legPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            legPaint.setColor(Color.parseColor("#e0d5c1"));
            legPaint.setStrokeWidth(dpF(3.5f) * scale);
            legPaint.setStrokeCap(Paint.Cap.ROUND);
            legPaint.setStyle(Paint.Style.STROKE);
            float legLen = dp(7) * scale;
            canvas.drawLine(cx - dp(6)*scale, cy, cx - dp(6)*scale, cy + legLen, legPaint); // 左
            canvas.drawLine(cx + dp(6)*scale, cy, cx + dp(6)*scale, cy + legLen, legPaint); // 右
            legPaint.setStyle(Paint.Style.FILL);

            // 尻尾（丸い小さな毛玉）
            Paint tailPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            tailPaint.setColor(Color.parseColor("#f5f5f0"));
            canvas.drawCircle(cx + bw/2 + dp(2)*scale, cy - bh*0.5f, dp(4)*scale, tailPaint);

            // 全消し時の演出
            if (sheepEmotion.equals("🎉")) {
                // The party icon appears only with the win face, above and to the right of the
                // head.
                Paint hatPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                hatPaint.setTextSize(dp(20) * scale);
                hatPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("🎉", cx + dp(16)*scale, headY - headR - dp(6)*scale, hatPaint);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth(), h = getHeight();
            animFrame++;

            // 背景
            Paint bgPaint = new Paint();
            bgPaint.setColor(Color.parseColor("#1a1a2e"));
            canvas.drawRect(0, 0, w, h, bgPaint);

            // 芝生っぽい装飾
            Paint grassPaint = new Paint();
            grassPaint.setColor(Color.argb(30, 76, 175, 80));
            canvas.drawLine(dp(10), dp(4), dp(100), dp(4), grassPaint);
            canvas.drawLine(dp(120), dp(4), dp(220), dp(4), grassPaint);

            // The win screen replaces the board, the sheep's usual spot and the status line, and
            // the early return skips the tile drawing entirely.
            if (won) {
                // 勝利演出
                Paint winPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                winPaint.setColor(Color.parseColor("#FFD700"));
                winPaint.setTextSize(dp(36));
                winPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("🎉 全部消除！", w / 2f, h * 0.35f, winPaint);

                // Setting the face here makes the sheep show its party face on every win frame.
                sheepEmotion = "🎉";
                drawSheep(canvas, w / 2f, h * 0.7f, 1.2f);

                // キラキラ
                Paint sparklePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                for (int i = 0; i < 6; i++) {
                    // Places six sparkles 60 degrees apart on an ellipse with a 60 dp horizontal
                    // and 30 dp vertical radius, turning by 0.03 rad per draw.
                    double a = Math.PI * i / 3 + animFrame * 0.03;
                    float sx = w/2f + (float)Math.cos(a) * dp(60);
                    float sy = h*0.35f + (float)Math.sin(a) * dp(30);
                    sparklePaint.setColor(i % 2 == 0 ? Color.parseColor("#FFD700") : Color.parseColor("#e94560"));
                    canvas.drawCircle(sx, sy, dp(3), sparklePaint);
                }
                return;
            }

            // タイル描画（layer順で下から）
            List<Tile> sorted = new ArrayList<>();
            for (Tile t : tiles) if (!t.removed) sorted.add(t);
            // Sorting lowest layer first makes higher layers paint over lower ones. The sort is
            // stable, so within a layer the later tile in the list paints on top, which is the
            // same tile the tap loop keeps when a tap hits both.
            Collections.sort(sorted, (a, b) -> Integer.compare(a.layer, b.layer));

            for (Tile t : sorted) {
                // A covered tile shows a back with "?" and hides its icon, so only tiles that can
                // be tapped reveal their icon.
                boolean covered = isCovered(t);

                Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                if (covered) {
                    // 裏向き
                    tilePaint.setColor(Color.parseColor("#0f3460"));
                    canvas.drawRoundRect(new RectF(t.x, t.y, t.x + t.w, t.y + t.h), 6, 6, tilePaint);
                    // 裏面模様
                    Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    dotPaint.setTextSize(t.w * 0.4f);
                    dotPaint.setTextAlign(Paint.Align.CENTER);
                    dotPaint.setColor(Color.parseColor("#2d3561"));
                    canvas.drawText("?", t.x + t.w / 2, t.y + t.h * 0.6f, dotPaint);
                } else {
                    // 表向き
                    tilePaint.setColor(selected == t ? Color.parseColor("#e94560") : Color.parseColor("#16213e"));
                    canvas.drawRoundRect(new RectF(t.x, t.y, t.x + t.w, t.y + t.h), 6, 6, tilePaint);

                    // アイコン
                    Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    iconPaint.setTextSize(t.w * 0.5f);
                    iconPaint.setTextAlign(Paint.Align.CENTER);
                    iconPaint.setColor(Color.WHITE);
                    canvas.drawText(ICONS[t.iconIdx], t.x + t.w / 2, t.y + t.h * 0.6f, iconPaint);
                }
            }

            // 羊キャラクター
            drawSheep(canvas, w / 2f, h - dp(28), 1.0f);

            // ステータス
            Paint statusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            statusPaint.setTextSize(dp(11));
            statusPaint.setTextAlign(Paint.Align.CENTER);
            statusPaint.setColor(Color.parseColor("#a0a0c0"));
            canvas.drawText("🐑 已消除 " + pairsRemoved + " 对  " + sheepEmotion, w / 2f, h - dp(4), statusPaint);

            // 表情タイマー
            emotionTimer++;
            if (emotionTimer > 60 && !sheepEmotion.equals("😊")) {
                sheepEmotion = "😊";
                emotionTimer = 0;
            }
            // The timer counts frames, so the view redraws each frame until the face is 😊 again.
            if (!sheepEmotion.equals("😊")) postInvalidateOnAnimation();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // After a win, every tap is claimed and ignored until resetGame.
            if (won) return true;
            // Only the press acts. Returning true for it still keeps the rest of the gesture
            // coming to this view, where those events are dropped.
            if (e.getAction() != MotionEvent.ACTION_DOWN) return true;

            float tx = e.getX(), ty = e.getY();

            // 覆われていないタイルのうち、リスト上で最後に当たったものを採用
            Tile clicked = null;
            for (Tile t : tiles) {
                // Covered tiles are skipped, so a tap on the visible part of a covered tile does
                // nothing unless an uncovered tile also lies under the finger.
                if (t.removed || isCovered(t)) continue;
                if (t.contains(tx, ty)) { clicked = t; }
            }

            if (clicked == null) return true;

            // Three outcomes follow: a first tap selects, a second tap on the same tile deselects,
            // and a second tap on another tile either clears a pair or reports a mismatch.
            if (selected == null) {
                selected = clicked;
                invalidate();
            } else if (selected == clicked) {
                selected = null;
                invalidate();
            } else if (selected.iconIdx == clicked.iconIdx) {
                // A match needs only equal icon indexes, not the pair from the deal, so any two
                // uncovered tiles with one icon clear together.
                selected.removed = true;
                clicked.removed = true;
                pairsRemoved++;
                updateScoreText("消除: " + pairsRemoved + " 对");
                tvStatus.setText("配对成功！");
                sheepEmotion = "😆";
                emotionTimer = 0;

                // The win check counts every tile that is not removed, whether covered or not.
                int remain = 0;
                for (Tile t : tiles) if (!t.removed) remain++;
                if (remain == 0) {
                    // This is the only place that sets won to true.
                    won = true;
                    tvStatus.setText("🎉 全部消除！");
                    sheepEmotion = "🎉";
                }
                selected = null;
                invalidate();
            } else {
                // A mismatch drops the selection entirely rather than keeping the second tile, so
                // the next tap starts a new pair.
                selected = null;
                tvStatus.setText("不匹配，再试试");
                sheepEmotion = "😣";
                emotionTimer = 0;
                invalidate();
            }
            return true;
        }
    }
}
