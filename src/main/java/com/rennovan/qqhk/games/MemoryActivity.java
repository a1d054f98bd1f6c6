/*
 * Runs a 4×4 memory card game in a 320dp square view that onGameStart resets. The view deals eight
 * values twice into a shuffled grid, and when drawn each value picks a face from the shuffled
 * emoji array. A touch maps to a cell and calls flipCard. That records the first card, and on the
 * second card it blocks input for 600 ms until a check posted on the main-thread handler keeps or
 * hides the pair. The touch, delayed-check and draw paths all share the board, flipped and matched
 * grids, the first-card coordinates and the processing flag.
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

import java.util.List;

public class MemoryActivity extends BaseGameActivity {
    private MemoryView memoryView;

    @Override
    protected void createGameView(LinearLayout layout) {
        memoryView = new MemoryView(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(320), dp(320));
        lp.gravity = android.view.Gravity.CENTER;
        lp.setMargins(dp(16), dp(8), dp(16), dp(8));
        memoryView.setLayoutParams(lp);
        layout.addView(memoryView);
    }

    @Override protected void onGameStart() { memoryView.resetGame(); }
    @Override protected String getGameTitle() { return "记忆翻牌"; }

    private class MemoryView extends View implements Runnable {
        private static final int ROWS=4, COLS=4;
        private String[] EMOJIS = {"🐶","🐱","🐼","🐨","🦊","🐰","🐸","🐷","🦁","🐯","🐮","🐵","🐔","🐧","🐴","🦄"};
        /**
         * Each cell holds a value from 0 to 7, and every value appears in exactly two cells.
         */
        private int[][] board = new int[ROWS][COLS];
        private boolean[][] flipped = new boolean[ROWS][COLS];
        private boolean[][] matched = new boolean[ROWS][COLS];
        /**
         * True from the second flip of a pair until the delayed check runs, so taps in that window
         * do nothing.
         */
        private boolean processing = false;
        private boolean finished = false;
        /**
         * firstR of -1 means no unpaired card is face up; firstC is only read while firstR is set.
         */
        private int firstR=-1, firstC=-1;
        /**
         * moves counts every card turned over, so each attempted pair adds two.
         */
        private int pairs=0, moves=0;
        private Handler handler = new Handler(Looper.getMainLooper());
        private Paint cardPaint, backPaint, matchPaint, textPaint;
        private float cellSize;

        public MemoryView(Context ctx) {
            super(ctx);
            cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            cardPaint.setColor(Color.parseColor("#0f3460"));
            backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            backPaint.setColor(Color.parseColor("#16213e"));
            matchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            matchPaint.setColor(Color.parseColor("#3300b894"));
            textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setTextAlign(Paint.Align.CENTER);
            resetGame();
        }

        public void resetGame() {
            board = new int[ROWS][COLS]; flipped = new boolean[ROWS][COLS]; matched = new boolean[ROWS][COLS];
            processing = false; finished = false; firstR=-1; pairs=0; moves=0;
            // Drops a pending pair check, which would otherwise act on the new board.
            handler.removeCallbacksAndMessages(null);
            // A view of EMOJIS, so the shuffle reorders the faces that onDraw picks from.
            List<String> emojis = java.util.Arrays.asList(EMOJIS);
            java.util.Collections.shuffle(emojis);
            List<Integer> cards = new java.util.ArrayList<Integer>();
            // Eight values taken twice give exactly 16 cards, which the row-major loop below uses
            // up to fill all ROWS×COLS cells.
            for(int i=0;i<8;i++){cards.add(i);cards.add(i);}
            java.util.Collections.shuffle(cards);
            int idx=0;
            for(int r=0;r<ROWS;r++) for(int c=0;c<COLS;c++) board[r][c]=cards.get(idx++);
            updateScoreText("翻牌: "+moves+" 配对: "+pairs+"/8");
            invalidate();
        }

        @Override public void run() {}

        private void flipCard(int r,int c) {
            // Tapping the face-up first card again is ignored here, so a card can never be paired
            // with itself.
            if(processing||matched[r][c]||flipped[r][c]) return;
            moves++;
            flipped[r][c]=true;
            if(firstR==-1) {
                firstR=r;firstC=c;
                updateScoreText("翻牌: "+moves+" 配对: "+pairs+"/8");
                invalidate(); return;
            }
            // Both cards stay face up and input is blocked while the check waits. For example,
            // (0,0) and (2,1) both holding 3 become matched and pairs goes to 1; otherwise both
            // flip back.
            processing=true; invalidate();
            final int fr=firstR, fc=firstC;
            handler.postDelayed(() -> {
                if(board[fr][fc]==board[r][c]) {
                    matched[fr][fc]=true;matched[r][c]=true;pairs++;
                    updateScoreText("翻牌: "+moves+" 配对: "+pairs+"/8");
                    if(pairs==8){finished=true;updateScoreText("🎉 全部配对！"+moves+"步");}
                } else { flipped[fr][fc]=false;flipped[r][c]=false; updateScoreText("翻牌: "+moves+" 配对: "+pairs+"/8"); }
                // Runs after either outcome, so the next flip starts a new pair.
                firstR=-1;processing=false;invalidate();
            }, 600);
        }

        @Override protected void onSizeChanged(int w,int h,int oldW,int oldH) { super.onSizeChanged(w,h,oldW,oldH); cellSize=(float)Math.min(w,h)/Math.max(COLS,ROWS); }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // cellSize is worked out again from the current size, and the grid is centred. At
            // 960×960 px each cell is 240 px and both offsets are 0.
            int w=getWidth(),h=getHeight();cellSize=(float)Math.min(w,h)/Math.max(COLS,ROWS);
            float ox=(w-cellSize*COLS)/2,oy=(h-cellSize*ROWS)/2;
            for(int r=0;r<ROWS;r++) for(int c=0;c<COLS;c++) {
                // Each card is inset 3 px on every side, so neighbouring cards keep a 6 px gap.
                float x=ox+c*cellSize+3,y=oy+r*cellSize+3,s=cellSize-6;
                // A matched card shows a check mark instead of its face.
                if(matched[r][c]) {
                    canvas.drawRoundRect(new RectF(x,y,x+s,y+s),6,6,matchPaint);
                    textPaint.setTextSize(cellSize*0.45f);textPaint.setColor(Color.parseColor("#00b894"));
                    canvas.drawText("✓",x+s/2,y+s/2+cellSize*0.17f,textPaint);
                } else if(flipped[r][c]) {
                    canvas.drawRoundRect(new RectF(x,y,x+s,y+s),6,6,cardPaint);
                    textPaint.setTextSize(cellSize*0.5f);textPaint.setColor(Color.WHITE);
                    List<String> el=new java.util.ArrayList<String>();for(String e:EMOJIS)el.add(e);
                    // Values 0 to 7 modulo the 16 faces are unchanged, so each game shows only the
                    // first eight entries of the freshly shuffled array.
                    canvas.drawText(el.get(board[r][c]%el.size()),x+s/2,y+s/2+cellSize*0.17f,textPaint);
                } else {
                    canvas.drawRoundRect(new RectF(x,y,x+s,y+s),6,6,backPaint);
                    textPaint.setTextSize(cellSize*0.4f);textPaint.setColor(Color.parseColor("#2d3561"));
                    canvas.drawText("?",x+s/2,y+s/2+cellSize*0.17f,textPaint);
                }
            }
            // The banner uses a fixed 36 px size and is drawn over the board.
            if(finished) {
                Paint wp=new Paint(Paint.ANTI_ALIAS_FLAG);wp.setColor(Color.parseColor("#00b894"));wp.setTextSize(36);wp.setTextAlign(Paint.Align.CENTER);
                canvas.drawText("🎉 全部配对!",w/2f,h/2f,wp);
            }
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            // Only a press acts, yet every event returns true so the view keeps receiving the
            // gesture.
            if(event.getAction()!=MotionEvent.ACTION_DOWN)return true;if(finished||processing)return true;
            int w=getWidth(),h=getHeight();cellSize=(float)Math.min(w,h)/Math.max(COLS,ROWS);
            // Reverses the centring done in onDraw. At 960×960 px a touch at x=500 gives column
            // 500/240, truncated to 2.
            int col=(int)((event.getX()-(w-cellSize*COLS)/2)/cellSize),row=(int)((event.getY()-(h-cellSize*ROWS)/2)/cellSize);
            if(row<0||row>=ROWS||col<0||col>=COLS)return true;
            flipCard(row,col);return true;
        }
    }
}
