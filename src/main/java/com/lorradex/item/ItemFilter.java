package com.lorradex.item;

import com.lorradex.settings.DebugSettings;

import java.util.ArrayList;
import java.util.List;

/** On a filtered page only the groups and details whose name carries the settings' filter key show. */
public class ItemFilter {

    public static List<String> filter(List<String> groups, String filterKey, boolean enabled) {
        List<String> result = new ArrayList<>();
        for (String group : groups) {
            if (!enabled || filterKey == null || group.contains(filterKey)) {
                result.add(group);
            }
        }
        return result;
    }

    public static boolean matches(DebugItem item) {
        String filterKey = DebugSettings.getFilterKey();
        return filterKey == null || item.getKey().contains(filterKey);
    }
}
