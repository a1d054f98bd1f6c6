package com.lorradex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorradex.async.ValueCallback;
import com.lorradex.executor.TaskExecutor;
import com.lorradex.thread.MainThread;

import java.io.IOException;
import java.io.InputStream;

/** Loads images that ship as app resources. */
public class ResourceLoader {

    /**
     * Decodes the drawable named resName in the background, scaled from densityDpi to the screen's
     * density, and hands it to the callback on the main thread (null when there is no such image).
     */
    public static void loadBitmap(final Context context, final String resName, final ValueCallback<Bitmap> callback, final int densityDpi) {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                int id = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
                if (id != 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inDensity = densityDpi;
                    options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
                    try (InputStream in = context.getResources().openRawResource(id)) {
                        bitmap = BitmapFactory.decodeStream(in, null, options);
                    } catch (IOException ignored) {
                    }
                }
                final Bitmap result = bitmap;
                MainThread.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onValue(result);
                    }
                });
            }
        });
    }
}
