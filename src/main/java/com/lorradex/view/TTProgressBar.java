package com.lorradex.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RotateDrawable;
import android.widget.ProgressBar;

public class TTProgressBar extends ProgressBar {

    public TTProgressBar(Context context) {
        super(context);
    }

    /** Wraps the drawable so that its level turns it from fromDegrees to toDegrees about the relative pivot. */
    public static RotateDrawable createRotateDrawable(Context context, Drawable drawable, float fromDegrees, float toDegrees, float pivotX, float pivotY) {
        RotateDrawable rotate = new RotateDrawable();
        rotate.setDrawable(drawable);
        rotate.setFromDegrees(fromDegrees);
        rotate.setToDegrees(toDegrees);
        rotate.setPivotXRelative(true);
        rotate.setPivotX(pivotX);
        rotate.setPivotYRelative(true);
        rotate.setPivotY(pivotY);
        return rotate;
    }
}
