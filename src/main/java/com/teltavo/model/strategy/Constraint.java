/*
 * Holds one optimization constraint as an immutable value: its type, position, priority, a
 * multimap of string properties that keeps entry order and duplicate values, and a set of
 * selections. Both the natural order and equality use only name and position; type, priority,
 * properties and selection are ignored, so two constraints differing only in those collapse to one
 * in a hash set.
 */
package com.teltavo.model.strategy;

import com.google.common.collect.ComparisonChain;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * A named optimization constraint. Position orders the constraints of a strategy (a null position
 * is assigned on save); priority ranks it when the constraint hierarchy is enabled. Properties or
 * selection may be null when the constraint has none.
 */
public class Constraint implements Comparable<Constraint>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final ConstraintType type;
    private final Integer position;
    private final Integer priority;
    private final ListMultimap<String, String> properties;
    private final ImmutableSet<ConstraintSelection> selection;

    public Constraint(String name, ConstraintType type, Integer position, Integer priority,
            Multimap<String, String> properties, Set<ConstraintSelection> selection) {
        this.name = name;
        this.type = type;
        this.position = position;
        this.priority = priority;
        // LinkedListMultimap.create copies the entries in their iteration order, and the
        // unmodifiable view stops callers changing this constraint through getProperties; a null
        // argument stays null rather than becoming empty.
        this.properties = properties == null ? null
                : Multimaps.unmodifiableListMultimap(LinkedListMultimap.create(properties));
        // ImmutableSet.copyOf keeps first-seen order, drops elements that are equal to an earlier
        // one, and throws NullPointerException on a null element.
        this.selection = selection == null ? null : ImmutableSet.copyOf(selection);
    }

    public String getName() {
        return name;
    }

    public ConstraintType getType() {
        return type;
    }

    public Integer getPosition() {
        return position;
    }

    public Integer getPriority() {
        return priority;
    }

    public Multimap<String, String> getProperties() {
        return properties;
    }

    public Set<ConstraintSelection> getSelection() {
        return selection;
    }

    /**
     * By position, unpositioned constraints last, then by name.
     */
    @Override
    public int compareTo(Constraint o) {
        // Example: positions 2, null and 1 sort as 1, 2, null; two constraints both at position 1
        // fall back to name, where a null name sorts first.
        return ComparisonChain.start()
                .compare(position, o.position, Ordering.natural().nullsLast())
                .compare(name, o.name, Ordering.natural().nullsFirst())
                .result();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Constraint)) {
            return false;
        }
        Constraint other = (Constraint) obj;
        // Uses exactly the fields that compareTo compares, so compareTo returns 0 just when equals
        // is true.
        return Objects.equals(name, other.name) && Objects.equals(position, other.position);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, position);
    }

    @Override
    public String toString() {
        return "Constraint [name=" + name + ", type=" + type + ", position=" + position + ", priority=" + priority
                + ", properties=" + properties + ", selection=" + selection + "]";
    }
}
