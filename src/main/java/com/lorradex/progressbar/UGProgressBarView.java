/*
 * Draws a horizontal progress bar from a progress value kept in 0..1: a rounded track, a rounded
 * fill up to a computed x position, an optional circular thumb at that position, and optional
 * evenly spaced milestone dots with icons above the track. Setters store configuration in public
 * fields, and onDraw rebuilds the whole picture from those fields on every pass. When milestones
 * are configured, the fill advances in segments tied to the milestone positions rather than
 * linearly with progress. Touch input, when enabled, rewrites progress from the pointer x, and
 * lifecycle callbacks are forwarded to an optional listener.
 */
package com.lorradex.progressbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.lorradex.annotation.ClassInfo;
import com.lorradex.lifecycle.ViewLifecycleListener;

/**
 * 自定义进度条 View。
 * <p>
 * 支持圆角轨道 + 填充 + 拖拽圆点（thumb），并支持等分里程碑图标。
 *
 */
@ClassInfo(value = {0, 1, 32, 399})
public class UGProgressBarView extends View {

    public interface OnProgressChangeListener {
    }
    // setProgress and onTouchEvent both pass values through clamp01, and onDraw relies on this
    // 0..1 range when it scales by width or by milestone count.
    public float progress;

    /** 轨道背景颜色。 */
    public int trackColor = Color.LTGRAY;
    /** 进度填充颜色。 */
    public int fillColor = Color.RED;
    /** 轨道高度（不大于 0 表示使用 View 高度）。 */
    public float lineHeight;
    /** 轨道圆角半径。 */
    public float cornerRadius;

    /** 圆点（thumb）直径。 */
    public float thumbSize;
    /** 圆点填充颜色。 */
    public int thumbColor = Color.WHITE;
    /** 圆点描边颜色。 */
    public int thumbBorderColor = Color.WHITE;
    /** 圆点描边宽度（0 表示不描边）。 */
    public float thumbBorderWidth;

    /** 左右内边距（像素）。 */
    public float horizontalInset;

    /** 是否允许触摸拖拽（默认 false）。 */
    public boolean interactive;

    /** 里程碑数量（等分点数量，包含终点）。 */
    public int milestoneCount;
    /** 里程碑图标绘制尺寸（像素）。 */
    public float milestoneSize;
    /** 里程碑图标与轨道顶部之间的竖直间距（像素）。 */
    public float milestoneOffset;
    /** 里程碑点直径（像素）。 */
    public float milestoneDotSize;
    /** 里程碑点颜色（未达成）。 */
    public int milestoneDotColor;
    /** 里程碑点颜色（达成后）。 */
    public int milestoneDotReachedColor;
    /** 是否显式设置了 milestoneDotSize。 */
    public boolean hasDotSize;
    /** 是否显式设置了 milestoneDotColor。 */
    public boolean hasDotColor;
    /** 是否显式设置了 milestoneDotReachedColor。 */
    public boolean hasReachedColor;
    /** 里程碑默认位图。 */
    public Bitmap milestoneBitmap;
    /** 里程碑达成后位图。 */
    public Bitmap milestoneReachedBitmap;
    public OnProgressChangeListener progressChangeListener;

    // Reused for every icon draw, so onDraw allocates no rectangles per frame.
    public final Rect srcRect = new Rect();

    public final RectF dstRect = new RectF();

    // Shared by every shape in onDraw, which sets the colour before each one.
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // Holds the whole track first, then is reset to the filled part.
    public final RectF trackRect = new RectF();

    public UGProgressBarView(Context context) {
        super(context);
    }

    /**
     * 设置进度（0~1）。
     *
     * @param progress 进度（0~1）
     */
    public void setProgress(float progress) {
        // Out-of-range input is clamped before the redraw request: 1.3 becomes 1 and -0.2 becomes
        // 0.
        this.progress = clamp01(progress);
        invalidate();
    }

    /**
     * 获取当前进度（0~1）。
     *
     * @return 当前进度
     */
    public float getProgress() {
        return progress;
    }

    /**
     * 设置轨道颜色。
     * @param trackColor 轨道颜色
     */
    public void setTrackColor(int trackColor) {
        // This setter and the other plain setters down to setInteractive only store the field. The
        // change appears at the next redraw, for example after the next setProgress.
        this.trackColor = trackColor;
    }

    /**
     * 设置填充颜色。
     * @param fillColor 填充颜色
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * 设置轨道高度。
     * @param lineHeight 轨道高度
     */
    public void setLineHeight(float lineHeight) {
        this.lineHeight = lineHeight;
    }

    /**
     * 设置轨道圆角半径。
     * @param cornerRadius 圆角半径
     */
    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * 设置圆点直径。
     * @param thumbSize 圆点直径
     */
    public void setThumbSize(float thumbSize) {
        this.thumbSize = thumbSize;
    }

    /**
     * 设置圆点填充颜色。
     *
     * @param thumbColor 圆点填充颜色
     */
    public void setThumbColor(int thumbColor) {
        this.thumbColor = thumbColor;
    }

    /**
     * 设置圆点描边颜色。
     * @param thumbBorderColor 圆点描边颜色
     */
    public void setThumbBorderColor(int thumbBorderColor) {
        this.thumbBorderColor = thumbBorderColor;
    }

    /**
     * 设置圆点描边宽度。
     * @param thumbBorderWidth 圆点描边宽度
     */
    public void setThumbBorderWidth(float thumbBorderWidth) {
        this.thumbBorderWidth = thumbBorderWidth;
    }

    /**
     * 设置左右内边距。
     * @param horizontalInset 左右内边距
     */
    public void setHorizontalInset(float horizontalInset) {
        this.horizontalInset = horizontalInset;
    }

    /**
     * 设置是否允许触摸拖拽。
     * @param interactive 是否允许触摸拖拽
     */
    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * 设置里程碑图标（等分点）参数。
     * <p>
     * countIncludingEnd 表示“分区总数”（例如 4 表示把进度条等分为四段）。
     * 里程碑点为内部等分点（即一到 countIncludingEnd 分点，包含终点）。
     *
     * @param countIncludingEnd 分区总数（包含终点），例如 4 表示四段等分
     * @param size 里程碑图标绘制尺寸（像素）
     * @param offset 图标与轨道顶部之间的竖直间距（像素）
     */
    public void setMilestones(int countIncludingEnd, float size, float offset) {
        // Values are not validated. A count of zero or less, or a size of zero or less, makes
        // onDraw treat the bar as having no milestones.
        this.milestoneCount = countIncludingEnd;
        this.milestoneSize = size;
        this.milestoneOffset = offset;
        invalidate();
    }

    /**
     * 设置里程碑点直径（像素）。
     *
     * @param dotSize 里程碑点直径
     */
    public void setMilestoneDotSize(float dotSize) {
        this.milestoneDotSize = dotSize;
        // The flag lets onDraw tell an explicit size from the default, which is the bar height.
        // Explicitly setting 0 hides the dots.
        this.hasDotSize = true;
        invalidate();
    }

    /**
     * 设置里程碑点颜色（未达成）。
     * @param dotColor 里程碑点颜色
     */
    public void setMilestoneDotColor(int dotColor) {
        this.milestoneDotColor = dotColor;
        // Without this flag, unreached dots use fillColor.
        this.hasDotColor = true;
        invalidate();
    }

    /**
     * 设置里程碑点颜色（达成后）。
     * @param dotColor 里程碑点颜色
     */
    public void setMilestoneDotReachedColor(int dotColor) {
        this.milestoneDotReachedColor = dotColor;
        // Without this flag, reached dots use the same colour as unreached ones.
        this.hasReachedColor = true;
        invalidate();
    }

    /**
     * 设置里程碑图标位图。
     *
     * @param type 0=默认，1=达成后，其他值忽略
     * @param bitmap 图标
     */
    public void setMilestoneBitmap(int type, Bitmap bitmap) {
        // An unknown type returns before invalidate, so nothing is redrawn. Passing null clears
        // that icon, because onDraw skips null bitmaps.
        switch (type) {
            case 0:
                milestoneBitmap = bitmap;
                break;
            case 1:
                milestoneReachedBitmap = bitmap;
                break;
            default:
                return;
        }
        invalidate();
    }

    /**
     * 设置进度回调。
     * @param progressChangeListener 进度回调
     */
    public void setOnProgressChangeListener(OnProgressChangeListener progressChangeListener) {
        this.progressChangeListener = progressChangeListener;
    }

    /**
     * 将第 index 个里程碑映射到轨道上的横坐标。
     *
     * <p>布局约定：</p>
     * <ul>
     *     <li>P(1) = left</li>
     *     <li>P(milestoneCount) = right</li>
     *     <li>milestoneCount 不大于 1 时取 left 与 right 的中点</li>
     * </ul>
     *
     * @param index 1..milestoneCount
     * @param left 里程碑区域左边界
     * @param right 里程碑区域右边界
     * @return 该里程碑的横坐标
     */
    private float milestoneX(int index, float left, float right) {
        // A single milestone sits at the midpoint, which also keeps the formula below from
        // dividing by zero.
        if (milestoneCount <= 1) {
            return (left + right) / 2f;
        }
        // Example: with count 4, left 10 and right 310, index 1 gives 10, index 2 gives 110, index
        // 3 gives 210 and index 4 gives 310.
        return left + ((index - 1f) / (milestoneCount - 1f)) * (right - left);
    }

    /**
     * 按里程碑索引计算分段边界横坐标（用于平滑填充）：取相邻两个里程碑的中点。
     *
     * @param integerIndex 整数部分（0..milestoneCount）
     * @param left 索引不大于 0 时返回的横坐标
     * @param right 索引不小于 milestoneCount 时返回的横坐标
     * @param leftBound 里程碑区域左边界
     * @param rightBound 里程碑区域右边界
     * @return 分段边界横坐标
     */
    private float fractionalX(int integerIndex, float left, float right, float leftBound, float rightBound) {
        if (integerIndex <= 0) {
            return left;
        }
        // At or past the last milestone, the boundary is the far end, which onDraw passes as the
        // full width.
        if (integerIndex >= milestoneCount) {
            return right;
        }
        // Otherwise the boundary lies halfway between milestones i and i+1. Using the numbers
        // above, i = 1 gives (10 + 110) / 2 = 60.
        return (milestoneX(integerIndex, leftBound, rightBound) + milestoneX(integerIndex + 1, leftBound, rightBound)) / 2f;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout gives the view a size, there is nothing to draw.
        if (w <= 0 || h <= 0) {
            return;
        }

        // A lineHeight of zero or less makes the track fill the view height.
        float barHeight = lineHeight > 0 ? lineHeight : h;
        boolean hasMilestones = milestoneCount > 0 && milestoneSize > 0f;
        // When milestones push the track to the bottom, half a thumb is reserved below it so the
        // thumb circle is not cut off.
        float thumbHalf = thumbSize > 0 ? thumbSize / 2f : 0f;
        // 有里程碑时轨道靠底部放置，图标绘制在轨道上方
        float centerY = hasMilestones ? h - thumbHalf - barHeight / 2f : h / 2f;
        float top = centerY - barHeight / 2f;
        float bottom = centerY + barHeight / 2f;

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(trackColor);
        // The track spans the full width and ignores horizontalInset; only milestone positions use
        // the inset.
        trackRect.set(0, top, w, bottom);
        canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);

        float left = horizontalInset;
        float right = w - horizontalInset;
        float fillEnd;
        // Without milestones, or when the inset leaves no usable width, the fill grows linearly
        // across the full width.
        if (!hasMilestones || right <= left) {
            fillEnd = progress * w;
        } else {
            // v holds the completed segments plus a fraction. i is capped so that progress 1 gives
            // i = count and f = 0, and both boundaries then equal w.
            float v = progress * milestoneCount;
            int i = (int) Math.floor(v);
            if (i >= milestoneCount) {
                i = milestoneCount;
            }
            float f = v - i;
            float x0 = fractionalX(i, 0, w, left, right);
            float x1 = fractionalX(i + 1, 0, w, left, right);
            // Example: w 320, inset 10, count 4, progress 0.3 gives v = 1.2, i = 1, x0 = 60 and x1
            // = (110 + 210) / 2 = 160, so fillEnd = 60 + 0.2 × 100 = 80. Progress 0.1 instead
            // gives x0 = 0, x1 = 60 and fillEnd = 24.
            fillEnd = x0 + f * (x1 - x0);
        }

        // At zero progress, the fill shape is skipped entirely.
        if (fillEnd > 0) {
            paint.setColor(fillColor);
            trackRect.set(0, top, fillEnd, bottom);
            canvas.drawRoundRect(trackRect, cornerRadius, cornerRadius, paint);
        }

        // The thumb is centred at fillEnd on the track centre. A border is drawn as a full-size
        // circle in the border colour, then covered by a circle shrunk by the border width.
        if (thumbSize > 0) {
            if (thumbBorderWidth > 0) {
                paint.setColor(thumbBorderColor);
                canvas.drawCircle(fillEnd, centerY, thumbHalf, paint);
                paint.setColor(thumbColor);
                canvas.drawCircle(fillEnd, centerY, thumbHalf - thumbBorderWidth, paint);
            } else {
                paint.setColor(thumbColor);
                canvas.drawCircle(fillEnd, centerY, thumbHalf, paint);
            }
        }

        if (!hasMilestones) {
            return;
        }

        float iconHalf = milestoneSize / 2f;
        // By default the dot diameter equals the bar height, so dots match the track thickness.
        float dotSize = hasDotSize ? milestoneDotSize : barHeight;
        float dotR = dotSize / 2f;
        boolean drawDot = dotSize > 0;
        int unreachedDot = hasDotColor ? milestoneDotColor : fillColor;
        int reachedDot = hasReachedColor ? milestoneDotReachedColor : unreachedDot;

        for (int i = 1; i <= milestoneCount; i++) {
            float x = milestoneX(i, left, right);
            // Milestone i counts as reached at progress i / count. The small tolerance absorbs
            // float error, so a progress a hair under 2/3 still reaches milestone 2 of 3.
            boolean reached = progress >= ((float) i / milestoneCount) - 0.0001f;
            if (drawDot) {
                paint.setColor(reached ? reachedDot : unreachedDot);
                canvas.drawCircle(x, centerY, dotR, paint);
            }
            Bitmap bmp = reached ? milestoneReachedBitmap : milestoneBitmap;
            if (bmp != null) {
                float cx = x;
                // Icons are clamped horizontally to stay inside the view. For example, with w 320
                // and size 40, the milestone at 310 draws its icon centred at 300.
                if (cx < iconHalf) {
                    cx = iconHalf;
                } else if (cx > w - iconHalf) {
                    cx = w - iconHalf;
                }
                // 图标中心位于轨道顶部上方 milestoneOffset + 半个图标处
                float cy = top - milestoneOffset - iconHalf;
                // The whole bitmap is scaled into the square destination, so a non-square bitmap
                // is stretched.
                srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
                dstRect.set(cx - iconHalf, cy - iconHalf, cx + iconHalf, cy + iconHalf);
                canvas.drawBitmap(bmp, srcRect, dstRect, paint);
            }
        }
    }

    /**
     * 拖拽处理：仅当 interactive 为 true 时才响应触摸事件。
     *
     * @param event 触摸事件
     * @return 是否消费事件
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When dragging is disabled, touches get the default View handling.
        if (!interactive) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        // DOWN, MOVE and UP each map the pointer x across the inset area and consume the event.
        // For example, inset 10, width 320 and x 160 give (160 - 10) / 300 = 0.5. Other actions,
        // such as CANCEL, fall through.
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float left = horizontalInset;
            float right = getWidth() - horizontalInset;
            if (right > left) {
                progress = clamp01((event.getX() - left) / (right - left));
                invalidate();
            }
            // The event is still consumed when the inset leaves no width and progress stays
            // unchanged.
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Attach a lifecycle listener.
     *
     * <p>附加调用方注入的生命周期监听。</p>
     *
     * @param listener lifecycle callbacks
     */
    public void setLifecycleListener(ViewLifecycleListener listener) {
        this.lifecycleListener = listener;
    }

    // Optional. Every forwarding hook checks it for null first.
    public ViewLifecycleListener lifecycleListener;

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Here measure and layout notify the listener before the superclass runs, while the
        // remaining hooks notify after it.
        if (lifecycleListener != null) lifecycleListener.notifyMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        if (lifecycleListener != null) lifecycleListener.notifyLayout(l, t, r, b);
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener receives both the new and the old size.
        if (lifecycleListener != null) lifecycleListener.notifySizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (lifecycleListener != null) lifecycleListener.notifyAttached();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (lifecycleListener != null) lifecycleListener.notifyDetached();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (lifecycleListener != null) lifecycleListener.notifyWindowFocusChanged(hasWindowFocus);
    }

    // NaN fails both comparisons and is returned unchanged.
    private static float clamp01(float v) {
        if (v < 0f) {
            return 0f;
        }
        if (v > 1f) {
            return 1f;
        }
        return v;
    }

}
