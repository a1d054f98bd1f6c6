/*
 * Draws a rounded-corner base layout for tool pages. An optional background fills the full bounds,
 * and the children are clipped to a rounded rectangle of cornerRadius. On detach, touch listeners
 * are removed from the optional header and footer views. Subclasses supply the page title and may
 * override refresh.
 */
package com.lorradex.vu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

import com.lorradex.annotation.ClassInfo;

@ClassInfo(codes = {0, 1, 750, 1678})
public abstract class BaseToolPage extends LinearLayout {
    public final Path clipPath = new Path();
    public int cornerRadius;
    public View headerView;
    public View footerView;
    public GradientDrawable background;

    public abstract String getPageTitle();

    public void refresh() {
    }

    public BaseToolPage(Context context) {
        super(context);
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The path is built lazily when it is empty, which also retries after a zero-sized layout.
        // A changed cornerRadius takes effect only on the next size change, because a non-empty
        // path is kept.
        if (clipPath.isEmpty()) {
            updateClipPath(getWidth(), getHeight());
        }
        // The background is drawn first, unclipped, so the children lie over it; the clip is saved
        // and restored so only children are clipped.
        if (background != null) {
            background.setBounds(0, 0, getWidth(), getHeight());
            background.draw(canvas);
        }
        int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(saved);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Rebuilt on every resize so the clip matches the new bounds.
        updateClipPath(w, h);
    }

    private void updateClipPath(int width, int height) {
        clipPath.reset();
        // A zero width or height leaves the path empty, so dispatchDraw tries again on the next
        // draw.
        if (width > 0 && height > 0) {
            clipPath.addRoundRect(0, 0, width, height, cornerRadius, cornerRadius, Path.Direction.CW);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (headerView != null) {
            // Clears the header's touch listener when the page leaves the window.
            headerView.setOnTouchListener(null);
        }
        if (footerView != null) {
            footerView.setOnTouchListener(null);
        }
        super.onDetachedFromWindow();
    }
}
