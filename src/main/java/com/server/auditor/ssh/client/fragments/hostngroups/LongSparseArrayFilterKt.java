/*
 * Filters the values of a LongSparseArray with a predicate and returns the matches in a new list,
 * in ascending key order; keys are read but not kept in the result.
 */
package com.server.auditor.ssh.client.fragments.hostngroups;

import android.util.LongSparseArray;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

public final class LongSparseArrayFilterKt {

    /**
     * Raw-typed entry point that forwards to the generic filterValues.
     */
    public static final List filter(LongSparseArray array, Function1 predicate) {
        return filterValues(array, predicate);
    }

    private static final <T> List<T> filterValues(LongSparseArray<T> array, Function1<? super T, Boolean> predicate) {
        ArrayList<T> result = new ArrayList<>();
        int size = array.size();
        for (int i = 0; i < size; ++i) {
            long key = array.keyAt(i);
            T value = array.valueAt(i);
            if (!(predicate.invoke(value).booleanValue())) continue;
            result.add(value);
        }
        return result;
    }
}
