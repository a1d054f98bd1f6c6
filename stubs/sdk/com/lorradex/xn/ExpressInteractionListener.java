/*
 * Stand-in for the ad SDK's express-ad render listener (the renderer is not to be had here): a
 * class whose callbacks do nothing, so a caller may override them and call super.
 */
package com.lorradex.xn;

import android.view.View;

public class ExpressInteractionListener {

    public void onRenderSuccess(View view, float width, float height) {
    }

    public void onRenderFail(View view, String message, int code) {
    }
}
