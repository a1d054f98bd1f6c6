package com.lorradex.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** A close "X": two diagonal strokes with round ends, in one colour, size px square by default. */
public class CloseDrawable extends Drawable {

    private final int size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CloseDrawable(int size) {
        this.size = size;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    /** The radius of the strokes' round ends, so the strokes are twice as wide. */
    public void setRadius(float radius) {
        paint.setStrokeWidth(radius * 2);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Inset by the end radius so the round ends stay inside the bounds.
        float inset = paint.getStrokeWidth() / 2;
        canvas.drawLine(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset, paint);
        canvas.drawLine(b.right - inset, b.top + inset, b.left + inset, b.bottom - inset, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
