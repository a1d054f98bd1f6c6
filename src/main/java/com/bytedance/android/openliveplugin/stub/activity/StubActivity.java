package com.bytedance.android.openliveplugin.stub.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lorradex.mwd.ErrorReporter;
import com.bytedance.android.live.base.api.IOuterLiveRoomService;
import com.bytedance.android.live.base.api.JavaCallsUtils;
import com.bytedance.android.openliveplugin.LivePluginHelper;

/** The live plugin's stub activity. */
public class StubActivity extends Activity {

    /**
     * An activity that hosts one of the plugin's activities, {@link #mTargetActivity}. It reports
     * each window-focus change of the target to the live room service ({@link FocusChangeReport}).
     */
    public static class SuperActivity extends Activity {

        public Activity mTargetActivity;

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            new Handler(Looper.getMainLooper()).post(new FocusChangeReport(this));
        }

        static class FocusChangeReport implements Runnable {
            final StubActivity.SuperActivity superActivity;

            FocusChangeReport(StubActivity.SuperActivity superActivity) {
                this.superActivity = superActivity;
            }

            @Override
            public void run() {
                IOuterLiveRoomService liveRoomService = LivePluginHelper.getLiveRoomService();
                // Both the service and the target activity may be absent, so the report is skipped rather
                // than dereferencing null.
                if (liveRoomService != null && this.superActivity.mTargetActivity != null) {
                    try {
                        // "mToken" is read reflectively from the activity
                        liveRoomService.callExpandMethod("report_window_focus_change", JavaCallsUtils.getField(this.superActivity, "mToken"), this.superActivity.mTargetActivity.getClass().getCanonicalName());
                    } catch (Throwable throwable) {
                        // Every Throwable, including a failed reflective read of mToken, is handed to
                        // ErrorReporter.report instead of escaping run().
                        ErrorReporter.report(throwable);
                    }
                }
            }
        }
    }
}
