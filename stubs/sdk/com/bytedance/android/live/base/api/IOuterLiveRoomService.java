// Stand-in for the live plugin SDK, which can't be had here: the live room service's one called
// member.
package com.bytedance.android.live.base.api;

public interface IOuterLiveRoomService {

    Object callExpandMethod(String method, Object... args);
}
