/*
 * Wraps one Joda LocalDate so that summary results can be looked up by period; equality and
 * hashing follow the date alone.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Identifies the summary results of one period by its date.
 */
public class PeriodSummaryDataKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final LocalDate periodDate;

    public PeriodSummaryDataKey(LocalDate periodDate) {
        this.periodDate = periodDate;
    }

    public LocalDate getPeriodDate() {
        return periodDate;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof rather than an exact class check, so a subclass with the same date also
        // compares equal; a null date equals another null date.
        return obj instanceof PeriodSummaryDataKey && Objects.equals(periodDate, ((PeriodSummaryDataKey) obj).periodDate);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(periodDate);
    }

    @Override
    public String toString() {
        return "[periodDate=" + periodDate + "]";
    }
}
