package com.lorradex.add;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/** The container of a timer template; it clips the drawing of a descendant view to a rect. */
public class UGTimerContainer extends FrameLayout {

    public UGTimerContainer(Context context) {
        super(context);
    }

    /** Clips the view to the rect, given in this container's content coordinates. */
    public void setClip(View view, Rect rect) {
        int[] container = new int[2];
        int[] child = new int[2];
        getLocationOnScreen(container);
        view.getLocationOnScreen(child);
        Rect local = new Rect(rect);
        local.offset(container[0] - getScrollX() - child[0], container[1] - getScrollY() - child[1]);
        view.setClipBounds(local);
    }

    public void clearClip(View view) {
        view.setClipBounds(null);
    }
}
