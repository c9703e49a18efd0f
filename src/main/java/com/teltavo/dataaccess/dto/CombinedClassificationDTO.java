/*
 * Mutable bean tying a classification name to a source classification and one of that source's
 * level names, with an integer position. It does not override equals or hashCode, so two instances
 * holding the same values are still not equal.
 */
package com.teltavo.dataaccess.dto;

public class CombinedClassificationDTO {
    private String classificationName;
    /**
     * Boxed Integer, so it reads null until set; the bean does not check it against any range.
     */
    private Integer positionId;
    private String sourceClassificationName;
    private String sourceClassificationLevelName;

    public CombinedClassificationDTO() {
    }

    public String getClassificationName() {
        return classificationName;
    }

    public void setClassificationName(String classificationName) {
        this.classificationName = classificationName;
    }

    public Integer getPositionId() {
        return positionId;
    }

    public void setPositionId(Integer positionId) {
        this.positionId = positionId;
    }

    public String getSourceClassificationName() {
        return sourceClassificationName;
    }

    public void setSourceClassificationName(String sourceClassificationName) {
        this.sourceClassificationName = sourceClassificationName;
    }

    public String getSourceClassificationLevelName() {
        return sourceClassificationLevelName;
    }

    public void setSourceClassificationLevelName(String sourceClassificationLevelName) {
        this.sourceClassificationLevelName = sourceClassificationLevelName;
    }
}
