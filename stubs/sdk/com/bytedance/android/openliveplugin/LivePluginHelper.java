// Stand-in for the live plugin SDK, which can't be had here. Without a loaded plugin there is no
// live room service; install(...) loads the stand-in service, which records the calls it gets.
package com.bytedance.android.openliveplugin;

import com.bytedance.android.live.base.api.IOuterLiveRoomService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LivePluginHelper {

    private static RecordingService service;

    public static IOuterLiveRoomService getLiveRoomService() {
        return service;
    }

    /** Loads the stand-in service (true) or unloads it (false); answers it or null. */
    public static RecordingService install(boolean loaded) {
        service = loaded ? new RecordingService() : null;
        return service;
    }

    /** The stand-in live room service: each call, its method name first, then its arguments. */
    public static class RecordingService implements IOuterLiveRoomService {

        public final List<List<Object>> calls = new ArrayList<>();

        @Override
        public Object callExpandMethod(String method, Object... args) {
            List<Object> call = new ArrayList<>();
            call.add(method);
            call.addAll(Arrays.asList(args));
            calls.add(call);
            return null;
        }
    }
}
