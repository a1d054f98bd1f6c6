/*
 * Depth-first helpers that search a view tree by a predicate or by TextView text, for screens
 * whose views are built in code without ids.
 */
package com.rennovan.qqhk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.Predicate;

/** Finds views of screens built in code, by their text or type. */
final class Views {
    private Views() {
    }

    /**
     * Pre-order search: it tests the root before its children and returns the first match, or null
     * when nothing in the tree matches.
     */
    static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    static TextView text(View root, String text) {
        // Requires an exact match on the whole text. textStarting below matches on a prefix
        // instead.
        return (TextView) find(root, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString()));
    }

    static TextView textStarting(View root, String prefix) {
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(prefix));
    }

    /**
     * Unlike find, it does not stop at the first hit. It adds up every matching TextView in the
     * tree, including the root.
     */
    static int count(View root, String text) {
        int n = root instanceof TextView && text.equals(((TextView) root).getText().toString()) ? 1 : 0;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) n += count(((ViewGroup) root).getChildAt(i), text);
        }
        return n;
    }
}
