package com.bytedance.android.openliveplugin.stub.activity;

import com.lorradex.mwd.ErrorReporter;
import com.bytedance.android.live.base.api.IOuterLiveRoomService;
import com.bytedance.android.live.base.api.JavaCallsUtils;
import com.bytedance.android.openliveplugin.LivePluginHelper;

class StubActivity$SuperActivity$2 implements Runnable {
    final StubActivity.SuperActivity superActivity;

    StubActivity$SuperActivity$2(StubActivity.SuperActivity superActivity) {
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
