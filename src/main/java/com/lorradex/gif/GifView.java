package com.lorradex.gif;

import android.content.Context;
import android.widget.ImageView;

/** The base of GIF views; it shows its image as a plain ImageView (no GIF decoding here). */
public class GifView extends ImageView {

    public GifView(Context context) {
        super(context);
    }
}
