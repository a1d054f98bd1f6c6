package com.bytedance.android.openliveplugin.stub.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.android.openliveplugin.LivePluginHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StubActivityTest {

    @After
    public void unload() {
        LivePluginHelper.install(false);
    }

    @Test
    public void focusChangeOfTheTargetIsReportedToTheLiveRoomService() {
        LivePluginHelper.RecordingService service = LivePluginHelper.install(true);
        StubActivity.SuperActivity host = Robolectric.buildActivity(StubActivity.SuperActivity.class).setup().get();
        host.mTargetActivity = Robolectric.buildActivity(TargetActivity.class).get();

        host.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, service.calls.size());
        List<Object> call = service.calls.get(0);
        assertEquals("report_window_focus_change", call.get(0));
        assertSame(ReflectionHelpers.getField(host, "mToken"), call.get(1));
        assertEquals(TargetActivity.class.getCanonicalName(), call.get(2));
    }

    @Test
    public void withoutTheServiceNothingFails() {
        StubActivity.SuperActivity host = Robolectric.buildActivity(StubActivity.SuperActivity.class).setup().get();
        host.mTargetActivity = new TargetActivity();

        host.onWindowFocusChanged(true);
        shadowOf(Looper.getMainLooper()).idle(); // the posted report runs, and throws nothing
    }

    public static class TargetActivity extends Activity {
    }
}
