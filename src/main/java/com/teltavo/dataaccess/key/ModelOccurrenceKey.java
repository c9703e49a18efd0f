/*
 * Immutable value key of a model id and a date, compared and hashed by both parts.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

public class ModelOccurrenceKey {
    private final Integer modelId;
    private final LocalDate date;

    public ModelOccurrenceKey(Integer modelId, LocalDate date) {
        this.modelId = modelId;
        this.date = date;
    }

    public Integer getModelId() {
        return modelId;
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means only exact ModelOccurrenceKey instances can be equal.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ModelOccurrenceKey other = (ModelOccurrenceKey) obj;
        return Objects.equals(modelId, other.modelId)
                && Objects.equals(date, other.date);
    }

    @Override
    public int hashCode() {
        // For model id 3 and a null date, Objects.hash gives 31 * (31 + 3) + 0 = 1054.
        return Objects.hash(modelId, date);
    }
}
