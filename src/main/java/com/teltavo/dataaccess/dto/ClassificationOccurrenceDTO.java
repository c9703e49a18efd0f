/*
 * Mutable bean for one dated occurrence of a classification, carrying the name and date of the
 * scheme occurrence it belongs to and the user who last changed it. Every field is an object
 * reference, so each reads null until set, and no setter validates or links the fields.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ClassificationOccurrenceDTO {
    private Integer classificationId;
    /**
     * The classification's own date, kept apart from classificationSchemeDate; the bean does not
     * require the two to match.
     */
    private LocalDate classificationDate;
    private String classificationSchemeName;
    private LocalDate classificationSchemeDate;
    /**
     * Stored as a numeric user id, while ClassificationSchemeDTO keeps its last modifier as a
     * String.
     */
    private Integer lastModifiedByUser;

    public ClassificationOccurrenceDTO() {
    }

    public Integer getClassificationId() {
        return classificationId;
    }

    public void setClassificationId(Integer classificationId) {
        this.classificationId = classificationId;
    }

    public LocalDate getClassificationDate() {
        return classificationDate;
    }

    public void setClassificationDate(LocalDate classificationDate) {
        this.classificationDate = classificationDate;
    }

    public String getClassificationSchemeName() {
        return classificationSchemeName;
    }

    public void setClassificationSchemeName(String classificationSchemeName) {
        this.classificationSchemeName = classificationSchemeName;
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
}
