/*
 * Walks a view hierarchy depth-first and gathers every descendant that is an instance of a given
 * class, including subclasses, into one list. The root itself is not tested.
 */
package com.server.auditor.ssh.client.utils;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;

public class ViewUtils {
    public static <V extends View> Collection<V> findViewsOfType(ViewGroup rootView, Class<V> cls) {
        ArrayList<V> list = new ArrayList<>();
        return collectViewsOfType(rootView, cls, list);
    }

    private static <V extends View> Collection<V> collectViewsOfType(ViewGroup viewGroup, Class<V> cls, Collection<V> collection) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childAt = viewGroup.getChildAt(i);
            // isAssignableFrom also matches subclasses, and it is what makes the unchecked cast to
            // V below hold.
            if (cls.isAssignableFrom(childAt.getClass())) {
                collection.add((V) childAt);
            }
            // Recursion descends into every child group, whether or not it matched, so nested
            // matches are found too.
            if (childAt instanceof ViewGroup) {
                collectViewsOfType((ViewGroup) childAt, cls, collection);
            }
        }
        return collection;
    }
}
