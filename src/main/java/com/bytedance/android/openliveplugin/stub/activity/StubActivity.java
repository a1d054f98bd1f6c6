package com.bytedance.android.openliveplugin.stub.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/** The live plugin's stub activity. */
public class StubActivity extends Activity {

    /**
     * An activity that hosts one of the plugin's activities, {@link #mTargetActivity}. It reports
     * each window-focus change of the target to the live room service (StubActivity$SuperActivity$2).
     */
    public static class SuperActivity extends Activity {

        public Activity mTargetActivity;

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            new Handler(Looper.getMainLooper()).post(new StubActivity$SuperActivity$2(this));
        }
    }
}
