/*
 * Collects everything that defines one named optimization strategy: its option switches, its local
 * universe, and its objective terms, objectives and constraints. Each of the last three is stored
 * in a map keyed by the item's name. The add methods overwrite by name, and the getters return a
 * fresh sorted, unmodifiable copy on every call, so a returned set does not see later additions.
 * Options and local universe can be swapped but never set to null. Equality, hashing and ordering
 * use only the strategy name.
 */
package com.teltavo.model.strategy;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.joda.time.LocalDate;

/**
 * A named optimization strategy: options, local universe, objective terms, objectives and
 * constraints. Strategies are identified and ordered by name. A new strategy has all options off
 * and an empty local universe.
 */
public class Strategy implements Comparable<Strategy>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String description;
    private final LocalDate date;
    /**
     * All six switches start off; the constructor order is grandfathering, shorting, crossover,
     * round lots, compliance, constraint hierarchy.
     */
    private StrategyOptions options = new StrategyOptions(false, false, false, false, false, false);
    private LocalUniverse localUniverse = new LocalUniverse();
    /**
     * Hash maps give no order; ordering is applied when the getters copy into sorted sets.
     */
    private final Map<String, ObjectiveTerm> objectiveTerms = Maps.newHashMap();
    private final Map<String, Objective> objectives = Maps.newHashMap();
    private final Map<String, Constraint> constraints = Maps.newHashMap();

    public Strategy(String name, String description, LocalDate date) {
        this.name = name;
        this.description = description;
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public LocalDate getDate() {
        return date;
    }

    public StrategyOptions getOptions() {
        return options;
    }

    public void setOptions(StrategyOptions options) {
        this.options = Preconditions.checkNotNull(options, "Strategy options cannot be null");
    }

    public LocalUniverse getLocalUniverse() {
        return localUniverse;
    }

    public void setLocalUniverse(LocalUniverse localUniverse) {
        this.localUniverse = Preconditions.checkNotNull(localUniverse, "Local universe cannot be null");
    }

    /**
     * Replaces any term of the same name.
     */
    public void addObjectiveTerm(ObjectiveTerm term) {
        // A null term throws a NullPointerException here before anything is stored.
        objectiveTerms.put(term.getName(), term);
    }

    /**
     * Replaces any objective of the same name.
     */
    public void addObjective(Objective objective) {
        objectives.put(objective.getName(), objective);
    }

    /**
     * Replaces any constraint of the same name.
     */
    public void addConstraint(Constraint constraint) {
        constraints.put(constraint.getName(), constraint);
    }

    /**
     * The terms, by name.
     */
    public Set<ObjectiveTerm> getObjectiveTerms() {
        // Keys are the term names and terms sort by name, so no two entries compare equal and none
        // is lost in the copy.
        return ImmutableSortedSet.copyOf(objectiveTerms.values());
    }

    /**
     * The objectives, by name.
     */
    public Set<Objective> getObjectives() {
        return ImmutableSortedSet.copyOf(objectives.values());
    }

    /**
     * The constraints, by position and then name.
     */
    public Set<Constraint> getConstraints() {
        return ImmutableSortedSet.copyOf(constraints.values());
    }

    @Override
    public int compareTo(Strategy o) {
        // Needs a non-null name on both strategies.
        return name.compareTo(o.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof Strategy && Objects.equals(name, ((Strategy) obj).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    @Override
    public String toString() {
        // Each call builds three new sorted copies through the getters.
        return "Strategy [name=" + name + ", description=" + description + ", date=" + date + ", options=" + options
                + ", localUniverse=" + localUniverse + ", objectiveTerms=" + getObjectiveTerms() + ", objectives="
                + getObjectives() + ", constraints=" + getConstraints() + "]";
    }
}
