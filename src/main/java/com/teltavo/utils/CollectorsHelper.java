package com.teltavo.utils;

import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public final class CollectorsHelper {

    private CollectorsHelper() {
    }

    /**
     * Collects into a TreeSet (natural order) typed as a plain Set.
     */
    public static <T extends Comparable<? super T>> Collector<T, ?, Set<T>> toSortedSetAsSetType() {
        return Collectors.<T, Set<T>> toCollection(TreeSet::new);
    }
}
