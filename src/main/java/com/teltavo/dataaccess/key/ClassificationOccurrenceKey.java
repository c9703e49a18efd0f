/*
 * Immutable key for one dated occurrence of a classification: an id plus a calendar day, both
 * fixed in the constructor, so its hash stays stable in maps and sets.
 */
package com.teltavo.dataaccess.key;

import java.util.Objects;

import org.joda.time.LocalDate;

public class ClassificationOccurrenceKey {
    private final Integer classificationId;
    private final LocalDate classificationDate;

    public ClassificationOccurrenceKey(Integer classificationId, LocalDate classificationDate) {
        this.classificationId = classificationId;
        this.classificationDate = classificationDate;
    }

    public Integer getClassificationId() {
        return classificationId;
    }

    public LocalDate getClassificationDate() {
        return classificationDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Exact-class comparison; nulls in either field are accepted, and two null ids or dates
        // count as equal, e.g. (5, null) equals (5, null).
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ClassificationOccurrenceKey other = (ClassificationOccurrenceKey) obj;
        return Objects.equals(classificationId, other.classificationId)
                && Objects.equals(classificationDate, other.classificationDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(classificationId, classificationDate);
    }
}
