/*
 * Describes a named historical period for stress testing, with its start and end dates and whether
 * it is a predefined event. Equality, hashing and ordering use only the name, so two events with
 * the same name but different dates count as one.
 */
package com.teltavo.model.stress;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import org.joda.time.LocalDate;

/**
 * A named historical period used for stress tests. Events are identified and ordered by name.
 */
public class HistoricalStressTestingEvent implements Comparable<HistoricalStressTestingEvent>, Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;
    private final LocalDate startDate;
    private final LocalDate endDate;
    private final boolean predefined;

    public HistoricalStressTestingEvent(String name, LocalDate startDate, LocalDate endDate, boolean predefined) {
        // The name is the only required field; the null check lets equals, hashCode and compareTo
        // use it without guarding, while either date may be null.
        this.name = Preconditions.checkNotNull(name, "Event name cannot be null");
        this.startDate = startDate;
        this.endDate = endDate;
        this.predefined = predefined;
    }

    public String getName() {
        return name;
    }

    public LocalDate getStartDate() {
        return startDate;
    }

    public LocalDate getEndDate() {
        return endDate;
    }

    public boolean isPredefined() {
        return predefined;
    }

    @Override
    public int compareTo(HistoricalStressTestingEvent other) {
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof HistoricalStressTestingEvent && name.equals(((HistoricalStressTestingEvent) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // Prints as name [start, end], with " predefined" appended only for predefined events.
        return name + " [" + startDate + ", " + endDate + "]" + (predefined ? " predefined" : "");
    }
}
