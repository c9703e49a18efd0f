package com.teltavo.utils;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collector;

public final class CollectorsHelper {

    private CollectorsHelper() {
    }

    /**
     * Collects into a TreeSet (natural order) typed as a plain Set.
     */
    public static <T extends Comparable<? super T>> Collector<T, ?, Set<T>> toSortedSetAsSetType() {
        return Collector.<T, Set<T>> of(TreeSet::new, Set::add, (left, right) -> {
            left.addAll(right);
            return left;
        });
    }
}
