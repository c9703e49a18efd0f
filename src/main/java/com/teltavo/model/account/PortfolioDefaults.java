package com.teltavo.model.account;

import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Multimap;

import java.io.Serializable;

/**
 * Named default settings of a portfolio; a setting may have several values, kept in order.
 */
public class PortfolioDefaults implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ImmutableListMultimap<String, String> values;

    private PortfolioDefaults(Multimap<String, String> values) {
        this.values = ImmutableListMultimap.copyOf(values);
    }

    public static PortfolioDefaults fromStringMultimap(Multimap<String, String> values) {
        return new PortfolioDefaults(values);
    }

    public Multimap<String, String> toStringMultimap() {
        return values;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PortfolioDefaults && values.equals(((PortfolioDefaults) obj).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "PortfolioDefaults " + values;
    }
}
