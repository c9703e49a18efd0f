/*
 * Mutable bean naming one level of a classification scheme occurrence, identified by the scheme
 * id, the occurrence date and a level number.
 */
package com.teltavo.dataaccess.dto;

import org.joda.time.LocalDate;

public class ClassificationSchemeLevelDTO {
    private Integer classificationSchemeId;
    private LocalDate classificationSchemeDate;
    /**
     * Boxed Integer with no range check, so null or negative levels pass through unchanged.
     */
    private Integer level;
    private String levelName;

    public ClassificationSchemeLevelDTO() {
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

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }
}
