/*
 * Identifies one entity's results in one period by entity name and period date, as an immutable
 * value usable as a map key.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Objects;

import org.joda.time.LocalDate;

/**
 * Identifies the entity results of one period: the entity name and the period date.
 */
public class PeriodEntityDataKey implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityName;
    private final LocalDate periodDate;

    public PeriodEntityDataKey(String entityName, LocalDate periodDate) {
        this.entityName = entityName;
        this.periodDate = periodDate;
    }

    public String getEntityName() {
        return entityName;
    }

    public LocalDate getPeriodDate() {
        return periodDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodEntityDataKey)) {
            return false;
        }
        PeriodEntityDataKey other = (PeriodEntityDataKey) obj;
        // Both fields take part and either may be null; names match case-sensitively, so the same
        // entity written in another case yields a different key.
        return Objects.equals(entityName, other.entityName) && Objects.equals(periodDate, other.periodDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(entityName, periodDate);
    }

    @Override
    public String toString() {
        // Prints without a class name, as it appears inside PeriodEntityData's string.
        return "[entityName=" + entityName + ", periodDate=" + periodDate + "]";
    }
}
