/*
 * Models one named objective: a direction, an on or off flag, and a set of weighted term values
 * kept sorted by the values' own order of position, then term name. The terms are copied at
 * construction, so the caller's set can change afterwards without affecting the objective.
 * Identity, ordering and hashing use only the name.
 */
package com.teltavo.model.strategy;

import com.google.common.collect.ImmutableSortedSet;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

/**
 * A named objective: weighted terms to minimize or maximize. Objectives are identified and
 * ordered by name.
 */
public class Objective implements Comparable<Objective>, Serializable {
    private static final long serialVersionUID = 1L;

    public enum TargetType {
        MINIMIZE,
        MAXIMIZE;

        /**
         * The constant with the given name, ignoring case; null for a null or unknown name.
         */
        public static TargetType getTarget(String name) {
            if (name != null) {
                for (TargetType target : values()) {
                    // Surrounding spaces are trimmed before the case-blind match, so " maximize "
                    // gives MAXIMIZE and "max" gives null.
                    if (target.name().equalsIgnoreCase(name.trim())) {
                        return target;
                    }
                }
            }
            return null;
        }
    }

    private final String name;
    private final TargetType target;
    private final ImmutableSortedSet<ObjectiveTermValue> objectiveTerms;
    private final boolean active;

    public Objective(String name, TargetType target, Set<ObjectiveTermValue> objectiveTerms, boolean active) {
        this.name = name;
        this.target = target;
        // A null set becomes empty; values that compare as equal collapse into one while copying.
        this.objectiveTerms = objectiveTerms == null ? ImmutableSortedSet.<ObjectiveTermValue>of()
                : ImmutableSortedSet.copyOf(objectiveTerms);
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public TargetType getTarget() {
        return target;
    }

    /**
     * The term values, by position.
     */
    public Set<ObjectiveTermValue> getObjectiveTerms() {
        return objectiveTerms;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public int compareTo(Objective o) {
        // Needs a non-null name on both objectives, otherwise this throws a NullPointerException.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Objective && Objects.equals(name, ((Objective) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        return "Objective [name=" + name + ", target=" + target + ", active=" + active + ", terms=" + objectiveTerms
                + "]";
    }
}
