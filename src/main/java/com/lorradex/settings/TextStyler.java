/*
 * Styles the debug pages' views: base text is 14sp black, drop-down rows reuse that style and add
 * 12dp padding on every side, and the preview box is a FrameLayout with a 1dp light-gray stroke
 * and 4dp padding. Each dp size is turned into pixels by the private helper at the end.
 */
package com.lorradex.settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

/** The debug pages' look: spinner text, drop-down rows and the framed preview box. */
public class TextStyler {

    public static void style(TextView view) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        view.setTextColor(Color.BLACK);
    }

    public static void styleDropDown(TextView view) {
        // The base style is applied first so drop-down rows match the spinner text.
        style(view);
        int padding = dp(view.getContext(), 12);
        view.setPadding(padding, padding, padding, padding);
    }

    public static FrameLayout create(Context context) {
        FrameLayout box = new FrameLayout(context);
        GradientDrawable border = new GradientDrawable();
        border.setStroke(dp(context, 1), Color.LTGRAY);
        box.setBackground(border);
        int padding = dp(context, 4);
        box.setPadding(padding, padding, padding, padding);
        return box;
    }

    private static int dp(Context context, int dp) {
        // Rounds to the nearest pixel: 12dp at density 2.75 gives 33px, and 1dp at density 0.75
        // gives 1px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
