/*
 * Mutable bean for one dated occurrence of a classification scheme, with the id of the user who
 * last changed it. toKey reduces it to a ClassificationSchemeOccurrenceKey built from the id and
 * the date, leaving out the user.
 */
package com.teltavo.dataaccess.dto;

import com.teltavo.dataaccess.key.ClassificationSchemeOccurrenceKey;

import org.joda.time.LocalDate;

public class ClassificationSchemeOccurrenceDTO {
    private Integer classificationSchemeId;
    private LocalDate classificationSchemeDate;
    private Integer lastModifiedByUser;

    public ClassificationSchemeOccurrenceDTO() {
    }

    public Integer getClassificationSchemeId() {
        return classificationSchemeId;
    }

    public void setClassificationSchemeId(Integer classificationSchemeId) {
        this.classificationSchemeId = classificationSchemeId;
    }

    public LocalDate getClassificationSchemeDate() {
        return classificationSchemeDate;
    }

    public void setClassificationSchemeDate(LocalDate classificationSchemeDate) {
        this.classificationSchemeDate = classificationSchemeDate;
    }

    public Integer getLastModifiedByUser() {
        return lastModifiedByUser;
    }

    public void setLastModifiedByUser(Integer lastModifiedByUser) {
        this.lastModifiedByUser = lastModifiedByUser;
    }

    /**
     * Builds a new key on each call from the current id and date. Integer and LocalDate are
     * immutable, so later setter calls here cannot alter a key already returned.
     */
    public ClassificationSchemeOccurrenceKey toKey() {
        return new ClassificationSchemeOccurrenceKey(classificationSchemeId, classificationSchemeDate);
    }
}
