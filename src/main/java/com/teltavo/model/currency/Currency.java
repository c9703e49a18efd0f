/*
 * Wraps a non-null code with an optional description; equals, hashCode, compareTo and toString all
 * read only the code, so two instances with different descriptions act as one key in maps and
 * sorted sets.
 */
package com.teltavo.model.currency;

import com.google.common.base.Preconditions;

import java.io.Serializable;

/**
 * A currency identified by its ISO code; currencies are equal and ordered by code only.
 */
public class Currency implements Comparable<Currency>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String description;

    public Currency(String id, String description) {
        // Rejecting a null code here is what lets equals, hashCode and compareTo dereference id
        // without checks.
        this.id = Preconditions.checkNotNull(id, "Currency code cannot be null");
        this.description = description;
    }

    /**
     * The ISO code, e.g. "USD".
     */
    public String getID() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int compareTo(Currency other) {
        return id.compareTo(other.id);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Currency && id.equals(((Currency) obj).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
