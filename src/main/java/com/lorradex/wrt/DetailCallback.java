package com.lorradex.wrt;

import com.lorradex.item.DebugItem;

/** Answer of a template load; called on a background thread. */
public interface DetailCallback {

    void onLoaded(DebugItem template);

    void onError();
}
