/*
 * Pairs a date key with a map of result values; equals and hashCode use both, so two instances
 * match only when their dates and map contents are equal.
 */
package com.teltavo.model.task;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * Named summary result values of one period. The map is held as given, so callers fill it
 * through {@link #getSummaryData()}.
 */
public class PeriodSummaryData implements Serializable {
    private static final long serialVersionUID = 1L;

    private final PeriodSummaryDataKey key;
    /**
     * Stored without copying, so later changes through the getter or the caller's reference also
     * change equals and hashCode; do not change the map of an instance held in a set or used as a
     * map key.
     */
    private final Map<String, Object> summaryData;

    public PeriodSummaryData(PeriodSummaryDataKey key, Map<String, Object> summaryData) {
        this.key = key;
        this.summaryData = summaryData;
    }

    public PeriodSummaryDataKey getKey() {
        return key;
    }

    public Map<String, Object> getSummaryData() {
        return summaryData;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PeriodSummaryData)) {
            return false;
        }
        PeriodSummaryData other = (PeriodSummaryData) obj;
        return Objects.equals(key, other.key) && Objects.equals(summaryData, other.summaryData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, summaryData);
    }

    @Override
    public String toString() {
        return "PeriodSummaryData [key=" + key + ", summaryData=" + summaryData + "]";
    }
}
