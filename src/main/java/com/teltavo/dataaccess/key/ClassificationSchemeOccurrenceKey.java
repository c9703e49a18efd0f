/*
 * Immutable key for one dated occurrence of a classification scheme, pairing the scheme id with a
 * Joda LocalDate; both are set once in the constructor, so equality and hash never change after
 * construction.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

public class ClassificationSchemeOccurrenceKey {
    private final Integer classificationSchemeId;
    private final LocalDate classificationSchemeDate;

    public ClassificationSchemeOccurrenceKey(Integer classificationSchemeId, LocalDate classificationSchemeDate) {
        this.classificationSchemeId = classificationSchemeId;
        this.classificationSchemeDate = classificationSchemeDate;
    }

    public Integer getClassificationSchemeId() {
        return classificationSchemeId;
    }

    public LocalDate getClassificationSchemeDate() {
        return classificationSchemeDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only an object of exactly this class can match; the same id on two different days gives
        // two distinct keys, e.g. (3, one day) and (3, the next day).
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationSchemeOccurrenceKey other = (ClassificationSchemeOccurrenceKey) obj;
        return Objects.equals(classificationSchemeId, other.classificationSchemeId)
                && Objects.equals(classificationSchemeDate, other.classificationSchemeDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationSchemeId, classificationSchemeDate);
    }
}
