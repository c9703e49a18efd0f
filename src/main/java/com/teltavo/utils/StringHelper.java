package com.teltavo.utils;

import java.util.Collection;
import java.util.Set;

import com.google.common.collect.Sets;

public final class StringHelper {

    private StringHelper() {
    }

    /**
     * A new set holding each string upper-cased; null elements are dropped.
     */
    public static Set<String> toUpperCase(Collection<String> strings) {
        Set<String> result = Sets.newHashSet();
        for (String s : strings) {
            if (s != null) {
                result.add(s.toUpperCase());
            }
        }
        return result;
    }
}
