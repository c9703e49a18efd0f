/*
 * Keeps setting names and their values in an unmodifiable copy that keeps the order given. It is
 * built only through fromStringMultimap and read back through toStringMultimap.
 */
package com.teltavo.model.account;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.io.Serializable;

/**
 * Named default settings of a portfolio; a setting may have several values, kept in order.
 */
public class PortfolioDefaults implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ListMultimap<String, String> values;

    private PortfolioDefaults(Multimap<String, String> values) {
        // The LinkedListMultimap copy keeps key and value order, and the unmodifiable view makes
        // any change through toStringMultimap throw.
        this.values = Multimaps.unmodifiableListMultimap(LinkedListMultimap.create(values));
    }

    public static PortfolioDefaults fromStringMultimap(Multimap<String, String> values) {
        return new PortfolioDefaults(values);
    }

    public Multimap<String, String> toStringMultimap() {
        return values;
    }

    @Override
    public String toString() {
        return "PortfolioDefaults " + values;
    }
}
