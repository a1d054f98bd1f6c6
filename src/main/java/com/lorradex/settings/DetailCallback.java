package com.lorradex.settings;

import com.lorradex.item.DebugItem;

import java.util.ArrayList;

/** Answer of a group's detail load; called on a background thread. */
public interface DetailCallback {

    void onLoaded(ArrayList<DebugItem> items);

    void onError();
}
