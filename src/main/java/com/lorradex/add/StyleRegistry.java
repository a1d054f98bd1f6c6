package com.lorradex.add;

import com.lorradex.action.model.ActionCallback;
import com.lorradex.config.ViewConfig;
import com.lorradex.view.ViewWrapper;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Finds the nodes a style applies to, and keeps the style each styled node has. */
final class StyleRegistry {

    private static final Map<ViewWrapper, ViewConfig> styles = new WeakHashMap<>();

    /** Puts the wrapper and every node below it that has an action into targets, with the action. */
    static void collectTargets(ViewWrapper wrapper, Map<ViewWrapper, ActionCallback> targets) {
        if (wrapper.getAction() != null) {
            targets.put(wrapper, wrapper.getAction());
        }
        for (ViewWrapper child : (List<ViewWrapper>) wrapper.getChildren()) {
            collectTargets(child, targets);
        }
    }

    static void register(ViewWrapper wrapper, ViewConfig config) {
        styles.put(wrapper, config);
    }

    static void unregister(ViewWrapper wrapper) {
        styles.remove(wrapper);
    }
}
