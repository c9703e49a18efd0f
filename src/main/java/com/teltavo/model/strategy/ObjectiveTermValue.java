/*
 * Binds a term to its weight and slot within one objective, and gives these values an order that
 * agrees with equality, so a sorted set keeps each distinct value. The term is compared only
 * through its name. Equality, hashing and ordering all look at the same three things: name, weight
 * and position.
 */
package com.teltavo.model.strategy;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Objects;

/**
 * A term as used in one objective: its weight there and its position among the objective's
 * terms. Values are ordered by position, unpositioned ones last, then by term name.
 */
public class ObjectiveTermValue implements Comparable<ObjectiveTermValue>, Serializable {
    private static final long serialVersionUID = 1L;

    private final ObjectiveTerm term;
    private final Double weight;
    private final Integer position;

    public ObjectiveTermValue(ObjectiveTerm term, Double weight, Integer position) {
        this.term = term;
        this.weight = weight;
        this.position = position;
    }

    public ObjectiveTerm getTerm() {
        return term;
    }

    public Double getWeight() {
        return weight;
    }

    public Integer getPosition() {
        return position;
    }

    /**
     * Gives null-safe access to the term's name, used by every comparison and by toString.
     */
    private String termName() {
        return term == null ? null : term.getName();
    }

    @Override
    public int compareTo(ObjectiveTermValue o) {
        // Example: positions 2, null and 1 sort as 1, 2, null; two values at position 1 then order
        // by term name, and a null name comes first.
        return ComparisonChain.start()
                .compare(position, o.position, Ordering.natural().nullsLast())
                .compare(termName(), o.termName(), Ordering.natural().nullsFirst())
                .compare(weight, o.weight, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ObjectiveTermValue)) {
            return false;
        }
        ObjectiveTermValue other = (ObjectiveTermValue) obj;
        // Matches the three keys compareTo uses, so a value compares as zero exactly when it is
        // equal.
        return Objects.equals(termName(), other.termName()) && Objects.equals(weight, other.weight)
                && Objects.equals(position, other.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(termName(), weight, position);
    }

    @Override
    public String toString() {
        return "ObjectiveTermValue [term=" + termName() + ", weight=" + weight + ", position=" + position + "]";
    }
}
